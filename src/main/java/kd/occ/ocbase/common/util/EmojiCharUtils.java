/*
 * Replaces emoji code points in text either by URL-encoded UTF-8 inside double square brackets or
 * by a caller's replacement, and turns the bracketed form back into the characters; the two
 * conversions share one find-and-append loop, and null text is returned as null.
 */
package kd.occ.ocbase.common.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji in texts: escapes them as storable "[[url-encoded]]" text and back, or drops them.
 */
public class EmojiCharUtils {

	private static final Pattern EMOJI = Pattern.compile("[\\x{10000}-\\x{10FFFF}\\x{2600}-\\x{27BF}\\x{FE0F}]");
	/**
	 * The lazy group makes "[[a]]x[[b]]" two matches, not one spanning both; malformed percent
	 * escapes make URLDecoder throw IllegalArgumentException.
	 */
	private static final Pattern ESCAPED = Pattern.compile("\\[\\[(.*?)\\]\\]");

	public static String emojiConvert(String text) {
		return text == null ? null : replace(EMOJI.matcher(text), "[[%s]]", true);
	}

	public static String emojiRecovery(String text) {
		return text == null ? null : replace(ESCAPED.matcher(text), "%s", false);
	}

	public static String filterEmoji(String text, String replacement) {
		return text == null ? null : EMOJI.matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
	}

	private static String replace(Matcher matcher, String format, boolean encode) {
		StringBuilder out = new StringBuilder();
		while (matcher.find()) {
			String part = encode ? URLEncoder.encode(matcher.group(), StandardCharsets.UTF_8)
					: URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
			// Decoded text may hold '$' or '\', which appendReplacement would otherwise read as
			// group references.
			matcher.appendReplacement(out, Matcher.quoteReplacement(String.format(format, part)));
		}
		matcher.appendTail(out);
		return out.toString();
	}
}
