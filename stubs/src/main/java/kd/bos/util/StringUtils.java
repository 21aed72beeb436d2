/*
 * isNull also counts blank text and the literal text "null" as null.
 */
package kd.bos.util;

/**
 * Host stand-in: text checks.
 */
public class StringUtils {

	public static boolean isNull(String value) {
		return value == null || value.trim().isEmpty() || "null".equals(value);
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
