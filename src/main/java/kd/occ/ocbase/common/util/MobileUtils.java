package kd.occ.ocbase.common.util;

import java.util.regex.Pattern;

/**
 * Recognises a bare mainland mobile number (11 digits starting 13-19).
 */
public class MobileUtils {

	private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");

	public static boolean isValidMobile(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}
}
