/*
 * Returns one delivery address: its id, the address type id, a contact name and phone, and whether
 * it is the default. The location is given as country, province, city and district ids plus a
 * free-text detail line. The regions come back as ids, unlike UserCommonInfoVO, which carries them
 * as names.
 */
package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: a delivery address.
 */
public class AddressVO {

	private Long id;
	private Long addressTypeId;
	private String contact;
	private String phone;
	/**
	 * Primitive, so an address built without setting it reports false rather than null.
	 */
	private boolean defaultAddress;
	/**
	 * This is the same id chain that RegisterByPOSDTO accepts, so the two map field for field.
	 */
	private Long countryId;
	private Long provinceId;
	private Long cityId;
	private Long districtId;
	private String detailedAddress;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getAddressTypeId() {
		return addressTypeId;
	}

	public void setAddressTypeId(Long addressTypeId) {
		this.addressTypeId = addressTypeId;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isDefaultAddress() {
		return defaultAddress;
	}

	public void setDefaultAddress(boolean defaultAddress) {
		this.defaultAddress = defaultAddress;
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
