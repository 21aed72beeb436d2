package kd.bos.logging;

/**
 * Host stand-in: a logger; {} in a message takes the next argument.
 */
public interface Log {

	void info(String message);

	void info(String format, Object... args);

	void error(String message);

	void error(String message, Throwable t);

	boolean isInfoEnabled();

	boolean isErrorEnabled();
}
