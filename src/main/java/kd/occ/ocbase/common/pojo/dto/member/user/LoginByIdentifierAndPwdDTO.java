/*
 * Carries a login identifier, its country code and a password, within the member group from
 * UserSplitDTO.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: log in by mobile, email or account and password.
 */
public class LoginByIdentifierAndPwdDTO extends UserSplitDTO {

	private String identifier;
	/**
	 * The country code sits beside the identifier; no parsing happens here.
	 */
	private String countryCode;
	private String password;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
