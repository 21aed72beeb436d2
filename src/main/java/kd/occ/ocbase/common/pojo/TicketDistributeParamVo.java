package kd.occ.ocbase.common.pojo;

/**
 * A request on issue schemes: the scheme, the member and the branch, and the scheme category listed.
 */
public class TicketDistributeParamVo extends TicketParamVO {

	private Long id;
	private long vipId;
	private long branchId;
	private String schemeCategory;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public long getVipId() {
		return vipId;
	}

	public void setVipId(long vipId) {
		this.vipId = vipId;
	}

	public long getBranchId() {
		return branchId;
	}

	public void setBranchId(long branchId) {
		this.branchId = branchId;
	}

	public String getSchemeCategory() {
		return schemeCategory;
	}

	public void setSchemeCategory(String schemeCategory) {
		this.schemeCategory = schemeCategory;
	}
}
