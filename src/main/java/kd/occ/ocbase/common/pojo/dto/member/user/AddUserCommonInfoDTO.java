/*
 * Extends UserCommonInfoDTO with where a registration came from, the member's region as text, and
 * the org that creates it. It is a plain holder with no checks.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * The fields every member registration carries besides the profile.
 */
public class AddUserCommonInfoDTO extends UserCommonInfoDTO {

	/**
	 * Type and name of the source app, both free text.
	 */
	private String srcAppType;
	private String srcAppName;
	/**
	 * The region fields are strings, unlike the Long region ids of AddressCommonDTO.
	 */
	private String country;
	private String province;
	private String city;
	private String district;
	/**
	 * Boxed, so it is null when no creating org is given.
	 */
	private Long createOrgId;

	public String getSrcAppType() {
		return srcAppType;
	}

	public void setSrcAppType(String srcAppType) {
		this.srcAppType = srcAppType;
	}

	public String getSrcAppName() {
		return srcAppName;
	}

	public void setSrcAppName(String srcAppName) {
		this.srcAppName = srcAppName;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public Long getCreateOrgId() {
		return createOrgId;
	}

	public void setCreateOrgId(Long createOrgId) {
		this.createOrgId = createOrgId;
	}
}
