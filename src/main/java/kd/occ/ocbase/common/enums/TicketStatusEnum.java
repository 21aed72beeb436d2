package kd.occ.ocbase.common.enums;

/**
 * The status of a ticket; the name is the stored value.
 */
public enum TicketStatusEnum {
	WAIT_ACTIVATE("0"), SEND("1"), CHECKED("2"), RECOVERED("3");

	private final String name;

	TicketStatusEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
