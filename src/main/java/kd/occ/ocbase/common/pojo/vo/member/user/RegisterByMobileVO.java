package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: the member registered by mobile.
 */
public class RegisterByMobileVO {

	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
