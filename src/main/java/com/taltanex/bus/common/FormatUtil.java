package com.taltanex.bus.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Small helpers for text, dates and numbers.
 */
public class FormatUtil {

	private static final Random RANDOM = new Random();

	/**
	 * Undoes the one escape level the service puts on the result text, so escaped XML inside the
	 * result element becomes plain XML. "&amp;" goes last, so values escaped inside that XML stay
	 * escaped. "--NO_NET--" and null pass through unchanged.
	 */
	public static String fixXML(String xml) {
		if (xml == null) {
			return null;
		}
		return xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * The current time in the given pattern, e.g. "yyyyMMddHHmmss".
	 */
	public static String showDate(String pattern) {
		return showDate(new Date(), pattern);
	}

	public static String showDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * n random digits; leading zeros are kept, so the length is always n.
	 */
	public static String getRandomDigital(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * The trimmed text as an int, or the fallback for null or non-numeric text.
	 */
	public static int strToInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}
}
