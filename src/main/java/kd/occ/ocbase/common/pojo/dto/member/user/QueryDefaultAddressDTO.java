/*
 * Names the member whose default addresses are asked for.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: a member's default delivery addresses.
 */
public class QueryDefaultAddressDTO {

	private Long userId;
	/**
	 * A primitive flag, so it reads false unless set.
	 */
	private boolean queryAll;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public boolean isQueryAll() {
		return queryAll;
	}

	public void setQueryAll(boolean queryAll) {
		this.queryAll = queryAll;
	}
}
