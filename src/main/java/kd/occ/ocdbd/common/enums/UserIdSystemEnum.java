package kd.occ.ocdbd.common.enums;

/**
 * The id system a member registered through (ocdbd_user.idsystem).
 */
public enum UserIdSystemEnum {
	LOCAL("local"),
	WECHAT("wechat");

	private final String value;

	UserIdSystemEnum(String value) {
		this.value = value;
	}

	public String getNumber() {
		return value;
	}
}
