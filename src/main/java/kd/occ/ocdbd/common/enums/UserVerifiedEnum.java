package kd.occ.ocdbd.common.enums;

/**
 * Whether a local auth identifier is verified (localentity.localverified).
 */
public enum UserVerifiedEnum {
	VERIFIED("1");

	private final String value;

	UserVerifiedEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
