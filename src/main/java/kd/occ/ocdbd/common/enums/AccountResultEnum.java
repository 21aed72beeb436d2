package kd.occ.ocdbd.common.enums;

/**
 * Result codes of the member-accounts service: accounts already bound to the member.
 */
public enum AccountResultEnum {
	WARN_MEMBER_BONDED("2001");

	private final String value;

	AccountResultEnum(String value) {
		this.value = value;
	}

	public String getCode() {
		return value;
	}
}
