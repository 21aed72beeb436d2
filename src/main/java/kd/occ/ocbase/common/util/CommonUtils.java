package kd.occ.ocbase.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.orm.query.QFilter;

/**
 * Common filters, options and emptiness checks.
 */
public class CommonUtils {

	/** Audited and enabled data. */
	public static QFilter buildCommonFilter() {
		QFilter filter = new QFilter("status", "=", "C");
		filter.and("enable", "=", "1");
		return filter;
	}

	/** The option of an operation run in the background: no prompts, rights granted. */
	public static OperateOption getOperateOption() {
		OperateOption option = OperateOption.create();
		option.setVariableValue("ignorewarn", String.valueOf(true));
		option.setVariableValue("ignoreinteraction", String.valueOf(true));
		option.setVariableValue("ishasright", String.valueOf(true));
		return option;
	}

	/** True for null, an empty array, collection or map. */
	public static boolean isNull(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof Object[]) {
			return ((Object[]) value).length == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		return value instanceof Map && ((Map<?, ?>) value).isEmpty();
	}
}
