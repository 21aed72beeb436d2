package kd.occ.ocdbd.common.enums;

/**
 * Numbers of the VIP-type assistant data: the enterprise type needs a customer.
 */
public enum VipTypeEnum {
	ENTERPRISE("ENTERPRISE");

	private final String value;

	VipTypeEnum(String value) {
		this.value = value;
	}

	public String getNumber() {
		return value;
	}
}
