package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * The fields every member registration carries besides the profile.
 */
public class AddUserCommonInfoDTO extends UserCommonInfoDTO {

	private String srcAppType;
	private String srcAppName;
	private String country;
	private String province;
	private String city;
	private String district;
	private Long createOrgId;

	public String getSrcAppType() {
		return srcAppType;
	}

	public String getSrcAppName() {
		return srcAppName;
	}

	public String getCountry() {
		return country;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public Long getCreateOrgId() {
		return createOrgId;
	}
}
