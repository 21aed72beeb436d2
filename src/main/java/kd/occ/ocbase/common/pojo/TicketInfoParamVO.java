/*
 * Extends TicketParamVO with two kinds of request. One is the ticket bill ids and operation type
 * for a processor. The other is a single ticket id with item name, branch and order for its goods
 * or gift lists.
 */
package kd.occ.ocbase.common.pojo;

import java.util.List;

/**
 * A request on tickets: the bills whose tickets a processor handles, or a ticket whose goods or gifts are listed.
 */
public class TicketInfoParamVO extends TicketParamVO {

	private List<Long> billIdList;
	private String operateType;
	private Long id;
	private String itemName;
	private Long branchId;
	private String order;

	/**
	 * Leaves every field null for setter-based filling.
	 */
	public TicketInfoParamVO() {
	}

	/**
	 * Fills the processor fields; the single-ticket fields stay null.
	 */
	public TicketInfoParamVO(List<Long> billIdList, String billSource, String operateType) {
		this.billIdList = billIdList;
		this.operateType = operateType;
		// The bill source lives in the parent, so it is set through the inherited setter.
		setBillSource(billSource);
	}

	public List<Long> getBillIdList() {
		return billIdList;
	}

	public void setBillIdList(List<Long> billIdList) {
		this.billIdList = billIdList;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public Long getBranchId() {
		return branchId;
	}

	public void setBranchId(Long branchId) {
		this.branchId = branchId;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}
}
