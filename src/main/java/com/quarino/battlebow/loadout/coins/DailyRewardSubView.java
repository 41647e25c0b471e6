/*
 * Shows the daily reward panel: five reward slots of gold or sapphires, a countdown label and a
 * Collect button, over the same background and currency shelves as the coins view. buildLayout
 * sets rewardReady from GameState's remaining time, builds the slots and the button, then
 * schedules tickSeconds every second. Collecting credits the next reward, refreshes the shelves
 * found by tags 2 and 11, and advances the reward index in GameState. It then asks the loadout
 * layer to show the daily reward subview again. tickSeconds sets rewardReady back to true once the
 * countdown reaches zero and reopens that tab on the transition.
 */
package com.quarino.battlebow.loadout.coins;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.loadout.CoinsShelf;
import com.quarino.battlebow.loadout.JewelsShelf;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import java.util.ArrayList;
import java.util.Map;

import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class DailyRewardSubView extends CCLayer implements MenuConfirmProtocol
{
	private static final String logTag = Player.class.getSimpleName();
	
	//#region Properties
	CCLabelBMFont statusLabel;
	/**
	 * Holds five CoinsItem entries in day order, filled by buildRewardItems; buttonCollectPressed
	 * indexes it with GameState's next daily reward.
	 */
	ArrayList rewardItems;
	/**
	 * True once the countdown has run out; buildView reads it to enable or disable the Collect
	 * button, and tickSeconds uses it to detect the change to ready.
	 */
	boolean rewardReady;
	//#endregion
	
	//#region Lifecycle Management	
	/** default constructor
	*/
	public DailyRewardSubView()
	{
		buildLayout();
	}
	
	static public DailyRewardSubView create()
	{
		return new DailyRewardSubView();
	}

	private void buildLayout() 
	{
		CCSprite background = CCSprite.sprite("Shop/shop_background.png");
		background.setAnchorPoint(CGPoint.ccp(0,0));
		background.setPosition(CGPoint.ccp(0,0));
    	background.setScale(1.0f * GameState.sharedInstance().getScale());
    	if (GameState.sharedInstance().isIPad())
    	{
    		background.setScale(2.4f);
    	}
    	background.setScaleY(1.0f * (float)(CCDirector.sharedDirector().winSize().height / 428.0));
		
		addChild(background,0,4);
		
		CoinsShelf coinsShelf = CoinsShelf.create();
		addChild(coinsShelf, 2, 2);

		JewelsShelf jewelsShelf = JewelsShelf.create();
		addChild(jewelsShelf, 2, 11);
			
		addTitleLabel();
		
		// Must be set before buildView, which disables the Collect button while this is false.
		this.rewardReady = false;
		if (GameState.sharedInstance().getDailyRewardRemainingTimeInSeconds() <= 0.0)
			this.rewardReady = true;
		
		buildView();
		// From here tickSeconds runs every second; buildView has already called it once, so the
		// label is filled without waiting for the first tick.
		schedule("tickSeconds", 1.0f);
	}
	/** delegate method called by label when yes/no is chosen.
     @returns void
     */
	@Override
	public void onConfirm(Map event) 
	{
		// Unboxing throws a NullPointerException if either key is missing from the event map.
		int answer 	= (Integer)event.get("kConfirmEventAnswer");
	    int index 	= (Integer)event.get("kConfirmEventIndex");
	    ccMacros.CCLOGWARNING(logTag, "The answer was:" + answer);
	    
	}
	
	public void addTitleLabel()
	{
		CGSize s = CCDirector.sharedDirector().winSize();
		CCLabelBMFont label = CCLabelBMFont.create("DAILY REWARD", "GentiumGunnarShadow30.fnt");
	    label.setScale(0.7f * GameState.sharedInstance().getScale());    
	    label.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f) );	  
	    // Top-centre anchor hangs the title directly below the loadout menu bar, at window height
	    // minus menuHeight.
	    label.setPosition(CGPoint.ccp(s.width/2, s.height - GameState.sharedInstance().loadoutLayer.menuHeight));
	    label.setColor(GunnarExtensions.WHITE);	
	    addChild(label, 3);	
	}
	
	public void buttonCollectPressed(Object sender)
	{
		// The next-reward index must be 0 to 4, the range buildRewardItems fills, or get throws
		// IndexOutOfBoundsException.
		CoinsItem item = (CoinsItem)this.rewardItems.get(GameState.sharedInstance().getNextDailyReward());
		if(item.currency == CoinsSubView.SAPPHIRE_CURRENCY)
		{
			// disregard if tapjoy is not reachable
			if(!GameState.sharedInstance().getTapjoyIsReachable())
			{
				// Returns before crediting or advancing, so the same day's reward stays
				// collectable.
				GameState.sharedInstance().showSapphireError();
				return;
			}
			
			GameState.sharedInstance().addJewels(item.amount);
		}
		else GameState.sharedInstance().addCoins(item.amount);
		
		refreshShelves();
	    // Advancing comes after crediting, so the shelves show the new totals before the tab is
	    // reopened.
	    GameState.sharedInstance().advanceDailyReward();
	    this.rewardReady = false;
		
	    openDailyRewardTab();
	}
	
	public void buildRewardItems()
	{
		this.rewardItems = new ArrayList(20);
		CoinsItem item;
		for (int i = 0; i < 5; i++)
		{
	        // Every case of the switch overwrites these defaults, since i only runs from 0 to 4.
	        item = CoinsItem.create();
			item.index = i;
			item.spriteSheetName = "Shop/CoinPacks";
			item.purchasable = false;
			item.currency = CoinsSubView.COIN_CURRENCY;
			item.title = "Gold";
			
			// Days 1, 2 and 4 (i = 0, 1, 3) give gold worth 100 times the day: 100, 200, 400. Days
			// 3 and 5 (i = 2, 4) give sapphires equal to the day number: 3 and 5.
			switch (i)
			{
				case 0:
				case 1:
				case 3:
					item.imageName = "coin_pack_small.png";
					item.currencyName = "Gold";
					item.surcharge = 0;
					item.currency = CoinsSubView.COIN_CURRENCY;
					item.amount = (i + 1) * 100;
					item.title = NSString.stringWithFormat("Day %d\n%d G", i + 1, item.amount);
					break;
				case 2:
				case 4:
					item.imageName = "sapphire_pack_small.png";
					item.currencyName = "Sapphires";
					item.surcharge = 0;
					item.currency = CoinsSubView.SAPPHIRE_CURRENCY;
					item.amount = i + 1;
					item.title = NSString.stringWithFormat("Day %d\n%d Sapph.", i + 1, item.amount);
					break;
				default:
					break;
			}
			
			this.rewardItems.add(item);
		}
	}
	
	public void openDailyRewardTab()
	{
		GameState.sharedInstance().loadoutLayer.showSubview(LoadoutLayer.menuButtonTags.kTagSubviewDailyReward.ordinal());
	}
	
	public void buildView()
	{
		// The reward list is rebuilt from scratch on every buildView call.
		buildRewardItems();
				
		GameState state = GameState.sharedInstance();
		CGSize winSize = CCDirector.sharedDirector().winSize();		
		CGPoint startPos = CGPoint.ccp(28,4);
		// Only the x components are multiplied by the game scale, and the layout below reads only
		// x from both points.
		startPos.x *= GameState.sharedInstance().getScale(); 
		CGPoint deltaPos = CGPoint.ccp(7,7);
		deltaPos.x *= state.getScale();
		
		statusLabel = CCLabelBMFont.create("Reward Ready", "GentiumGunnar30.fnt");
		
		statusLabel.setScale(0.6f * GameState.sharedInstance().getScale());
		statusLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
		// The status line's top sits at 75% of the height left below the menu bar.
		statusLabel.setPosition(CGPoint.ccp(winSize.width/2, 0.75f * (winSize.height - GameState.sharedInstance().loadoutLayer.menuHeight)));

		addChild(statusLabel, 4);
		
		// The first slot's x is one fifth of the width left after a startPos.x margin on each
		// side; at width 480 and scale 1 that is (480 - 56) / 5 = 84.8. Its y is half the window
		// height lowered by the menu height.
		CGPoint currentOffset = CGPoint.ccp((winSize.width - 2 * startPos.x) / 5, winSize.height/2 - state.loadoutLayer.menuHeight); 

		int i = 0;
		for (CoinsItem item : (ArrayList<CoinsItem>)rewardItems)
		{
			String pngFileName = NSString.stringWithFormat("%s.png", item.spriteSheetName);
			
			// The plist is loaded only on the first item; every item uses the sprite sheet name
			// "Shop/CoinPacks", so later items find their frames already cached.
			if(i == 0)
			{
				String spriteSheetName = NSString.stringWithFormat("%s.plist", item.spriteSheetName);
				CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(spriteSheetName);
			}
			
			CCSprite itemSpace = CCSprite.sprite("Shop/ShelfItemSpace.png");
			itemSpace.setScale(0.5f * GameState.sharedInstance().getScale());
			// Each slot's centre sits one scaled slot height above the row's baseline y.
			itemSpace.setPosition(CGPoint.ccp(currentOffset.x, currentOffset.y + itemSpace.contentSize().height * itemSpace.scaleY()));
			itemSpace.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
			addChild(itemSpace, 4);
			
			CCSpriteSheet itemSpriteSheet = CCSpriteSheet.spriteSheet(pngFileName);
			itemSpace.addChild(itemSpriteSheet,0);
			
			// The image name is looked up as a frame from the plist loaded on the first pass.
			CCSprite itemSprite = CCSprite.sprite(NSString.stringWithFormat("%s", item.imageName), true);
			itemSprite.setPosition(CGPoint.ccp(itemSpace.contentSize().width/2, itemSpace.contentSize().height/2));
			itemSprite.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
			itemSprite.setScale(0.5f);
			
			itemSpriteSheet.addChild(itemSprite, 0);
			
			// Only the slot for the next reward keeps its normal colour; all others are dimmed.
			if(GameState.sharedInstance().getNextDailyReward() != i) itemSprite.setColor(GunnarExtensions.DARK_GRAY);
			
			CCLabelBMFont countLabel = CCLabelBMFont.create(item.title, "GentiumGunnar20.fnt");
			
			countLabel.setScale(0.5f * GameState.sharedInstance().getScale());
			// The label's top is half a scaled slot height above the baseline, which is the slot's
			// lower edge, so the text hangs just below its slot.
			countLabel.setPosition(CGPoint.ccp(currentOffset.x,currentOffset.y + 0.5f * itemSpace.contentSize().height * itemSpace.scaleY()));
			countLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
			countLabel.setColor(GunnarExtensions.WHITE);

			addChild(countLabel, 4);
			
			// Steps right by one scaled slot width plus deltaPos.x; at scale 1 each slot is its
			// width plus 7 from the previous one.
			currentOffset = CGPoint.ccp(currentOffset.x + deltaPos.x + itemSpace.contentSize().width * itemSpace.scaleX(), currentOffset.y);
			
			i++;
		}
		
		MenuItemWithLabel collectButton = MenuItemWithLabel.itemWithLabel(CCLabelBMFont.create(NSString.stringWithFormat("Collect"), "GentiumGunnar19.fnt"), "Shop/short_button.png", this, "buttonCollectPressed");
		// The tag records the next reward index, but buttonCollectPressed reads the index from
		// GameState again rather than from the tag.
		collectButton.setTag(state.getNextDailyReward());
		collectButton.setScaleX(1.0f * GameState.sharedInstance().getScale());
		collectButton.setScaleY(1.0f * GameState.sharedInstance().getScale());
		collectButton.label.setAnchorPoint(CGPoint.ccp(0.5f, 0.3f));
		collectButton.setAnchorPoint(CGPoint.ccp(0.5f, 1));
		collectButton.setPosition(CGPoint.ccp( winSize.width/2, winSize.height/4) );	
		collectButton.label.setColor(GunnarExtensions.WHITE);
		CCMenu menu = CCMenu.menu(collectButton);
		menu.setPosition(CGPoint.ccp(0,0));
		addChild(menu, 10);	
		
		if(!this.rewardReady)
		{
			// While no reward is ready the button ignores taps and is drawn at opacity 70 out of
			// 255.
			collectButton.setIsEnabled(false);
			collectButton.setOpacity(70);
		}	
		// Fills the status label at once instead of waiting for the first scheduled tick.
		this.tickSeconds(0.0f);
	}
	
	public void refreshShelves()
	{
		// Tags 2 and 11 are the shelves added in buildLayout; the null checks skip a shelf that is
		// not a child.
		CoinsShelf shelf = (CoinsShelf)getChildByTag(2);
		if(shelf != null) shelf.updateCoinCount(true);
		JewelsShelf jshelf = (JewelsShelf)getChildByTag(11);
		if(jshelf != null) jshelf.updateJewelCount(true);
	}
	
	@Override
	public void onEnter() 
 	{
 		super.onEnter();
 		// Paired with onExit, which hides the ad when this view leaves the stage.
 		GameState.sharedInstance().setAdVisibility(0);
 	}
 
 	@Override
 	public void onExit() 
 	{
 		super.onExit();
 		GameState.sharedInstance().hideAd();
 	}
	
	public void tickSeconds(float dt)
	{
		String timeRemaining 	   = GameState.sharedInstance().getDailyRewardRemainingTime();
		double timeRemainingDouble = GameState.sharedInstance().getDailyRewardRemainingTimeInSeconds();
		
		if(timeRemainingDouble <= 0.0)
		{
			// Reopens the tab only on the change from not ready to ready, so it runs once per
			// countdown instead of every second.
			if(!this.rewardReady) this.openDailyRewardTab();
			this.rewardReady = true;
		}
		else if(timeRemainingDouble > 0.0)
		{
			this.statusLabel.setString(NSString.stringWithFormat("Next Reward in: %s", timeRemaining));
		}
		else this.statusLabel.setString("Reward Ready!");		
	}
	
	//#endregion 
}
