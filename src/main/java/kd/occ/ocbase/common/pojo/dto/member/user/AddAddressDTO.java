/*
 * Adds to the common address fields the id of the member who owns the new address.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: add a delivery address.
 */
public class AddAddressDTO extends AddressCommonDTO {

	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
