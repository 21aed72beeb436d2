/*
 * Carries a mobile and its country code for login within the member group inherited from
 * UserSplitDTO.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: log in by mobile.
 */
public class LoginByMobileDTO extends UserSplitDTO {

	private String countryCode;
	private String mobile;

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
