package com.quarino.battlebow.menu;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.InventoryItem;
import com.quarino.battlebow.items.ItemDescription;

import java.util.HashMap;

import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Base for chest reward screens. The flow is: closed, open prompt (openReady), opened
 * (chestOpened), continue prompt (continueReady), then report to the listener.
 */
public class TreasureTemplateLayer extends BakedScreenLayer {
	
	// Reference to the object wrapping the treasure chest sprite
	CCSprite chestSprite;
	
	// Reference to the object wrapping the item sprite 
	CCSprite itemSprite;
	
	// InventoryItem displaying the item
	InventoryItem inventoryItem;
	
	// Title label on top of the screen
 	CCBitmapFontAtlas titleLabel;
	
	// Item to be added to inventory upon completion
	EquippableItem item;
	
	// Amount of gold to be added to inventory upon completion
	int goldAmount;
	
	// Indicate whether current event is treasure or what the player found
	boolean isTreasure;
	
	// Track if chest is opened yet
	boolean chestOpened;
	
	// Label 'tap to open' is showing
	boolean openReady;
	
	// Player can touch to continue
	boolean continueReady;
	
	// Current event from mission for saving results
	int eventIndex;
	
	// Object that implements confirm callback 
	MenuConfirmProtocol listener;

	
	/**
	 * Standard constructor
	 */
	public TreasureTemplateLayer(EquippableItem item, int goldAmount, CCLayer whiteMenu, int eventIndex)
	{
		super(whiteMenu);
		// setUp may be overridden. The override runs before any subclass constructor body.
		setUp(item, goldAmount, whiteMenu, eventIndex);
	}
	
	/**
	 * Standard constructor
	 */
	public TreasureTemplateLayer(CCLayer whiteMenu)
	{
		// setUp is not called here.
		super(whiteMenu);
	}
	
	/**
	 * The base version only enables keys. Subclasses build the screen.
	 */
	protected void setUp(EquippableItem item, int goldAmount, CCLayer whiteMenu, int eventIndex) 
	{
		// Enable keys for layer
		this.setIsKeyEnabled(true);
	}
	
	/**
	 * chestSprite must already exist, because the coin pack and the label are placed from it.
	 */
	public void addGoldDisplay() 
	{
		// Add various coin packs inside a sprite sheet
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("Shop/CoinPacks.plist");
		CCSpriteSheet sheet = CCSpriteSheet.spriteSheet("Shop/CoinPacks.png");
		this.addChild(sheet, 5);
		
		// The frame comes from the cache loaded above, so addSpriteFrames must come first.
		CCSprite coinPackSprite = CCSprite.sprite("coin_pack_big.png", true);
		coinPackSprite.setScale(.7f * GameState.sharedInstance().getScale());
		sheet.setPosition(CGPoint.ccp(chestSprite.getPosition().x, 
				chestSprite.getPosition().y + 
				chestSprite.getContentSize().height * .2f * chestSprite.getScaleY()));
		coinPackSprite.setAnchorPoint(CGPoint.ccp(.5f, 0));
		sheet.addChild(coinPackSprite, 0);
		this.itemSprite = coinPackSprite;
		
		CGSize winSize = CCDirector.sharedDirector().winSize();
		
		CCBitmapFontAtlas label = CCBitmapFontAtlas.bitmapFontAtlas(
				CCFormatter.format("%d Gold", goldAmount), "GentiumGunnar30.fnt");
		label.setScale(.8f * GameState.sharedInstance().getScale());
		// A full treasure puts the gold text near the bottom. A plain gold find puts it just below
		// the coin pack.
		if (this.isTreasure)
			label.setPosition(CGPoint.ccp(winSize.width / 2f, winSize.height * .2f));
		else
			label.setPosition(CGPoint.ccp(chestSprite.getPosition().x, sheet.getPosition().y - GunnarExtensions.getScaledHeight(coinPackSprite) * .3f));
		label.setColor(GunnarExtensions.PALE_YELLOW);
		
		// Tag 102 is also used by the open and continue prompts.
		this.addChild(label, 4, 102);
	}
	
