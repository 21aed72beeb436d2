package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: a member id by number or short mobile.
 */
public class QueryUserIdByConditionDTO extends UserSplitDTO {

	private String condition;

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
}
