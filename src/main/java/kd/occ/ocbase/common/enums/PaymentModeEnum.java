package kd.occ.ocbase.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Payment modes by number; the key is the id of that mode's ocdbd_paymode row.
 */
public enum PaymentModeEnum {
	;

	/** The id (as text) of the payment mode with that number, or null. */
	public static String getKey(String name) {
		DynamicObject mode = QueryServiceHelper.queryOne("ocdbd_paymode", "id",
				new QFilter("number", "=", name).toArray());
		return mode == null ? null : mode.getString("id");
	}
}
