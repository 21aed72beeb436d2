package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/**
 * Host stand-in: null-safe emptiness of collections and maps.
 */
public class CollectionUtils {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}
}
