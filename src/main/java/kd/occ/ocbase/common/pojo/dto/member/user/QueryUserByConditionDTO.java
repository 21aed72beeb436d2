package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: members by id, name, number or short mobile.
 */
public class QueryUserByConditionDTO extends UserSplitDTO {

	private String condition;

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
}
