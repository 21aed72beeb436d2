package kd.occ.ocbase.common.util;

import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Dates of the server clock.
 */
public class CalendarUtil {

	public static Date getNowTime() {
		return TimeServiceHelper.now();
	}
}
