package com.quarino.battlebow.iap;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;

/**
 * Receives the Amazon store's answers. A purchase answer is handled off the UI thread by
 * AmazonInAppObserver$PurchaseAsyncTask.
 */
public class AmazonInAppObserver extends BasePurchasingObserver {

	public AmazonInAppObserver(Context context) {
		super(context);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		new AmazonInAppObserver$PurchaseAsyncTask().execute(response);
	}
}
