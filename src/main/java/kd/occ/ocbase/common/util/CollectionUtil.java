/*
 * Treats null and empty collections alike, so isNull is true for both and isNotNull is its exact
 * negation.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;

/**
 * Emptiness of collections.
 */
public class CollectionUtil {

	public static boolean isNull(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotNull(Collection<?> collection) {
		return !isNull(collection);
	}
}
