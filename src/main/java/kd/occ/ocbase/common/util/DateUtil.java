/*
 * Parses text to a Date and formats a Date to text with a pattern the caller gives, building a new
 * SimpleDateFormat on each call. A parse failure becomes a KDBizException carrying the text.
 */
package kd.occ.ocbase.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Parses and formats dates with a pattern.
 */
public class DateUtil {

	/** Parses the text with the pattern. */
	public static Date formatDate(String text, String pattern) {
		try {
			// SimpleDateFormat is lenient by default, and parse reads from the start of the text,
			// so trailing characters after a match are not rejected.
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("日期格式不正确：%s", "DateUtil_0", "occ-ocdbd-business", text));
		}
	}

	public static String getDateFormat(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
