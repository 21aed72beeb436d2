package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: the member logged in by mobile.
 */
public class LoginByMobileVO extends UserCommonInfoVO {

	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
