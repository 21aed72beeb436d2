package kd.occ.ocbase.common.enums.ticket;

/**
 * How a ticket type is used; the name is the stored value.
 */
public enum TicketUsageModeEnum {
	ITEM_CONVERT("1");

	private final String name;

	TicketUsageModeEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
