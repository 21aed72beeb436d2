package kd.bos.orm.query;

/**
 * Host stand-in: the compare operators of QFilter that the module names.
 */
public final class QCP {

	public static final String equals = "=";
	public static final String in = "in";

	private QCP() {
	}
}
