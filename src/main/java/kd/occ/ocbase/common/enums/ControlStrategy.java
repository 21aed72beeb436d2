package kd.occ.ocbase.common.enums;

/**
 * The stored control strategy codes of base data: shared in the whole group.
 */
public enum ControlStrategy {
	SHARE_IN_GLOBAL("5");

	private final String value;

	ControlStrategy(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
