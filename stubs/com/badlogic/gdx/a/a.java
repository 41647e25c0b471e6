// Stands in for the renamed libgdx math helper; each method hands on to the real
// com.badlogic.gdx.math.MathUtils.
package com.badlogic.gdx.a;

import com.badlogic.gdx.math.MathUtils;

public class a {
	/** A random float in [0, range). */
	public static float a(float range) {
		return MathUtils.random(range);
	}

	public static int b(float value) {
		return MathUtils.floor(value);
	}

	public static int a(int value, int min, int max) {
		return MathUtils.clamp(value, min, max);
	}

	public static float a(float value, float min, float max) {
		return MathUtils.clamp(value, min, max);
	}
}
