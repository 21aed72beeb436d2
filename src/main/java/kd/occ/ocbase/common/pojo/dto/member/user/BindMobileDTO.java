/*
 * Names a WeChat user by app id and openId within the member group from UserSplitDTO, and carries
 * the mobile to bind with its country code.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: bind a mobile to a WeChat user.
 */
public class BindMobileDTO extends UserSplitDTO {

	private String appId;
	private String openId;
	/**
	 * The country code is kept apart from the mobile number.
	 */
	private String countryCode;
	private String mobile;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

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
