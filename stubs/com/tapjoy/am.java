// Stands in for the Tapjoy SDK's notifier for full-screen ads.
package com.tapjoy;

public interface am {
	void b();

	void c();

	/** The ad could not be had. */
	void a(int error);
}
