package com.quarino.battlebow.loadout.coins;

/**
 * An entry of the coin, booster and rune shelves and of the daily rewards; its creator fills in
 * the fields. GameState delivers a sapphire purchase by type: 0 a booster pack, 1 a rune.
 */
public class CoinsItem {
	public int tag, packIndex, index, itemId, type;
	// 0 gold, 1 sapphires
	public int currency, currencyType;
	public int rewardAmount, amount, surcharge;
	public float jewelPrice, price;
	public boolean isInAppPurchase, isAvailable, purchasable, purchased, highlighted;
	public String title, text, priceText, iconName, imageName, productId, sheetName, spriteSheetName, currencyName;
	public String category;

	public static CoinsItem create() {
		return new CoinsItem();
	}
}
