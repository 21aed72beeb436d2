/*
 * Carries the data of a registration by mobile number: a country code and mobile, plus an account,
 * a name and a password. These sit on top of the fields inherited from AddUserCommonInfoDTO. Every
 * field is a plain String with a getter and setter, so any field the caller does not set stays
 * null.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: register a member by mobile.
 */
public class RegisterByMobileDTO extends AddUserCommonInfoDTO {

	private String countryCode;
	private String mobile;
	private String account;
	private String name;
	private String password;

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

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
