package kd.bos.service;

import java.util.Calendar;
import java.util.Date;

/**
 * Host stand-in: date arithmetic on the server time.
 */
public class KDDateUtils {

	public static Date now() {
		return new Date();
	}

	public static Date addHours(Date date, int hours) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.HOUR_OF_DAY, hours);
		return c.getTime();
	}
}
