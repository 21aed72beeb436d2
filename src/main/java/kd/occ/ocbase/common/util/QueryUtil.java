package kd.occ.ocbase.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads objects by filters or pks; no select columns means whole objects with all their entry rows.
 */
public class QueryUtil {

	public static String getSelectCols(String... cols) {
		return String.join(",", cols);
	}

	/** The matching objects; an empty array when none match. */
	public static DynamicObject[] load(String entityName, QFilter[] filters, String... selectCols) {
		return BusinessDataServiceHelper.load(entityName, getSelectCols(selectCols), filters);
	}

	public static DynamicObject[] loadArray(Object[] pks, String entityName, String... selectCols) {
		return load(entityName, new QFilter("id", "in", pks).toArray(), selectCols);
	}

	/** The objects keyed by pk, in a map the caller may change. */
	public static Map<Object, DynamicObject> loadMap(Object[] pks, String entityName, String... selectCols) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject obj : loadArray(pks, entityName, selectCols)) {
			map.put(obj.getPkValue(), obj);
		}
		return map;
	}
}
