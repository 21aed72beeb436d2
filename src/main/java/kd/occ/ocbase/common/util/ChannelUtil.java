package kd.occ.ocbase.common.util;

import java.util.Arrays;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;

/**
 * Channel helpers.
 */
public class ChannelUtil {

	/** The pks of the channel function records (ocdbd_channel_function) of these preset functions. */
	public static Object[] getCustomerFunctionIds(SystemPresetChannelFuction[] functions) {
		Object[] numbers = Arrays.stream(functions).map(SystemPresetChannelFuction::getNumber).toArray();
		return QueryServiceHelper.queryPrimaryKeys("ocdbd_channel_function",
				new QFilter("number", QCP.in, numbers).toArray(), null, -1).toArray();
	}
}
