package kd.occ.ocbase.common.enums.channel;

/**
 * The channel functions the system presets, by the number of their ocdbd_channel_function record.
 */
public enum SystemPresetChannelFuction {
	ORDER("ORDER"), SALE("SALE"), SETTLE("SETTLE");

	private final String number;

	SystemPresetChannelFuction(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
