package kd.occ.ocbase.common.status;

/**
 * The stored data status codes: saved, audited.
 */
public enum Status {
	SAVED("A"), AUDITED("C");

	private final String value;

	Status(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
