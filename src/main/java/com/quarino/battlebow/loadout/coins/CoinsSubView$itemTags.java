package com.quarino.battlebow.loadout.coins;

/**
 * The order matters, because CoinsSubView.itemOrder holds these at their ordinal positions.
 */
public enum CoinsSubView$itemTags 
{
	kItemJewelPackFree,
	kItemJewelPackExchange,
	kItemJewelPackExchangeFive,
	kItemJewelPackOne,
	kItemJewelPackTwo,
	kItemCoinPackOne,
	kItemCoinPackTwo,
	kItemCoinPackThree,
	kItemCoinPackFour
}
