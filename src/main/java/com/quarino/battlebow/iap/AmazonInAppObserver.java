package com.quarino.battlebow.iap;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.quarino.battlebow.GameState;

import org.cocos2d.config.ccMacros;

/**
 * Receives the Amazon store's answers. A purchase answer is handled off the UI thread by
 * PurchaseAsyncTask.
 */
public class AmazonInAppObserver extends BasePurchasingObserver {

	public AmazonInAppObserver(Context context) {
		super(context);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		new PurchaseAsyncTask().execute(response);
	}

	static class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final PurchaseResponse... responses) {
			final PurchaseResponse purchaseResponse = responses[0];
			Boolean result = false;
			// Purchase status could be SUCCESSFUL, FAILED, INVALID_SKU,
			// or ALREADY_ENTITLED.
			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				final Receipt receipt = purchaseResponse.getReceipt();
				switch (receipt.getItemType()) {
				case CONSUMABLE:
					// Consumable items, such as coins, are granted to the customer.
					InAppPurchaseManager.getInstance().provideContent(receipt.getSku());
					break;
				default:
				}
				break;

			case FAILED:
				// Need to log failed purchase request.
				ccMacros.CCLOG("Amazon-IAP", "Failed purchase for request");

				break;

			case INVALID_SKU:
				// Need to log failed purchase request with invalid sku.
				ccMacros.CCLOG("Amazon-IAP", "Invalid Sku for request " );
				break;

			case ALREADY_ENTITLED:
				break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			if (result) {
				GameState.sharedInstance().notifyCurrencyChanged();
			}
		}
	}
}
