/*
 * Builds the coins shop panel as a layer with a background sprite stretched to the window height,
 * the coin and jewel shelves, and a CoinsShelfLayer for the items. All construction runs in the
 * constructor, so create() returns a finished layer. The shelves use child tags 2 and 11.
 * DailyRewardSubView looks up those same tags to refresh its counts. itemOrder mirrors the
 * itemTags enum in declaration order, and buildLayout may change itemTagOffset before the item
 * layer is created.
 */
package com.quarino.battlebow.loadout.coins;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.loadout.CoinsShelf;
import com.quarino.battlebow.loadout.JewelsShelf;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class CoinsSubView extends CCLayer
{
	/**
	 * Static and mutable: buildLayout sets it to 3 when the target platform is 1, and the new
	 * value stays for every later instance.
	 */
	public static int itemTagOffset = 9;
	/**
	 * values() returns the entries in declaration order, so itemOrder[i] is the entry whose
	 * ordinal is i.
	 */
	public static final itemTags[] itemOrder = itemTags.values();
	
	/**
	 * Currency codes compared against CoinsItem.currency, for example in
	 * DailyRewardSubView.buttonCollectPressed.
	 */
	public static int COIN_CURRENCY 		  = 0;
	public static int SAPPHIRE_CURRENCY   = 1;

	//#region Lifecycle Management	
	/** default constructor
	*/
	public CoinsSubView()
	{
		buildLayout();
	}
	
	static public CoinsSubView create()
	{
		return new CoinsSubView();
	}

	private void buildLayout() 
	{
		CCSprite background = CCSprite.sprite("Shop/shop_background.png");
		background.setAnchorPoint(CGPoint.ccp(0,0));
		background.setPosition(CGPoint.ccp(0, 0));
    	background.setScale(1.0f * GameState.sharedInstance().getScale());
    	if (GameState.sharedInstance().isIPad())
    	{
    		background.setScale(2.4f);
    	}
    	// Overrides only the Y scale set above, so the art is treated as 428 units tall and
    	// stretched to the window height; an 856-high window gives scaleY 2.0, while X keeps the
    	// game scale or the iPad value 2.4.
    	background.setScaleY(1.0f  * (float)(CCDirector.sharedDirector().winSize().height / 428.0));
		
		// Z order 0 keeps the background behind the item layer (z 1) and the shelves (z 2).
		addChild(background,0,4);
		
		CoinsShelf coinsShelf = CoinsShelf.create();
		addChild(coinsShelf, 2, 2);

		JewelsShelf jewelsShelf = JewelsShelf.create();
		addChild(jewelsShelf, 2, 11);

		if (GameState.sharedInstance().getTargetPlatform() == 1) itemTagOffset = 3;
		
		CoinsShelfLayer itemLayer = CoinsShelfLayer.create();
		// Z order 1 puts the items above the background but below the shelves.
		addChild(itemLayer, 1 );
	}

	/**
	 * The order matters, because CoinsSubView.itemOrder holds these at their ordinal positions.
	 */
	public enum itemTags 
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
}
