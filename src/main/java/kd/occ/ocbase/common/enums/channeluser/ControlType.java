package kd.occ.ocbase.common.enums.channeluser;

/**
 * How a channel user's data scope is controlled; the stored code of ocdbd_cuser.controltype.
 */
public enum ControlType {
	CHANNEL("A");

	private final String value;

	ControlType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
