package kd.occ.ocbase.common.pojo;

/**
 * A ticket request: the bill source that picks its processor, and the paging of list queries.
 */
public class TicketParamVO {

	private String billSource;
	private Integer pageIndex;
	private Integer pageSize;
	private String orderBy;

	public String getBillSource() {
		return billSource;
	}

	public void setBillSource(String billSource) {
		this.billSource = billSource;
	}

	public Integer getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(Integer pageIndex) {
		this.pageIndex = pageIndex;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
}
