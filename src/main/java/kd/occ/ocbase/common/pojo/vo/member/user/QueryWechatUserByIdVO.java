/*
 * Adds the status code and openId to UserCommonInfoVO's member fields; like QueryUserByIdVO, it
 * has no userId field.
 */
package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: a member with its WeChat data.
 */
public class QueryWechatUserByIdVO extends UserCommonInfoVO {

	private String userStatus;
	private String openId;

	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
