// A stand-in for the cocos2d-android engine (no GL, nothing drawn): printf-style formatting.
package org.cocos2d.utils;

public class CCFormatter {
	public static String format(String format, Object... args) {
		return String.format(format, args);
	}
}
