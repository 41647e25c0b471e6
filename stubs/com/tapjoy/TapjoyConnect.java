// Stands in for the Tapjoy SDK's connection: there is no server; connecting opens the balance
// that the device keeps, pausing and closing do nothing.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
	private static final TapjoyConnect instance = new TapjoyConnect();

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		i.a().balance = context.getSharedPreferences("tapjoy", Context.MODE_PRIVATE);
		i.a().points = i.a().balance.getInt("points", 0);
	}

	public static TapjoyConnect a() {
		return instance;
	}

	public void a(boolean resumed) {
	}

	public void c() {
	}
}
