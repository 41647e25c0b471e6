// Stands in for the Tapjoy SDK's notifier for spending points.
package com.tapjoy;

public interface an {
	/** Spent: the balance left. */
	void b(String currencyName, int pointTotal);

	void c(String error);
}
