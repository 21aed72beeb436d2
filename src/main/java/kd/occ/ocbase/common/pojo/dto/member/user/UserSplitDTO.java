package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * The member group a request works in: by its number, or by an org (the member's org) it applies to.
 */
public class UserSplitDTO {

	private String splitNumber;
	private Long orgId;

	public String getSplitNumber() {
		return splitNumber;
	}

	public void setSplitNumber(String splitNumber) {
		this.splitNumber = splitNumber;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
