package kd.bos.sec.user.utils;

import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Host stand-in: the platform's user utilities; pinyin initials come from pinyin4j.
 */
public class UserOperationUtils {

	/** The upper-case initials of a name: the first pinyin letter of each Chinese character, other letters and digits as they are. */
	public static String getFirstSpellByName(String name) {
		StringBuilder initials = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
			if (pinyin != null && pinyin.length > 0) {
				initials.append(pinyin[0].charAt(0));
			} else if (Character.isLetterOrDigit(c)) {
				initials.append(c);
			}
		}
		return initials.toString().toUpperCase(Locale.ROOT);
	}
}
