package kd.occ.ocbase.common.enums.channel;

/**
 * The stored channel property codes: supplied directly by a sales org, by a sale channel, or both.
 */
public enum ChannelProperty {
	DIRECT_CHANNEL("1"), INDIRECT_CHANNEL("2"), MIX_CHANNEL("3");

	private final String value;

	ChannelProperty(String value) {
		this.value = value;
	}

	/** The property with that code; null for an unknown code. */
	public static ChannelProperty ChannelProperty(String value) {
		for (ChannelProperty property : values()) {
			if (property.value.equals(value)) {
				return property;
			}
		}
		return null;
	}
}
