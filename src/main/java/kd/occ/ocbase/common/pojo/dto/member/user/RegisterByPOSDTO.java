/*
 * Holds the data of a registration made at a POS: a mobile and name, and the ids of the creator,
 * VIP type and customer. It also carries an address, given as an address type id, a country,
 * province, city and district chain of ids, and a free-text detail line. Every id is a boxed Long,
 * so any of them may be left null by the caller.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: register a member at a POS.
 */
public class RegisterByPOSDTO extends AddUserCommonInfoDTO {

	private String mobile;
	private String name;
	private Long creatorId;
	private Long vipTypeId;
	private Long customerId;
	/**
	 * These address fields have the same names and types as in AddressVO, without its contact,
	 * phone and default flag.
	 */
	private Long addressTypeId;
	private Long countryId;
	private Long provinceId;
	private Long cityId;
	private Long districtId;
	/**
	 * Free text, kept apart from the region ids above.
	 */
	private String detailedAddress;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	public Long getVipTypeId() {
		return vipTypeId;
	}

	public void setVipTypeId(Long vipTypeId) {
		this.vipTypeId = vipTypeId;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public Long getAddressTypeId() {
		return addressTypeId;
	}

	public void setAddressTypeId(Long addressTypeId) {
		this.addressTypeId = addressTypeId;
	}

	public Long getCountryId() {
		return countryId;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}

	public Long getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(Long provinceId) {
		this.provinceId = provinceId;
	}

	public Long getCityId() {
		return cityId;
	}

	public void setCityId(Long cityId) {
		this.cityId = cityId;
	}

	public Long getDistrictId() {
		return districtId;
	}

	public void setDistrictId(Long districtId) {
		this.districtId = districtId;
	}

	public String getDetailedAddress() {
		return detailedAddress;
	}

	public void setDetailedAddress(String detailedAddress) {
		this.detailedAddress = detailedAddress;
	}
}
