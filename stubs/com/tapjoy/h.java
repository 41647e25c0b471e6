// Stands in for the Tapjoy SDK's notifier for awarding points.
package com.tapjoy;

public interface h {
	/** Awarded: the new balance. */
	void a(String currencyName, int pointTotal);

	void b(String error);
}
