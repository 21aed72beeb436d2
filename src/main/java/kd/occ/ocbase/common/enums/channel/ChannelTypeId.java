package kd.occ.ocbase.common.enums.channel;

/**
 * The type ids of channel types: distributor, distribution store, distributor that is also a store, direct store.
 */
public enum ChannelTypeId {
	FENXIAOSHANG("1"), FENXIAOMENDIAN("2"), FENXIAOSHANGJIANMENDIAN("3"), ZHIYINGMENDIAN("4");

	private final String value;

	ChannelTypeId(String value) {
		this.value = value;
	}

	/** The type with that type id; null for an unknown id. */
	public static ChannelTypeId ChannelTypeId(String value) {
		for (ChannelTypeId typeId : values()) {
			if (typeId.value.equals(value)) {
				return typeId;
			}
		}
		return null;
	}
}
