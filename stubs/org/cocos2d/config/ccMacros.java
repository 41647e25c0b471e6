// A stand-in for the cocos2d-android engine (no GL, nothing drawn): logging through android.util.Log, and random numbers.
package org.cocos2d.config;

import android.util.Log;

public class ccMacros {
	public static void CCLOG(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void CCLOGINFO(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void CCLOGWARNING(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static float CCRANDOM_0_1() {
		return (float) Math.random();
	}

	public static float CCRANDOM_MINUS1_1() {
		return (float) Math.random() * 2 - 1;
	}
}
