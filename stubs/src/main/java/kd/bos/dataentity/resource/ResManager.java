package kd.bos.dataentity.resource;

/**
 * Host stand-in: resource texts; returns the given (Chinese) text, formatted with the arguments when there are any.
 */
public class ResManager {

	public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
