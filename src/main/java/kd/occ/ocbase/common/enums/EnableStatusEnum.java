package kd.occ.ocbase.common.enums;

/**
 * The enable status values: enabled.
 */
public enum EnableStatusEnum {
	ENABLE("1");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
