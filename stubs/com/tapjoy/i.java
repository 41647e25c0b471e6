// Stands in for the Tapjoy SDK's points and ads entry point: the points balance, which the
// Tapjoy server keeps for the user, is kept on the device here, starting at 0; there are no
// offers and no ads.
package com.tapjoy;

import android.content.SharedPreferences;

public class i {
	private static final String CURRENCY = "points";
	private static final i instance = new i();
	SharedPreferences balance;
	int points;

	public static i a() {
		return instance;
	}

	/** Placements have nothing to show. */
	public void a(String placement) {
	}

	/** Spends amount, or answers with the failure when the balance is short. */
	public void a(int amount, an notifier) {
		if (amount > points) {
			notifier.c("Balance too low");
			return;
		}
		points -= amount;
		balance.edit().putInt(CURRENCY, points).apply();
		notifier.b(CURRENCY, points);
	}

	public void a(int amount, h notifier) {
		points += amount;
		balance.edit().putInt(CURRENCY, points).apply();
		notifier.a(CURRENCY, points);
	}

	/** There is no full-screen ad: answers with the failure. */
	public void a(am notifier) {
		notifier.a(0);
	}

	/** Answers with the balance. */
	public void a(z notifier) {
		notifier.c(CURRENCY, points);
	}

	/** No offer is ever completed here, so nothing is earned. */
	public void a(ab notifier) {
	}

	/** The offer wall has nothing to show. */
	public void b() {
	}
}
