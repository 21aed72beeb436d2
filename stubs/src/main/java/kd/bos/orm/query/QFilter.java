package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.standin.Values;

/**
 * Host stand-in: a filter condition. {@code and}/{@code or} change this filter in place and return it; they
 * combine left to right, a QFilter argument counting as one parenthesised group.
 */
public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new Object[] { "and", filter });
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new Object[] { "or", filter });
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** Every property path this filter and its groups name. */
	public void collectProperties(Collection<String> into) {
		into.add(property);
		for (Object[] nest : nests) {
			((QFilter) nest[1]).collectProperties(into);
		}
	}

	/** Evaluates the filter, reading each property path through the resolver. */
	public boolean test(Function<String, Object> resolver) {
		boolean result = testSelf(resolver);
		for (Object[] nest : nests) {
			QFilter other = (QFilter) nest[1];
			result = "and".equals(nest[0]) ? result && other.test(resolver) : result || other.test(resolver);
		}
		return result;
	}

	private boolean testSelf(Function<String, Object> resolver) {
		Object actual = resolver.apply(property);
		if (actual instanceof AnyOf) {
			for (Object one : ((AnyOf) actual).values) {
				if (compare(one)) {
					return true;
				}
			}
			return compare(null) && ((AnyOf) actual).values.isEmpty();
		}
		return compare(actual);
	}

	private boolean compare(Object actual) {
		actual = Values.plain(actual);
		switch (cp) {
		case "=":
			return Values.eq(actual, value);
		case "!=":
		case "<>":
			return !Values.eq(actual, value);
		case ">":
			return actual != null && Values.compare(actual, value) > 0;
		case ">=":
			return actual != null && Values.compare(actual, value) >= 0;
		case "<":
			return actual != null && Values.compare(actual, value) < 0;
		case "<=":
			return actual != null && Values.compare(actual, value) <= 0;
		case "in":
			return in(actual);
		case "not in":
			return !in(actual);
		case "like":
			return like(actual);
		case "not like":
			return !like(actual);
		case "ftlike":
			return actual != null && value != null
					&& actual.toString().contains(value.toString().replace("%", ""));
		case "is null":
			return actual == null || "".equals(actual.toString().trim());
		case "is not null":
			return actual != null && !"".equals(actual.toString().trim());
		default:
			throw new IllegalArgumentException("QFilter: unsupported compare type " + cp);
		}
	}

	private boolean in(Object actual) {
		for (Object member : Values.members(value)) {
			if (Values.eq(actual, member)) {
				return true;
			}
		}
		return false;
	}

	private boolean like(Object actual) {
		if (actual == null || value == null) {
			return false;
		}
		StringBuilder regex = new StringBuilder();
		for (char c : value.toString().toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
				.matcher(actual.toString()).matches();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
		for (Object[] nest : nests) {
			text.append(' ').append(nest[0]).append(' ').append(nest[1]);
		}
		return text.append(')').toString();
	}

	/** The values of one path over several rows: a condition holds when it holds for any of them. */
	public static final class AnyOf {
		final List<Object> values;

		public AnyOf(List<Object> values) {
			this.values = values;
		}

		public List<Object> values() {
			return values;
		}
	}
}
