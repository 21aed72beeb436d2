package kd.occ.ocbase.common.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The app's parameters, read from the host's parameter store.
 */
public class SysParamsUtil {

	private static final String APP_ID = "ocdbd";

	private static Object get(String key) {
		return SystemParamServiceHelper.loadAppParameterFromCache(APP_ID, key);
	}

	private static boolean isTrue(String key) {
		Object value = get(key);
		return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
	}

	/** Whether channel addresses are kept in step with the addresses of the channel's customer. */
	public static boolean isSynChannelCustomerAddress() {
		return isTrue("synchannelcustomeraddress");
	}

	/** The item statuses that control sale ("0": the item must be enabled in the sales org); empty when not set. */
	public static String getItemStatusControl() {
		Object value = get("itemstatuscontrol");
		return value == null ? "" : value.toString();
	}

	/** Whether a new channel authorization may sell (marketability) by default. */
	public static boolean isDefaultSaleControl() {
		return isTrue("defaultsalecontrol");
	}

	/** How authorizations follow a channel's property: "0" (or not set) not, "2" add and remove, else add only. */
	public static String getSynChannelAuthorizeType() {
		Object value = get("synchannelauthorizetype");
		return value == null ? "0" : value.toString();
	}
}
