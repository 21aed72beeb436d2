package kd.occ.ocbase.common.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered map of source fields to target fields, for copying one object into another entity.
 */
public class DynamicObjectConvertor {

	private final Map<String, String> fieldMap = new LinkedHashMap<>();

	public DynamicObjectConvertor addFieldMap(String sourceField, String targetField) {
		fieldMap.put(sourceField, targetField);
		return this;
	}

	public Map<String, String> getFieldMap() {
		return fieldMap;
	}
}