	/**
	 * Display the item and store the inventory item
	 * @param item Item coming out of the chest
	 * @param point The original position inside the chest
	 */
	private InventoryItem addItemDisplay(EquippableItem item, CGPoint point) 
	{
		// Display the item raised above the chest; its frame may not be loaded yet
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(CCFormatter.format("Shop/%s.plist", item.spriteSheetName));
		InventoryItem itemDisplay = InventoryItem.create(item);
		// The item's base is set at 20% of the chest's scaled height above the chest centre. The
		// point only sets the background's x.
		itemDisplay.setPosition(CGPoint.ccp(chestSprite.getPosition().x, 
				chestSprite.getPosition().y + .2f * chestSprite.getContentSize().height * chestSprite.getScaleY()));
		itemDisplay.setAnchorPoint(CGPoint.ccp(.5f, .0f));
		itemDisplay.setScale(.5f + GameState.sharedInstance().getScale() * .5f);
		this.addChild(itemDisplay, 5);
		
		this.itemSprite = itemDisplay.icon;

		// Substitute for item size;
		CGPoint itemSize = CGPoint.make(34f, 34f);
		itemSize.x *= GameState.sharedInstance().getScale();
		itemSize.y *= GameState.sharedInstance().getScale();
		
		CGPoint padding = CGPoint.make(18f, 5f);
		
		CCSprite background = CCSprite.sprite("Shop/ShelfBackground.png");
		background.setScale(1.1f * GameState.sharedInstance().getScale());
		// This position is meant for the (0,0) anchor set below. The background is centred on
		// point.x, and its top edge meets the chest's bottom edge.
		background.setPosition(CGPoint.ccp(
				point.x - GunnarExtensions.getScaledWidth(background) * .5f,
				chestSprite.getPosition().y - GunnarExtensions.getScaledHeight(chestSprite) * .5f - GunnarExtensions.getScaledHeight(background)));
		background.setAnchorPoint(CGPoint.ccp(0, 0));
		this.addChild(background, 6);		

		// Create item description
		CCNode descriptionNode = ItemDescription.create(
				item,
				(int) (background.getContentSize().height - padding.y * 4f));
		
		// These are the background's local coordinates, so no scale is applied.
		descriptionNode.setPosition(CGPoint.ccp(
				padding.x,
				background.getContentSize().height - padding.y));
		descriptionNode.setAnchorPoint(CGPoint.ccp(0, 0));
		background.addChild(descriptionNode, 0);

		return itemDisplay;	
	}
	
	/**
	 * Called when taking an item from a treasure chest, 
	 * shows the item above the chest
	 */
	public void takeItem(EquippableItem item) 
	{
		this.inventoryItem = addItemDisplay(item, CGPoint.ccp(chestSprite.getPosition().x, 
				chestSprite.getPosition().y + chestSprite.contentSize().height * .2f * chestSprite.scaleY()));		
	}
	
	/**
	 * Opens the chest and hands out its reward
	 */
	public void openChest()
	{
		// Replace texture with same size sprite having chest open
		CCTexture2D openChestTexture = CCTextureCache.sharedTextureCache().addImage("Loadout/treasurechest_open.png");
		chestSprite.setTexture(openChestTexture);
		
		this.chestOpened = true;
		
		// collectReward also sets chestOpened. The hidden-chest path that never calls openChest
		// still moves taps on to the continue step.
		collectReward();
		
		// Play the opening sound
		MyAudioEngine.sharedEngine().playEffect("SoundFX/ChestOpen.wav", 3);
	}
	
	public void collectReward()
	{
		chestOpened = true;
		
		// If we have no item, default to at least some gold
		if (item == null) {
			// Without an item, at least 1 gold is given, so the else branch only runs with a
			// non-null item. Gold 0 becomes 1.
			goldAmount = MathLib.max(goldAmount, 1);
		}
		
		// The reward is a certain amount of gold?
		if (goldAmount > 0)
		{
			// When gold is positive, gold wins and any item is not given.
			addGoldDisplay();
			GameState.sharedInstance().addCoins(goldAmount);
		}
		// The reward is an item, put it in the inventory
		else
		{
			ccMacros.CCLOGINFO("TreasureTemplateLayer", "Taking item number: " + item);
			takeItem(item);
			// Only the item's id goes into the bag.
			GameState.sharedInstance().addItemToBag(item.itemId);
		}
		
		// Add a label asking the player to press continue
		this.schedule("createContinueLabel", .25f);
	}
	
