/*
 * Extends the shared member fields with a status code only and, unlike the login replies, has no
 * userId field.
 */
package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: a member by id.
 */
public class QueryUserByIdVO extends UserCommonInfoVO {

	private String userStatus;

	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}
}
