package com.quarino.battlebow.extensions;

import java.util.Locale;

/**
 * String formatting with Java's format specifiers (%s, %d, %.2f, ...).
 */
public class NSString {

	/**
	 * Formats with Locale.US, so decimals always use a point.
	 */
	public static String stringWithFormat(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}
}
