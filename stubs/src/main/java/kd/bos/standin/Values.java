/*
 * Conversions that turn null or blank text into 0, false or null, and comparisons that first
 * reduce objects to pks and multi-language values to text.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Host stand-in: value conversions and comparisons shared by objects, the store and filters.
 */
public final class Values {

	private static final Pattern INTEGER = Pattern.compile("-?\\d{1,18}");

	private Values() {
	}

	/** The pk of a reference value (an object or a pk); 0 when empty. */
	public static Object pkOf(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		value = normPk(value);
		return value == null ? Long.valueOf(0L) : value;
	}

	/** Numbers and numeric texts become Long; other texts stay. */
	public static Object normPk(Object pk) {
		if (pk instanceof Number) {
			return ((Number) pk).longValue();
		}
		if (pk instanceof String && INTEGER.matcher(((String) pk).trim()).matches()) {
			return Long.valueOf(((String) pk).trim());
		}
		return pk;
	}

	public static boolean isEmptyPk(Object pk) {
		if (pk == null) {
			return true;
		}
		if (pk instanceof Number) {
			return ((Number) pk).longValue() == 0L;
		}
		String text = pk.toString().trim();
		return text.isEmpty() || "0".equals(text);
	}

	public static long toLong(Object value) {
		if (value == null) {
			return 0L;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof DynamicObject) {
			return toLong(((DynamicObject) value).getPkValue());
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1L : 0L;
		}
		String text = value.toString().trim();
		return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
	}

	public static boolean toBoolean(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String text = value.toString().trim();
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}

	public static BigDecimal toBigDecimal(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		String text = value.toString().trim();
		return text.isEmpty() ? null : new BigDecimal(text);
	}

	/** What a filter compares: texts of multi-language values, pks of objects. */
	public static Object plain(Object value) {
		if (value instanceof LocaleString) {
			return ((LocaleString) value).getLocaleValue();
		}
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Enum) {
			return value.toString();
		}
		return value;
	}

	public static boolean eq(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return (a == null || "".equals(a)) && (b == null || "".equals(b));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return toBoolean(a) == toBoolean(b);
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		// Two texts compare as text, but a text and a number compare by value: eq("01", 1) gives
		// number("01") = 1 and 1, so true, while eq("01", "1") compares "01" with "1", so false.
		BigDecimal x = a instanceof String && b instanceof String ? null : number(a);
		BigDecimal y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y) == 0;
		}
		return a.toString().equals(b.toString());
	}

	/** Orders two values: numbers by value, dates by time, others by text; null first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		BigDecimal x = a instanceof String && b instanceof String ? null : number(a);
		BigDecimal y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	private static BigDecimal number(Object value) {
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		// The regex takes at most 18 digits, so longer digit strings stay text here and in normPk.
		if (value instanceof String && INTEGER.matcher(((String) value).trim()).matches()) {
			return new BigDecimal(((String) value).trim());
		}
		return null;
	}

	/** The members of an "in" value: a collection, an array or one value. */
	public static Collection<?> members(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return java.util.Arrays.asList((Object[]) value);
		}
		if (value != null && value.getClass().isArray()) {
			int n = java.lang.reflect.Array.getLength(value);
			java.util.List<Object> list = new java.util.ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				list.add(java.lang.reflect.Array.get(value, i));
			}
			return list;
		}
		return java.util.Collections.singletonList(value);
	}
}
