package com.quarino.battlebow.utils;

import java.util.Date;

/**
 * Splits time spans given in milliseconds.
 */
public class GunnarDateUtils {

	/**
	 * Unit 0 is the seconds part (0-59), 1 the minutes part (0-59), 2 the whole hours and 4 the
	 * whole seconds. For example, 3725000 ms gives 5, 2, 1 and 3725.
	 */
	public static long convertMillis(int unit, long millis) {
		long seconds = millis / 1000;
		switch (unit) {
		case 0:
			return seconds % 60;
		case 1:
			return seconds / 60 % 60;
		case 2:
			return seconds / 3600;
		default:
			return seconds;
		}
	}

	/**
	 * Unit 0 is the seconds part (0-59), 1 the whole minutes, so a span of 70 minutes gives 70.
	 */
	public static long getTimeComponent(int unit, long millis) {
		return unit == 0 ? convertMillis(0, millis) : millis / 60000;
	}

	/** Seconds from now until date: negative for a date in the past. */
	public static long timeIntervalSinceNow(Date date) {
		return (date.getTime() - System.currentTimeMillis()) / 1000;
	}
}
