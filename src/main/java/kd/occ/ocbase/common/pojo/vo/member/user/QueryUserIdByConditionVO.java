/*
 * Returns just a member id, without the shared member fields that QueryUserByConditionVO carries.
 */
package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: a member id.
 */
public class QueryUserIdByConditionVO {

	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
