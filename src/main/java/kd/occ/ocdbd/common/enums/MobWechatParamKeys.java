package kd.occ.ocdbd.common.enums;

/**
 * The key codes of the values that the mobile platform's credential service keeps for the WeChat open platform.
 */
public enum MobWechatParamKeys {
	VERIFY_TICKET("component_verify_ticket"), COMPONENT_TOKEN("component_access_token"),
	AUTH_CODE("authorization_code"), REFRESH_TOKEN("authorizer_refresh_token");

	private final String value;

	MobWechatParamKeys(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
