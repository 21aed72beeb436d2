package kd.occ.ocdbd.common.util;

/**
 * Text checks: null, empty and blank text count as null.
 */
public class StringUtil {

	public static boolean isNull(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	public static boolean isNotNull(Object value) {
		return !isNull(value);
	}
}