	/**
	 * Game pad buttons act like a tap
	 */
	@Override
	public boolean ccKeyDown(int keyCode, KeyEvent event) {
	
		// Only A, B, X and Y act. Every other key is still consumed.
		switch (keyCode) {
	    case KeyEvent.KEYCODE_BUTTON_A: 
	    case KeyEvent.KEYCODE_BUTTON_B: 
	    case KeyEvent.KEYCODE_BUTTON_X: 
	    case KeyEvent.KEYCODE_BUTTON_Y: 
	    	onTap();
	    	break;
	    default:
	    	break;
	    }
	
		return true;
	}

	/**
	 * Called when player releases a button
	 */
	@Override
	public boolean ccKeyUp(int keyCode, KeyEvent event) {
		return true;
	}
	
	/**
	 * Taps do nothing until the matching prompt has appeared. A tap opens the chest only after the
	 * open prompt, and confirms only after the continue prompt.
	 */
	protected void onTap() 
	{
		// Chest still closed?
		if (!chestOpened)
		{
			// Actually open the chest
			if (openReady) {
				// Remove the open label
				this.removeChildByTag(102, true);
				// The open prompt is removed by its tag 102 before the gold label reuses that tag.
				openChest();
			}		
		}
		else 
		{
			// Continuation is prompted?
			if (continueReady) {
				confirmCallback(this);
			}
		}
	}
	
	/**
	 * Any touch acts like a tap
	 * @param event Android MotionEvent that triggered the touch event
	 * @return Always true
	 */
	@Override
	public boolean ccTouchesBegan(MotionEvent event) 
	{	
		if (event.getPointerCount() > 0) {
			onTap();
		}
		return true;
	}	
	
	/**
	 * Report the collected treasure to the listener
	 */
	public void confirmCallback(Object sender) {
		// Only the first call reports. The answer is always 1, and no event tag is sent.
		if (listener != null) {
			HashMap<String, Integer> value = new HashMap<String, Integer>();
			
			// Add event index
			value.put("kConfirmEventIndex", eventIndex);
			// Add menu answer
			value.put("kConfirmEventAnswer", 1);
			
			// Exit menu scene
			CCDirector.sharedDirector().popScene();
			
			// Do listener callback
			listener.onConfirm(value);
			
			// Delete my reference to listener
			listener = null;
		}
	}
	
	public void createContinueLabel(float delta) 
	{
		// Unscheduling makes this a single call 0.25 s after collectReward. Without it, a new
		// label would be added every tick.
		this.unschedule("createContinueLabel");
		
		this.continueReady = true;

		CGSize winSize = CCDirector.sharedDirector().winSize();
		
		// Prompt the player to continue at the bottom of the screen
		CCBitmapFontAtlas continueLabel = CCBitmapFontAtlas.bitmapFontAtlas("(Tap to continue)", 
				"GentiumGunnarShadow30.fnt");
		continueLabel.setScale(.5f * GameState.sharedInstance().getScale());
		continueLabel.setAnchorPoint(CGPoint.ccp(.5f, 0f));
		continueLabel.setPosition(CGPoint.ccp(winSize.width / 2f, 
				4 * GameState.sharedInstance().getScale()));
		continueLabel.setColor(ccColor3B.ccc3(200, 200, 200));
		this.addChild(continueLabel, 4, 102);		
	}
	
	public void createOpenLabel(float delta) 
	{
		// Unscheduling makes this run only once. Taps before it runs are ignored.
		this.unschedule("createOpenLabel");
		
		this.openReady = true;

		CGSize winSize = CCDirector.sharedDirector().winSize();
		
		// Prompt the player to open the chest
		CCBitmapFontAtlas openLabel = CCBitmapFontAtlas.bitmapFontAtlas("(Tap to open)", 
				"GentiumGunnarShadow30.fnt");
		openLabel.setPosition(CGPoint.ccp(winSize.width / 2f, winSize.height * .1f));
		openLabel.setColor(ccColor3B.ccc3(200, 200, 200));
		openLabel.setScale(.5f * GameState.sharedInstance().getScale());
		this.addChild(openLabel, 4, 102);
	}

}
