package kd.occ.ocdbd.common.enums;

/**
 * The login types of a member's local auth rows (localentity.locallogintype).
 */
public enum UserLoginTypeEnum {
	MOBILE("1"),
	EMAIL("2"),
	ACCOUNT("3");

	private final String value;

	UserLoginTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
