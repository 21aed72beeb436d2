package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.entity.DynamicObjectConvertor;

/**
 * Null-safe reads and reference writes on DynamicObjects.
 */
public class DynamicObjectUtils {

	public static long getPkValue(DynamicObject obj) {
		return obj == null ? 0L : toLong(obj.getPkValue());
	}

	/** The pk of the referenced object, 0 when the reference is empty. */
	public static long getPkValue(DynamicObject obj, String refField) {
		return obj == null ? 0L : getPkValue(obj.getDynamicObject(refField));
	}

	public static long getLong(DynamicObject obj, String field) {
		return obj == null ? 0L : obj.getLong(field);
	}

	public static String getString(DynamicObject obj, String field) {
		return obj == null ? null : obj.getString(field);
	}

	public static BigDecimal getBigDecimal(DynamicObject obj, String field) {
		return obj == null ? BigDecimal.ZERO : obj.getBigDecimal(field);
	}

	public static DynamicObject getDynamicObject(DynamicObject obj, String field) {
		return obj == null ? null : obj.getDynamicObject(field);
	}

	public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String field) {
		return obj == null ? new DynamicObjectCollection() : obj.getDynamicObjectCollection(field);
	}

	/** The pk a reference holds, set as an object or as a pk, without loading it; 0 when empty. */
	public static long getDynamicObjectLPkValue(DynamicObject obj, String refField) {
		return obj == null ? 0L : toLong(obj.get(refField + "_id"));
	}

	/** Sets a reference by pk; 0 clears it. */
	public static void setDynamicObjectLPkValue(DynamicObject obj, String refField, long pk) {
		obj.set(refField, pk == 0L ? null : pk);
	}

	public static void copyDynamicObjectLPkValue(DynamicObject source, String sourceField, DynamicObject target,
			String targetField) {
		setDynamicObjectLPkValue(target, targetField, getDynamicObjectLPkValue(source, sourceField));
	}

	/** Sets a reference to the stored object of the entity with that pk (cleared when there is none). */
	public static void setF7Value(DynamicObject obj, String field, String entityName, Object pk,
			String selectProperties) {
		DynamicObject ref = BusinessDataServiceHelper.loadSingle(entityName, selectProperties,
				new QFilter("id", "=", pk).toArray());
		obj.set(field, ref);
	}

	/** Replaces the rows of a multi-value reference by references to those pks. */
	public static void setMultiF7Value(DynamicObject obj, String field, String entityName, Object[] pks) {
		DynamicObjectCollection rows = obj.getDynamicObjectCollection(field);
		rows.clear();
		for (Object pk : pks) {
			rows.addNew().set("fbasedataid", pk);
		}
	}

	/** A new object of the target entity with each mapped source field copied onto its target field. */
	public static DynamicObject generateDynamicObjectBySource(String targetEntity, DynamicObjectConvertor convertor,
			DynamicObject source) {
		DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
		for (Map.Entry<String, String> field : convertor.getFieldMap().entrySet()) {
			target.set(field.getValue(), source.get(field.getKey()));
		}
		return target;
	}

	/** The assistant data row with that id, or null. */
	public static DynamicObject getAssistantdataEntity(Long id) {
		return id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, "bos_assistantdata_detail");
	}

	private static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
	}
}
