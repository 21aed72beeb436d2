/*
 * Adds the member's id and status code to the shared member fields of UserCommonInfoVO for a
 * WeChat login reply.
 */
package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: the member logged in by WeChat.
 */
public class LoginByWechatVO extends UserCommonInfoVO {

	private Long userId;
	private String userStatus;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}
}
