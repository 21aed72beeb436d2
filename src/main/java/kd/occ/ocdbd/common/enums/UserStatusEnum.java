package kd.occ.ocdbd.common.enums;

/**
 * Member status (ocdbd_user.userstatus): a WeChat guest is unactivated until it has a mobile.
 */
public enum UserStatusEnum {
	UNACTIVATED("0"),
	NORMAL("1");

	private final String value;

	UserStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
