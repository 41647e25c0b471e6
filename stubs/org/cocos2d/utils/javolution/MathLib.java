// A stand-in for the cocos2d-android engine (no GL, nothing drawn): the math helpers, after java.lang.Math.
package org.cocos2d.utils.javolution;

public class MathLib {
	public static float CCRANDOM_0_1() {
		return (float) Math.random();
	}

	public static float CCRANDOM_MINUS1_1() {
		return (float) Math.random() * 2 - 1;
	}

	public static boolean inRangeInclusive(int value, int min, int max) {
		return value >= min && value <= max;
	}

	public static int round(float f) {
		return Math.round(f);
	}

	public static long round(double d) {
		return Math.round(d);
	}

	public static int min(int a, int b) {
		return Math.min(a, b);
	}

	public static long min(long a, long b) {
		return Math.min(a, b);
	}

	public static float min(float a, float b) {
		return Math.min(a, b);
	}

	public static double min(double a, double b) {
		return Math.min(a, b);
	}

	public static int max(int a, int b) {
		return Math.max(a, b);
	}

	public static long max(long a, long b) {
		return Math.max(a, b);
	}

	public static float max(float a, float b) {
		return Math.max(a, b);
	}

	public static double max(double a, double b) {
		return Math.max(a, b);
	}

	public static int abs(int i) {
		return Math.abs(i);
	}

	public static long abs(long l) {
		return Math.abs(l);
	}

	public static float abs(float f) {
		return Math.abs(f);
	}

	public static double abs(double d) {
		return Math.abs(d);
	}

	public static double floor(double d) {
		return Math.floor(d);
	}

	public static double pow(double a, double b) {
		return Math.pow(a, b);
	}

	public static double toDegrees(double radians) {
		return Math.toDegrees(radians);
	}

	public static double toRadians(double degrees) {
		return Math.toRadians(degrees);
	}
}
