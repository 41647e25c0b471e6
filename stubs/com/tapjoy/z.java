// Stands in for the Tapjoy SDK's notifier for the points balance.
package com.tapjoy;

public interface z {
	/** The balance, named by currency. */
	void c(String currencyName, int pointTotal);

	void d(String error);
}
