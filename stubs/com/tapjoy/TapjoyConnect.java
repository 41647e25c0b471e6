// Stands in for the Tapjoy SDK's connection: there is no server, so connecting, pausing and
// closing do nothing.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
	private static final TapjoyConnect instance = new TapjoyConnect();

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
	}

	public static TapjoyConnect a() {
		return instance;
	}

	public void a(boolean resumed) {
	}

	public void c() {
	}
}
