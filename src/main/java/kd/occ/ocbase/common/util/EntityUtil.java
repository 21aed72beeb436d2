package kd.occ.ocbase.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Finds stored records by the number and name of other objects.
 */
public class EntityUtil {

	/** The stored records of the entity that have the number and name of one of the sources, by number-and-name key. */
	public static Map<String, DynamicObject> querySameNumberAndNameEntity(List<DynamicObject> sources,
			String entityName) {
		Set<String> keys = sources.stream().map(EntityUtil::getNumberAndNameKey).collect(Collectors.toSet());
		List<String> numbers = sources.stream().map(r -> r.getString("number")).collect(Collectors.toList());
		Map<String, DynamicObject> result = new HashMap<>();
		for (DynamicObject stored : BusinessDataServiceHelper.load(entityName, "id,number,name",
				new QFilter("number", QCP.in, numbers).toArray())) {
			String key = getNumberAndNameKey(stored);
			if (keys.contains(key)) {
				result.putIfAbsent(key, stored);
			}
		}
		return result;
	}

	/** The key of an object's number and name (the name in the current language). */
	public static String getNumberAndNameKey(DynamicObject obj) {
		return obj.getString("number") + "#" + obj.getString("name");
	}
}
