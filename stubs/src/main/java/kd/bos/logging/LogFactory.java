package kd.bos.logging;

/**
 * Host stand-in: loggers that write to standard error.
 */
public class LogFactory {

	public static Log getLog(Class<?> type) {
		String name = type.getSimpleName();
		return new Log() {
			private void write(String level, String message, Throwable t) {
				// Prints a throwable only by its toString, with no stack trace, unlike the
				// platform's loggers.
				System.err.println(level + " " + name + " - " + message + (t == null ? "" : " " + t));
			}

			@Override
			public void info(String message) {
				write("INFO", message, null);
			}

			@Override
			public void info(String format, Object... args) {
				String text = format;
				for (Object arg : args) {
					int at = text.indexOf("{}");
					if (at < 0) {
						break;
					}
					text = text.substring(0, at) + arg + text.substring(at + 2);
				}
				write("INFO", text, null);
			}

			@Override
			public void error(String message) {
				write("ERROR", message, null);
			}

			@Override
			public void error(String message, Throwable t) {
				write("ERROR", message, t);
			}

			@Override
			public boolean isInfoEnabled() {
				return true;
			}

			@Override
			public boolean isErrorEnabled() {
				return true;
			}
		};
	}
}
