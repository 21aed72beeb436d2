/*
 * Holds the stored enable code; toString gives the code "1", not the constant's name.
 */
package kd.occ.ocbase.common.enums;

/**
 * The stored enable codes.
 */
public enum Enable {
	ENABLE("1");

	private final String value;

	Enable(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
