package kd.occ.ocbase.common.enums;

/**
 * The data status values: audited.
 */
public enum StatusEnum {
	AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
