/*
 * Names one address by id together with the member id sent with it; both are boxed and null when
 * unset.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: one delivery address.
 */
public class QueryAddressByIdDTO {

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
