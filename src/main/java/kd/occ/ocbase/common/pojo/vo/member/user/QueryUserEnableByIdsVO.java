/*
 * Describes one member: its id, status code and enabled flag, so each entry in a reply can be
 * matched back to its member by userId.
 */
package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: a member's status and enabled state.
 */
public class QueryUserEnableByIdsVO {

	private Long userId;
	private String userStatus;
	/**
	 * Primitive, so an entry that never had it set reads as disabled.
	 */
	private boolean enable;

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

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
