/*
 * Null-safe emptiness checks: null and "" are empty, whitespace is not.
 */
package kd.occ.ocbase.common.util;

/**
 * Text checks.
 */
public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}
}
