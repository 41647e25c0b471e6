// Stands in for the Amazon in-app purchasing (v1) entry point. Nothing can be paid here: every
// purchase request is answered FAILED. Only a test's own call to answerPaid answers SUCCESSFUL.
package com.amazon.inapp.purchasing;

public class PurchasingManager {
	private static BasePurchasingObserver observer;

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static void initiatePurchaseRequest(String sku) {
		if (observer != null) {
			observer.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null));
		}
	}

	/** For tests only: answers the registered observer as if sku had been paid for. */
	public static void answerPaid(String sku) {
		observer.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku)));
	}
}
