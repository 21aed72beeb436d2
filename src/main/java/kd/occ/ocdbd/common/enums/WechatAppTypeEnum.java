package kd.occ.ocdbd.common.enums;

/**
 * WeChat app types: the number a caller sends and the id stored in wechatentity.wechatapptypeid.
 */
public enum WechatAppTypeEnum {
	MINI_PROGRAM("miniprogram", 1L),
	OFFICIAL_ACCOUNT("officialaccount", 2L);

	private final String number;
	private final Long id;

	WechatAppTypeEnum(String number, Long id) {
		this.number = number;
		this.id = id;
	}

	/** The id of the app type with that number, or null. */
	public static Long getIdByNumber(String number) {
		for (WechatAppTypeEnum type : values()) {
			if (type.number.equals(number)) {
				return type.id;
			}
		}
		return null;
	}
}
