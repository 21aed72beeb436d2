package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: a member's delivery addresses.
 */
public class QueryAddressListDTO {

	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
