// Stands in for the Amazon in-app purchasing (v1) observer base class; only the purchase answer
// is delivered.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public abstract void onPurchaseResponse(PurchaseResponse response);
}
