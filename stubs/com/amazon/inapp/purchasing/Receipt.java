// Stands in for the Amazon in-app purchasing (v1) receipt of a paid item.
package com.amazon.inapp.purchasing;

public class Receipt {
	public enum ItemType {
		CONSUMABLE
	}

	private final String sku;

	Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	public ItemType getItemType() {
		return ItemType.CONSUMABLE;
	}
}
