package kd.occ.ocbase.common.enums.channel;

/**
 * How a channel was registered (the stored ocdbd_channel.regtype): from a register client or from one of its channel rows.
 */
public enum RegisterType {
	REGISTERCLIENT("1"), CHANNEL("2");

	private final String value;

	RegisterType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
