package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: a member found by condition.
 */
public class QueryUserByConditionVO extends UserCommonInfoVO {

	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
