package com.quarino.battlebow.menu;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.labels.CCLabelBMFont;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

/**
 * Chest screen. Big rewards wait for a tap on a closed chest. Small rewards skip the chest and are
 * handed out at once.
 */
public class TreasureLayer extends TreasureTemplateLayer {
	
	/**
	 * Standard constructor
	 */
	public TreasureLayer(EquippableItem item, int goldAmount, CCLayer whiteMenu, int eventIndex)
	{
		// The super constructor calls the setUp override below.
		super(item, goldAmount, whiteMenu, eventIndex);
	}
	
	/**
	 * Standard constructor
	 */
	public TreasureLayer(CCLayer whiteMenu)
	{
		// This path never calls setUp, so no title, chest or reward is set up.
		super(whiteMenu);
	}
	
	/**
	 * Encapsulate instantiation in CCScene, include listener class reference
	 * @param item Item appearing inside
	 * @param goldAmount How much gold being added to inventory
	 * @param whiteMenu CCLayer with white menu image background
	 * @param listener Class that implements results handling
	 * @return CCScene with a TreasureLayer 
	 */
	public static BakedScreenScene createScene(EquippableItem item, int goldAmount, CCLayer whiteMenu, int eventIndex, MenuConfirmProtocol listener) {
		// Create our layer
		TreasureLayer layer = TreasureLayer.create(item, goldAmount, whiteMenu, eventIndex);
		
		// Add listener
		layer.listener = listener;
		
		// Create an CCScene to hold it
		BakedScreenScene scene = BakedScreenScene.create();
		
		// Add layer to scene
		scene.layer = layer;
		
		// Retain a reference to it
		scene.addChild(layer, 1, 100);
		
		// Return scene
		return scene;
	}
		
	/**
	 * Instantiates a TreasureLayer 
	 * @param item Item appearing when opening chest
	 * @param whiteMenu CCLayer with white menu image background
	 */
	public static TreasureLayer create(EquippableItem item, int goldAmount, CCLayer whiteMenu, int eventIndex) {
		return new TreasureLayer(item, goldAmount, whiteMenu, eventIndex);
	}
	
	/**
	 * Set up the Treasure Layer
	 * @param item Item appearing inside
	 * @param whiteMenu CCLayer with white menu image background
	 */
	@Override
	protected void setUp(EquippableItem item, int goldAmount, CCLayer whiteMenu, int eventIndex) 
	{
		// Play the loot sound
		MyAudioEngine.sharedEngine().playEffect("SoundFX/BattlebowLootEffect.wav", 3);
	
		// No chest sprite yet
		chestSprite = null;
		
		// Enable touches for layer
		this.setIsTouchEnabled(true);
		// Enable keys for layer
		this.setIsKeyEnabled(true);
		
		// Store the event index associated with this menu
		this.eventIndex = eventIndex;
		
		// Chest not opened by default
		chestOpened = false;
		// Taps are ignored until createOpenLabel fires 0.25 s later and sets openReady.
		openReady = false;

		this.item = item;
		this.goldAmount = goldAmount;
		
		this.isTreasure = true;
		
		// Decide on a title
		String title = "Treasure Found";
		// Gold is checked first. Gold from 1 to 49 counts as a plain gold find. An item with
		// rarity below 2 and price below 20 counts as a plain item find. Gold 80, or gold 0 with
		// no item, stays "Treasure Found".
		if (this.goldAmount > 0 && this.goldAmount < 50)
		{
			this.isTreasure = false;
			title = "Gold Found";
		} else if (item != null && (item.rarity < 2f && item.price < 20f)) {
			this.isTreasure = false;
			title = "Item Found";
		}
		
		
		CGSize winSize = CCDirector.sharedDirector().winSize();
				
		// Add a nice title on top of the menu
		titleLabel = CCLabelBMFont.create(title, 
				"GentiumGunnarShadow30.fnt");
		titleLabel.setScale(1f * GameState.sharedInstance().getScaleFactor());
		titleLabel.setPosition(CGPoint.ccp(winSize.width / 2f, winSize.height * .9f));
		titleLabel.setColor(ccColor3B.ccc3(200, 200, 200));
		this.addChild(titleLabel, 4, 0);
		
		// Add treasure chest at middle of screen
		chestSprite = CCSprite.sprite("Loadout/treasurechest_closed.png");
		chestSprite.setAnchorPoint(CGPoint.ccp(.5f, .5f));
		// Example: at scale 2 the chest is drawn at .5 + 1 = 1.5.
		chestSprite.setScale(.5f + GameState.sharedInstance().getScale() * .5f);
		chestSprite.setPosition(CGPoint.ccp(winSize.width / 2f, winSize.height / 2));
		// For small rewards the chest is still added and only hidden later, because collectReward
		// places the gold or item relative to it.
		this.addChild(chestSprite, 1);
		
		// Depending on the type of treasure offered
		if (isTreasure)
		{
			// Add a label indicating that chest needs to be opened
			this.schedule("createOpenLabel", .25f);
		}
		else
		{
			// No point in showing the chest
			chestSprite.setVisible(false);
			
			// Take the treasure
			collectReward();
		}
	}
}
