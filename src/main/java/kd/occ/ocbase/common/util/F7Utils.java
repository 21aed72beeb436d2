package kd.occ.ocbase.common.util;

import kd.bos.orm.query.QFilter;

/**
 * Filters and select lists of base data pickers.
 */
public class F7Utils {

	/** A new filter for usable base data: audited and enabled. */
	public static QFilter getCommonStatusFilter() {
		return CommonUtils.buildCommonFilter();
	}

	public static String getSelectCols(String[] cols) {
		return String.join(",", cols);
	}
}
