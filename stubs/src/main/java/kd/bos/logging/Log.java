package kd.bos.logging;

/**
 * Host stand-in: a logger; {} in a message takes the next argument.
 */
public interface Log {

	void info(String message);

	void info(String format, Object... args);

	void warn(String message);

	void warn(String message, Throwable t);

	void error(String message);

	void error(String message, Throwable t);

	void error(Throwable t);

	void debug(String message);

	boolean isInfoEnabled();

	boolean isErrorEnabled();

	boolean isDebugEnabled();
}
