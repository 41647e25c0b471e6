// Stands in for the Tapjoy SDK's notifier for points earned through offers.
package com.tapjoy;

public interface ab {
	void b(int pointsEarned);
}
