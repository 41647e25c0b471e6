// Stands in for the Amazon in-app purchasing (v1) answer to a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final PurchaseRequestStatus status;
	private final Receipt receipt;

	PurchaseResponse(PurchaseRequestStatus status, Receipt receipt) {
		this.status = status;
		this.receipt = receipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	/** Null unless the purchase succeeded. */
	public Receipt getReceipt() {
		return receipt;
	}
}
