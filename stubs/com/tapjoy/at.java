// Stands in for the Tapjoy SDK's notifier for banner ads.
package com.tapjoy;

import android.view.View;

public interface at {
	void a(View adView);

	void a(String error);
}
