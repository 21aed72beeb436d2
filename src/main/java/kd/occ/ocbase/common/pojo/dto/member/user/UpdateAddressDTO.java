/*
 * Names the address to edit by addressId and its owner by userId; the address values themselves
 * come from AddressCommonDTO.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: edit a delivery address.
 */
public class UpdateAddressDTO extends AddressCommonDTO {

	private Long addressId;
	private Long userId;

	public Long getAddressId() {
		return addressId;
	}

	public void setAddressId(Long addressId) {
		this.addressId = addressId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
