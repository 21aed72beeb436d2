package kd.bos.servicehelper;

import java.util.Date;

/**
 * Host stand-in: the server time.
 */
public class TimeServiceHelper {

	public static Date now() {
		return new Date();
	}
}
