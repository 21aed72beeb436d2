package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Reads multi-value references.
 */
public class MultiBaseDataUtil {

	/** The pks the rows of a multi-value reference refer to; never null. */
	public static List<Long> getMultiF7PKValueList(DynamicObjectCollection rows) {
		List<Long> pks = new ArrayList<>();
		if (rows != null) {
			for (DynamicObject row : rows) {
				long pk = DynamicObjectUtils.getDynamicObjectLPkValue(row, "fbasedataid");
				if (pk != 0L) {
					pks.add(pk);
				}
			}
		}
		return pks;
	}
}
