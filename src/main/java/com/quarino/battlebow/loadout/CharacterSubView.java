/*
 * Builds and runs the character screen of the loadout: a 2x2 grid of hero portraits, a column of
 * three ammo slots, a stat table that swaps places with an ammo description, 1P/2P/Promote
 * buttons, and a blessing rune with a countdown. setupLayer builds everything once in a fixed
 * order, because later parts are positioned relative to the portraits and ammo plates. Touches,
 * button callbacks and confirm-dialog answers change selectedHero or selectedAmmo or write to the
 * shared GameState, and the refresh methods then redraw from GameState. While on stage, the layer
 * listens to GameState property changes and redraws when jewels are spent.
 */
package com.quarino.battlebow.loadout;

import android.view.MotionEvent;

import com.quarino.battlebow.GameLayer;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.HeroStat;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.ads.TapjoyWrapper;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.items.ItemData;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Map;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.interval.CCTintTo;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Serves as the delegate for each confirm and info scene it pushes, whose answers arrive in
 * onConfirm. It is also registered as a GameState property listener between onEnter and onExit.
 */
public class CharacterSubView extends CCLayer implements MenuConfirmProtocol, PropertyChangeListener
{
	private static final String TAG = CharacterSubView.class.getSimpleName();
	/**
	 * Portrait sprites in hero order. The list index is the hero id minus one, and each sprite's
	 * tag is the hero id.
	 */
	ArrayList portraits;
	MenuItemWithLabel player1Button;
	MenuItemWithLabel player2Button;
	MenuItemWithLabel promoteButton;
	/**
	 * The two coin sprites labelled 1P and 2P. The list index is the player slot whose selected
	 * hero the coin marks.
	 */
	ArrayList playerCoins;

	/**
	 * Four corner sprites grouped in one node, so the whole bracket moves by setting the node's
	 * position to a portrait's top-left corner.
	 */
	CCNode selectionBrackets;
	/**
	 * Highlight over the chosen ammo icon. It is hidden whenever a portrait is pressed.
	 */
	CCNode selectionFrame;

	/**
	 * The stat table and the ammo description occupy the same area below the portraits, and the
	 * press handlers keep exactly one of the two visible.
	 */
	CCNode statsNode;
	CCNode ammoInfoNode;
	
	/**
	 * Hero id of the hero on display, 1 to 4. It starts as player 1's hero.
	 */
	int selectedHero;
	/**
	 * Ammo slot 0 to 2, taken from the tag of the pressed plate.
	 */
	int selectedAmmo;

	/**
	 * Holds only the value labels of the stat table, in charStatsLabelValues order; the caption
	 * labels are not kept.
	 */
	ArrayList statLabels;
	/**
	 * Index 0 is the ammo name label and index 1 is the description label.
	 */
	ArrayList ammoLabels;
	/**
	 * Icons, plates and lock icons are parallel lists, each indexed by ammo slot.
	 */
	ArrayList ammoSprites;
	ArrayList ammoPlates;
	ArrayList ammoLockIcons;
	/**
	 * One lock sprite per portrait, in the same order as portraits.
	 */
	ArrayList portraitLocks;

	CCLabelBMFont blessingTimerLabel;
	CCSprite blessingRune;

	public CharacterSubView ()
	{
		// The whole view is built during construction, so GameState, including
		// loadoutLayer.menuHeight, must already be set up.
		this.setupLayer();
	}

	private CCLabelBMFont createLabel(String s, CGPoint point, float anchor, CCNode target) {
		return createLabel(s, point, anchor, target, false, 0.0f);
	}
	
	/**
	 * With isStat, the text gets a sign prefix and a percent sign, and its color follows the sign.
	 * For example, s "12" with value 12 becomes "+12%" in dark green, and s "-5" with value -5
	 * becomes "-5%" in dark red. The value only decides prefix and color; the digits come from s.
	 * The anchor's y is 1, so point is the label's top edge, while anchor selects left (0), centre
	 * (0.5) or right (1) alignment.
	 */
	private CCLabelBMFont createLabel(String s, CGPoint point, float anchor, CCNode target, boolean isStat, float value) 
	{
		String string = s;
		if (isStat)
		{
			String prefix = (value < 0) ? "" : "+";
			string = NSString.stringWithFormat("%s%s%%", prefix, s);
		}
		
		CCLabelBMFont label = CCLabelBMFont.create(string, "GentiumGunnar19.fnt");
		target.addChild(label);
		label.setScale(0.65f * GameState.sharedInstance().getScale());
		label.setPosition(point);
		label.setColor(GunnarExtensions.WHITE);
		label.setAnchorPoint(CGPoint.ccp(anchor, 1.0f));

		if (isStat)
		{
			if (value < 0)
			{
				label.setColor(GunnarExtensions.DARK_RED);
			}
			else
			{
				label.setColor(GunnarExtensions.DARK_GREEN);
			}
		}
		
		return label;
	}

	// Static methods
	public static CharacterSubView newInstance()
	{
		return new CharacterSubView();
	}

	/**
	 * Only a multiplier above 1.0 turns the label green: 1.15 goes green and 1.0 stays white.
	 * Every other value resets the label to white, which matters because the same labels are
	 * reused for each hero.
	 */
	private void highlightLabel(CCLabelBMFont label, float multiplier)
	{
		if (multiplier > 1.0f)
		{
			label.setColor(GunnarExtensions.GREEN);
		}
		else 
		{
			label.setColor(GunnarExtensions.WHITE);
		}
	}
	
	/**
	 * Build order matters. selectedHero must be set before portraits, buttons and ammo slots read
	 * it. Stats, ammo slots and ammo info are placed relative to portraits.get(3).
	 * initBlessingRune reads the last ammo plate, and tickSeconds needs the rune and its label to
	 * exist.
	 */
	private void setupLayer()
	{
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CCSprite bgSprite = CCSprite.sprite("Shop/stone_background.png");
		bgSprite.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		bgSprite.setPosition(CGPoint.ccp(0.0f, 0.0f));
		bgSprite.setScale(1.0f * GameState.sharedInstance().getScale());
		if (GameState.sharedInstance().isIPad())
		{
			// The fixed iPad scale replaces the computed scale on both axes, and the y scale is
			// then overridden below.
			bgSprite.setScale(2.4f);
		}
		// Stretches the background vertically by winSize.height / 460, so a window 920 units high
		// gives a y scale of 2.0.
		bgSprite.setScaleY((float)(winSize.height / 460.0) * 1.0f);
		// Tags 7, 2 and 11 identify the background and the two shelves; refreshJewelsShelf finds
		// the jewels shelf by tag 11.
		this.addChild(bgSprite, 0, 7);
		
		selectedHero = GameState.sharedInstance().getPlayer1Hero();
		
		CoinsShelf coinShelf = CoinsShelf.create();
		this.addChild(coinShelf, 3, 2);

		JewelsShelf jewelsShelf = JewelsShelf.create();
		this.addChild(jewelsShelf, 3, 11);
		
		this.setupPortraits();

		this.setupButtons();
		this.setupPlayerCoins();
		this.setupStatLabels();
		this.setupAmmoSlots();
		this.setupAmmoInfo();
		
		this.initBlessingRune();
		// Runs once immediately so the rune and timer start in the correct state, instead of
		// waiting a second for the first scheduled tick.
		this.tickSeconds(0.0f);
		this.schedule("tickSeconds", 1.0f);
		
		this.setIsTouchEnabled(true);
	}
	
	/**
	 * Uses the projectile type for the displayed hero and ammo slot, looks it up in
	 * GameLayer.projectileTypes, and returns a fixed description. The lightning ball, and any type
	 * not listed, give an empty string.
	 */
	private String getAbilityDescription()
	{
		String string = "";
		int type = GameState.projectileTypeFor(this.selectedHero, this.selectedAmmo);
		
		switch (GameLayer.projectileTypes[type])
		{
		case kTagProjectileTypeArrow:
		{
			string = "This armor-piercing arrow can reach\nextremely high speeds.";
			break;
		}
		case kTagProjectileTypeBurningArrow:
		{
			string = "The burning arrow will turn its target\ninto a ball of fire.\n3 Arrows per shot.";
			break;
		}
		case kTagProjectileTypeSpreadArrow:
		{
			string = "The light weight makes it possible to\nshoot many at once. Perfect\nagainst fast moving targets.";
			break;
		}
		case kTagProjectileTypeCannonball:
		{
			string = "Weighing over 200kg, these granite balls will\ncrush anything in its way.";
			break;
		}
		case kTagProjectileTypeGrenade:
		{
			string = "The grenade may look like a big chestnut,\nbut the explosion it deals on impact\nis awe-inspiring.";
			break;
		}
		case kTagProjectileTypeBuckshot:
		{
			string = "The very small projectiles of this buckshot\nfly impressingly fast and have a lot of\nstopping power.";
			break;
		}
		case kTagProjectileTypeBolt:
		{
			string = "Exceptionally well crafted crossbow bolts,\nallowing a fast rate of fire.";
			break;
		}
		case kTagProjectileTypeStickyBolt:
		{
			string = "The sticky bolt carries an explosive which\ngoes off a short time after hitting\nits target.";
			break;
		}
		case kTagProjectileTypeHeavyBolt:
		{
			string = "This massive steel bolt travels faster than its\nsmaller brother. However, due to the increased\nweight, the rate of fire is not quite as high.";
			break;
		}
		case kTagProjectileTypeLightning:
		{
			string = "When a target is hit, the lightning will spread\nto nearby targets.";
			break;
		}
		case kTagProjectileTypeFireball:
		{
			string = "A ball of magical fire, hotter than any\nconventional fire.";
			break;
		}
		case kTagProjectileTypePsychoBolt:
		{
			string = "These bolts will follow enemies' movements.\nThey can leech life to the one who\nshoots them.";
			break;
		}			
		case kTagProjectileTypeLightningBall:
		{
			string = "";
			break;
		}
		}

		return string;
	}

	public void selectHero(int playerSlot)
	{
		// playerSlot is 0 for 1P and 1 for 2P (taken from the button tag), not a hero
		// id. The slot receives the currently selected hero.
		GameState.sharedInstance().getPlayerSelectedHeroes().set(playerSlot, this.selectedHero);
		// Coins are repositioned after the slot is written, because positionPlayerCoins reads the
		// slot list to find each coin's portrait.
		this.positionPlayerCoins();
		
		// Stores this hero as the shop's character filter, with the item type filter set to 5.
		GameState.sharedInstance().setShopFilterItemType(5);
		GameState.sharedInstance().setShopFilterCharacterType(this.selectedHero);
		
		// Lets the loadout layer update its own buttons after the selection has changed.
		GameState.sharedInstance().loadoutLayer.updateButtonStates();
	}
	
	/**
	 * confirmIndex is the index this view passed when it created the scene: 0 unlock, 1 get
	 * sapphires, 2 promote or reset, 3 offer popup. confirmAnswer follows the order of the button
	 * list given to addButtons, so in every scene built here, 0 is the first entry (NO, CANCEL or
	 * Cancel).
	 */
	@Override
	public void onConfirm(Map data)
	{
		int confirmAnswer = ((Integer)data.get("kConfirmEventAnswer")).intValue();
		int confirmIndex =  ((Integer)data.get("kConfirmEventIndex")).intValue();
		
		if (confirmIndex == 0) // Unlock
		{
			if (confirmAnswer == 1)
			{				
				// The unlock price is heroUpgradeCap for the hero, the same number shown in the
				// unlock prompt and on the locked portrait.
				int price = GameState.heroUpgradeCap(this.selectedHero);

				GameState.sharedInstance().beginPurchase(price, 4, this.selectedHero);
			}
		}
		else if (confirmIndex == 1) // FREE/BUY
		{
			if (confirmAnswer == 1) // FREE
			{
				// FREE opens the offer wall and logs an analytics event. BUY switches the loadout
				// to the coins subview instead.
				TapjoyWrapper.showOffers();
				FlurryWrapper.logEvent("CharacterSubView - FREE pressed, Tapjoy Offerwall shown");
			}
			else if (confirmAnswer == 2) // BUY
			{
				GameState.sharedInstance().loadoutLayer.showSubview(LoadoutLayer.menuButtonTags.kTagMenuButtonCoins.ordinal());
				FlurryWrapper.logEvent("CharacterSubView - BUY pressed"); 
			}
		}	
		else if (confirmIndex == 2) // Promote
		{
			if (confirmAnswer == 1)
			{
				HeroStat stat = GameState.sharedInstance().heroStatForHero(this.selectedHero);
				boolean promote = false;
				// Re-checks the promote condition when the answer arrives: rank below 7 and hero
				// level at least 40. With rank 3 and level 40, the rank becomes 4. Otherwise the
				// hero is only reset.
				if (GameState.sharedInstance().getRank() < 7 && stat.lvl >= 40)
				{
					GameState.sharedInstance().setRank(GameState.sharedInstance().getRank() + 1);
					GameState.sharedInstance().setRank(MathLib.min(GameState.sharedInstance().getRank(), 7));
					promote = true;
				}
				
				// Runs for both Promote and Reset. The state is saved before the portraits, ammo,
				// stats and buttons redraw from it.
				GameState.sharedInstance().replaceHero(this.selectedHero);
				GameState.sharedInstance().storeGameState();
				
				this.refreshPortraitLocks();
				this.refreshAmmoSprites();
				this.refreshStatLabels();
				this.refreshButtons();
				
				// The congratulation scene uses index -1, which matches no branch in this method,
				// so its OK triggers nothing further here.
				if (promote)
				{
					ArrayList items = new ArrayList();
					items.add("OK");
					BakedScreenScene scene = InfoLayer.createInfoScene(NSString.stringWithFormat("Congratulations!\n\nYou have been promoted to Rank:\n%s (%d)",
							GameState.sharedInstance().getRankTitle() , GameState.sharedInstance().getRank()), GameState.sharedInstance().loadoutLayer, -1, this);
					((ConfirmLayer)scene.layer).addButtons(items);
					CCDirector.sharedDirector().pushScene(scene);
				}
			}
		}
		else if (confirmIndex == 3) // TapjoyPopup
		{
			if (confirmAnswer == 1) // Tap here pressed
			{
				FlurryWrapper.logEvent("CharacterSubView - Tapjoy Popup, User Pressed true");
				
				// Tap here sets the popup rating to 6. Cancel lowers it by one, never below 0.
				// onEnter shows the popup only while the rating is above 0, so starting from 6,
				// six cancels in a row stop it appearing.
				GameState.sharedInstance().setTapjoyPopupUserRating(6);
				GameState.sharedInstance().showTapjoyPopup();
			}
			else // Cancel or any other value
			{
				FlurryWrapper.logEvent("CharacterSubView - Tapjoy Popup, User Pressed false");
				GameState.sharedInstance().setTapjoyPopupUserRating(GameState.sharedInstance().getTapjoyPopupUserRating() - 1);
				GameState.sharedInstance().setTapjoyPopupUserRating(MathLib.max(0, GameState.sharedInstance().getTapjoyPopupUserRating()));
			} 
		}
	}
	
	/**
	 * The sprite's tag is the hero id set in setupPortraits. A locked hero can still be displayed
	 * here, and refreshActivateButton then turns 1P into Unlock. The player slots are not changed
	 * until 1P or 2P is pressed.
	 */
	public void onPortraitPressed(CCSprite sprite)
	{
		ccMacros.CCLOGWARNING(TAG, "Pressed character " + sprite.getTag());

		MyAudioEngine.sharedEngine().playEffect("SoundFX/ButtonMediumPressed.wav", 0, 0.8f);
		this.selectionBrackets.setPosition(sprite.getPosition());
		
		this.selectedHero = sprite.getTag();
		
		this.refreshStatLabels();
		this.refreshAmmoSprites();
		this.refreshButtons();
		// Picking a hero always switches back to the stat table and drops any ammo highlight.
		this.statsNode.setVisible(true);
		this.ammoInfoNode.setVisible(false);
		this.selectionFrame.setVisible(false);
	}
		
	/**
	 * Used on locked portraits: adds a price label (tag 14) and a gem (tag 15) in the top-right
	 * corner. refreshPortraitLocks hides them by those tags once the hero is unlocked. heroId is
	 * the hero id passed to heroUpgradeCap.
	 */
	public void decorateLockedPortrait(CCSprite portrait, int heroId)
	{
		CGPoint cornerInset = CGPoint.ccp(6, 6);

		// The "00" text is a placeholder; the real price is set at the end of the method.
		CCLabelBMFont label = CCLabelBMFont.create("00", "GentiumGunnar30.fnt");
		CCSprite gem =  CCSprite.sprite("Shop/sapphire.png");
		portrait.addChild(label, 6, 14);
		portrait.addChild(gem, 6, 15);
		
		float scale = 0.8f;
		gem.setScale(scale);
		// The y inset also uses cornerInset.x; both components are 6, so the gem sits 6 units in
		// from the top and right edges.
		gem.setPosition(CGPoint.ccp(portrait.contentSize().width - cornerInset.x,
				portrait.contentSize().height - cornerInset.x));
		gem.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
		
		// Places the price label's right edge 6 units left of the gem's left edge. With a gem 40
		// wide at scale 0.8, the gem spans 32, so on a portrait W wide the gem's right edge is at
		// W - 6 and the label's right edge at W - 44. Both positions are in the portrait's local
		// space, so the portrait's own scale applies on top.
		label.setPosition(CGPoint.ccp(gem.getPosition().x - cornerInset.x - (gem.contentSize().width * gem.getScaleX()), gem.getPosition().y));
		label.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
		label.setScale(scale);
		label.setString(NSString.stringWithFormat("%d", GameState.heroUpgradeCap(heroId)));
	}

	/**
	 * Needs setupAmmoSlots to have run, since the rune hangs 40 scaled units below the last ammo
	 * plate. The rune image depends on whether the blessing bonus amount is exactly 1.0. The rune
	 * starts hidden and the label empty; tickSeconds controls both after that.
	 */
	public void initBlessingRune()
	{
		CCSprite lastSlot = (CCSprite)this.ammoPlates.get(this.ammoPlates.size() - 1);
		
		this.blessingRune = CCSprite.sprite("CharacterSubview/" + (GameState.sharedInstance().getBlessingBonusAmount() == 1.0 ? "rune_arcane.png" : "rune_wisdom.png"));
		this.blessingRune.setScale(0.5f * GameState.sharedInstance().getScale());
		this.blessingRune.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		this.blessingRune.setPosition(CGPoint.ccp(lastSlot.getPosition().x, lastSlot.getPosition().y - (40.0f * GameState.sharedInstance().getScale())));
		this.blessingRune.setVisible(false);
		
		
		this.addChild(this.blessingRune, 5);
		

		this.blessingTimerLabel = CCLabelBMFont.create("", "GentiumGunnar30.fnt");
		float labelScale = 0.4f;
		this.blessingTimerLabel.setScale(labelScale * GameState.sharedInstance().getScale());
		// The timer label starts at the rune's scaled right edge and is vertically centred on the
		// rune, using anchor (0, 0.5).
		this.blessingTimerLabel.setPosition(CGPoint.ccp(this.blessingRune.getPosition().x +
				(this.blessingRune.contentSize().width * this.blessingRune.getScaleX()),
				this.blessingRune .getPosition().y + (0.5f * (this.blessingRune .contentSize().height * this.blessingRune .getScaleY()))));
		this.blessingTimerLabel .setAnchorPoint(CGPoint.ccp(0.0f, 0.5f));
        this.blessingTimerLabel.setColor(GunnarExtensions.WHITE);
        
		this.addChild(this.blessingTimerLabel, 6);
	}
	
	/**
	 * The plate's tag is its slot, 0 to 2, given in setupAmmoSlots, so it indexes ammoSprites
	 * directly. Locked slots can be pressed too and show their description.
	 */
	public void onAmmoPressed(CCSprite sprite)
	{
		MyAudioEngine.sharedEngine().playEffect("SoundFX/ButtonMediumPressed.wav", 0);
		this.selectedAmmo = sprite.getTag();
		CCSprite ammoIcon = (CCSprite)this.ammoSprites.get(this.selectedAmmo);
		// The frame moves onto the icon, whose centre-anchored position is the middle of its
		// plate.
		this.selectionFrame.setPosition(ammoIcon.getPosition());
		this.selectionFrame.setVisible(true);
		
		this.refreshAmmoLabels();
		this.statsNode.setVisible(false);
		this.ammoInfoNode.setVisible(true);
	}
	
	/**
	 * Stacks three ammo plates down the left edge, childSpacing.x in from the left. The first
	 * plate's bottom sits at the top edge of the fourth portrait. An icon and a lock are centred
	 * on each plate.
	 */
	public void setupAmmoSlots()
	{
		this.ammoSprites = new ArrayList(3);
		this.ammoLockIcons = new ArrayList(3);
		this.ammoPlates = new ArrayList(3);

		CGPoint childSpacing = CGPoint.ccp(8, 3); // x: left margin, y: vertical gap between ammo items
		CGPoint ammoSpacing = CGPoint.ccp(3,1);
		
		// Spacings are given in base units and multiplied by the global scale.
		childSpacing = CGPoint.ccpMult(childSpacing, GameState.sharedInstance().getScale());
		ammoSpacing = CGPoint.ccpMult(ammoSpacing, GameState.sharedInstance().getScale());
		
		CCSprite portrait = (CCSprite)this.portraits.get(3);
		
		CGPoint ammoPosition = CGPoint.ccp(childSpacing.x, portrait.getPosition().y);
		
		for (int i = 0; i < 3; i++)
		{
			CCSprite ammo_plate = CCSprite.sprite("Shop/ammo_plate.png");
			ammoPlates.add(ammo_plate);
			ammo_plate.setScale(0.5f * GameState.sharedInstance().getScale());
			ammo_plate.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
			ammo_plate.setPosition(CGPoint.ccp(ammoPosition.x, ammoPosition.y));

			
			// The plate's tag is its slot index, which onAmmoPressed reads back.
			this.addChild(ammo_plate, 10, i);

			
			// Type icons
			CCSprite icon = CCSprite.sprite(
					NSString.stringWithFormat("%s.png",
							GameState.projectileIconPath(GameState.projectileTypeFor(this.selectedHero, i))));
			ammoSprites.add(icon);
			icon.setScale(0.6f * GameState.sharedInstance().getScale());
			icon.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));

			icon.setRotation(90.0f);
			
			icon.setPosition(CGPoint.ccp(ammoPosition.x + ((ammo_plate.contentSize().width * ammo_plate.getScaleX()) * 0.5f),
					ammoPosition.y + ((ammo_plate.contentSize().height * ammo_plate.scaleY()) * 0.5f)));

			this.addChild(icon, 11);
			
			
			
			// Ammo lock icons
			CCSprite ammoLockIcon = CCSprite.sprite("CharacterSubview/lock_icon.png");
			ammoLockIcon.setScale(0.4f * GameState.sharedInstance().getScale());
			ammoLockIcon.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
			ammoLockIcon.setPosition(CGPoint.ccp(ammoPosition.x + ((ammo_plate.contentSize().width * ammo_plate.getScaleX()) * 0.5f) - 
					((ammoLockIcon.contentSize().width * ammoLockIcon.scaleX()) * 0.5f),
					ammoPosition.y + ((ammo_plate.contentSize().height * ammo_plate.getScaleY()) * 0.5f) -
					((ammoLockIcon.contentSize().height * ammoLockIcon.getScaleY()) * 0.5f)));

			this.addChild(ammoLockIcon, 12);
			this.ammoLockIcons.add(ammoLockIcon);

			// Each plate is bottom-anchored, so the next one goes down by one scaled plate height
			// plus childSpacing.y. A plate 100 high at scale 0.5 with a gap of 3 moves the next y
			// down by 53.
			ammoPosition = CGPoint.ccp(ammoPosition.x, ammoPosition.y - (ammo_plate.contentSize().height * ammo_plate.getScaleY()) - childSpacing.y); 
		}
		
		this.selectionFrame = CCSprite.sprite("Loadout/item_markframe.png");
		this.selectionFrame.setScale(0.58f * GameState.sharedInstance().getScale());
		this.selectionFrame.setVisible(false);
		
		this.addChild(this.selectionFrame, 9);
		
		// Sets the lock visibility for the current hero, which the loop above does not decide.
		this.refreshAmmoSprites();
	}
	
	// Events
	@Override
	public boolean ccTouchesBegan(MotionEvent event) 
	{
		// Returns true for every touch start; all handling happens when the touch ends.
		return true;
	}
	   
	/**
	 * Converts the touch to GL coordinates (origin at bottom-left) and ignores the top band of
	 * height menuHeight, which belongs to the loadout menu. Portraits are tested before ammo
	 * plates, against their world bounding boxes and only if visible, and the first hit handles
	 * the touch. The method returns true in every case.
	 */
	@Override
	public boolean ccTouchesEnded(MotionEvent event)
	{		
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CGPoint touchLocation = CGPoint.ccp(event.getX(), event.getY());
		touchLocation = CCDirector.sharedDirector().convertToGL(touchLocation);
		if (touchLocation.y < winSize.height - GameState.sharedInstance().loadoutLayer.menuHeight) 
		{
			for (CCSprite portrait : (ArrayList<CCSprite>) this.portraits)
			{
				if (CGRect.containsPoint(GunnarExtensions.getWorldBoundingBox(portrait), touchLocation) && portrait.getVisible() == true)
				{
					this.onPortraitPressed(portrait);
					return true;
				}
			}
			
			for (CCSprite ammoPlate : (ArrayList<CCSprite>)this.ammoPlates)
			{
				if (CGRect.containsPoint(GunnarExtensions.getWorldBoundingBox(ammoPlate), touchLocation) && ammoPlate.getVisible() == true)
				{
					this.onAmmoPressed(ammoPlate);
					return true;
				}				
			}
		}
		return true;
	}
	
	/**
	 * Lays out heroes 1 to 4 in a 2x2 grid just below the menu: hero 1 top-left, 2 top-right, 3
	 * bottom-left, 4 bottom-right. The left column ends at the window's horizontal centre.
	 */
	public void setupPortraits()
	{
		this.portraits = new ArrayList(4);
		this.portraitLocks = new ArrayList(4);
		
		CGSize winSize = CCDirector.sharedDirector().winSize();
		
		CGPoint portraitPosition = CGPoint.zero();
		CGPoint topLeftLocation = CGPoint.zero();
		CGPoint portraitSpacing = CGPoint.ccp(5,5);
		CGSize topLeftSize = CGSize.zero();
		
		portraitSpacing = CGPoint.ccpMult(portraitSpacing, GameState.sharedInstance().getScale());
		
		// Hero ids start at 1, so hero i is stored at list index i - 1.
		for (int i = 1; i < 5; i++)
		{
			CCSprite portrait = CCSprite.sprite("CharacterSubview/" + NSString.stringWithFormat("%s%s", "portrait_", GameState.heroTypeName(i)) + ".png");
			portrait.setScale(0.5f * GameState.sharedInstance().getScale());
			portrait.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
			
			if (i == 1) 
			{
				// Only the first portrait fixes the grid origin and the size used for the bracket
				// corners.
				topLeftLocation = CGPoint.ccp(winSize.width * 0.5f - (portrait.contentSize().width * portrait.getScaleX()), 
						winSize.height - 5.0f - GameState.sharedInstance().loadoutLayer.menuHeight);
				portraitPosition = topLeftLocation;
				topLeftSize = portrait.contentSize();
				topLeftSize.width *= portrait.getScaleX();
				topLeftSize.height *= portrait.getScaleY();
			}
			
			portrait.setPosition(portraitPosition);
			portrait.setTag(i);
			this.addChild(portrait, 3, i);
			portraits.add(portrait);


			// Add small lock ON TOP of portrait
			CCSprite portrait_lock = CCSprite.sprite("CharacterSubview/lock_icon.png");
			portrait_lock.setScale(0.5f * GameState.sharedInstance().getScale());
			portrait_lock.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
			// Centres the lock horizontally on the portrait, with its top 65% of the portrait
			// height down from the portrait's top.
			portrait_lock.setPosition(CGPoint.ccp(portraitPosition.x + (portrait.contentSize().width * portrait.getScaleX() * 0.5f) - 
					(portrait_lock.contentSize().width * portrait_lock.getScaleX() * 0.5f),
					portraitPosition.y - (portrait.contentSize().height * portrait.getScaleY() * 0.65f)));

			this.addChild(portrait_lock, 4);
			this.portraitLocks.add(portrait_lock);

			
			// Decoration for locked character
			if ((ItemData.heroFlag(i) & GameState.sharedInstance().getUnlockedHeroes()) == 0)
			{
				this.decorateLockedPortrait(portrait, i);
			}
			
			// Two portraits per row: start a new row after the second one
			if (i % 2 == 0 && i < 4)
			{
				// After i = 2 the next portrait starts the second row back at the left x. For i =
				// 1 and 3 the next portrait goes one scaled width plus spacing to the right; i = 4
				// ends the loop.
				portraitPosition = CGPoint.ccp(topLeftLocation.x, portraitPosition.y - (portraitSpacing.y) - (portrait.contentSize().height * portrait.getScaleY())); 
			}
			else
			{
				portraitPosition = CGPoint.ccp(portraitPosition.x + portraitSpacing.x + (portrait.contentSize().width * portrait.getScaleX()), portraitPosition.y);
			}
		}

		// Corners are placed relative to the node's origin, which becomes a portrait's top-left
		// corner. They use the first portrait's scaled size, so the bracket frames any portrait of
		// that size.
		this.selectionBrackets = CCNode.node(); // Holds the 4 corners
		for (int i = 0; i < 4; i++)
		{
			CCSprite corner = CCSprite.sprite("CharacterSubview/selection_bracket.png");
			corner.setScale(0.5f * GameState.sharedInstance().getScale());
			
			switch (i) 
			{
			case 0: // top-left
			{
				corner.setAnchorPoint(CGPoint.ccp(0.2f, 0.8f));
				corner.setPosition(CGPoint.ccp(0.0f, 0.0f));
				break;
			}
			case 1: // top-right			
			{
				corner.setAnchorPoint(CGPoint.ccp(0.8f, 0.8f));
				corner.setPosition(CGPoint.ccp(topLeftSize.width, 0.0f));
				corner.setFlipX(true);
				break;
			}
			case 2: // bot-left
			{
				corner.setAnchorPoint(CGPoint.ccp(0.2f, 0.2f));
				corner.setPosition(CGPoint.ccp(0.0f, -topLeftSize.height));
				corner.setFlipY(true);
				break;
			}
			case 3:	// bot-right
			{
				corner.setAnchorPoint(CGPoint.ccp(0.8f, 0.2f));
				corner.setPosition(CGPoint.ccp(topLeftSize.width, -topLeftSize.height));
				corner.setFlipX(true);
				corner.setFlipY(true);
				break;
			}
			}
			
			this.selectionBrackets.addChild(corner);
		}

		// selectedHero must already hold a hero id from 1 to 4 here; setupLayer sets it before
		// calling this method.
		CCSprite initialSelection = (CCSprite)this.portraits.get(this.selectedHero - 1);
		this.selectionBrackets.setPosition(initialSelection.getPosition());
		
		this.addChild(this.selectionBrackets, 4);
		
		this.refreshPortraitLocks();
	}
	
	/**
	 * For an unlocked hero, the lock is hidden, the portrait is drawn at full colour, and the
	 * price label (tag 14) and gem (tag 15) are hidden if present; portraits that were never
	 * decorated have neither child. For a locked hero, the lock is shown and the portrait is
	 * greyed. The price decoration is never added again here.
	 */
	public void refreshPortraitLocks() 
	{
		for (int i = 0; i < this.portraits.size(); i++)
		{
			CCSprite portrait = (CCSprite)this.portraits.get(i);
			int heroFlag = ItemData.heroFlag(i + 1);
			CCSprite lock = (CCSprite)this.portraitLocks.get(i);
			
			if ((heroFlag & GameState.sharedInstance().getUnlockedHeroes()) > 0)
			{
				lock.setVisible(false);
				portrait.setColor(GunnarExtensions.WHITE);
				// Hide the sapphire decoration

				CCNode priceLabel = ((CCSprite)this.portraits.get(i)).getChildByTag(14);
				CCSprite gem = (CCSprite)((CCSprite)this.portraits.get(i)).getChildByTag(15);
				if (priceLabel != null) priceLabel.setVisible(false);
				if (gem != null) gem.setVisible(false);
			}
			else
			{
				lock.setVisible(true);
				portrait.setColor(GunnarExtensions.GRAY);
			}
		}
	}
	
	/**
	 * The icons are distinct sprites, so indexOf gives each one's slot, 0 to 2.
	 */
	public void refreshAmmoSprites()
	{
		for (CCSprite ammo : (ArrayList<CCSprite>)this.ammoSprites)
		{
			int i = this.ammoSprites.indexOf(ammo);
			// Update icon sprite
			String iconPath = GameState.projectileIconPath(GameState.projectileTypeFor(this.selectedHero, i));
			// The texture cache loads or reuses the icon image. The texture rect is then reset to
			// the full new texture, so a differently sized icon is not cropped to the old rect.
			CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage(NSString.stringWithFormat("%s.png", iconPath));

			ammo.setTexture(texture);
			CGRect rect = CGRect.zero();
			rect.size = texture.getContentSize();
			ammo.setTextureRect(rect);
			
			// Update lock icons sprites:
			CCSprite lock = (CCSprite)this.ammoLockIcons.get(i);
			// A slot counts as unlocked when unlockedAmmo is greater than its index. With
			// unlockedAmmo 2, slots 0 and 1 show no lock and slot 2 shows one.
			if (GameState.sharedInstance().heroStatForHero(this.selectedHero).unlockedAmmo > i)
			{
				lock.setVisible(false);
			}
			else
			{
				lock.setVisible(true);
			}
		}
	}
	
	/**
	 * Fills the name and description labels for selectedHero and selectedAmmo; each label's
	 * position in ammoLabels decides which text it receives.
	 */
	public void refreshAmmoLabels() 
	{
		String title = GameState.projectileDisplayName(GameState.projectileTypeFor(this.selectedHero, this.selectedAmmo));
		String detail = this.getAbilityDescription();
		for (CCLabelBMFont label : (ArrayList<CCLabelBMFont>)this.ammoLabels)
		{
			int i = this.ammoLabels.indexOf(label);
			switch (i)
			{
			case 0:
			{
				label.setString(title);
				break;
			}
			case 1: 
			{
				label.setString(detail);
			    break;
			}
			}
		}
	}
	
	/**
	 * Reads the hero's stats at index selectedHero - 1 and recomputes the item sums before any
	 * label reads itemStatsSum.
	 */
	public void refreshStatLabels()
	{
		HeroStat stat = (HeroStat)GameState.sharedInstance().getHeroConsistentStats().get(this.selectedHero - 1);
		stat.updateItemStatsSum();
		
		for (CCLabelBMFont label : (ArrayList<CCLabelBMFont>)this.statLabels)
		{
			int i = this.statLabels.indexOf(label);
			LoadoutLayer.charStatsLabels tag = LoadoutLayer.charStatsLabelValues[i]; // Details in loadout layer
			
			switch (tag)
			{
			case kTagCharStatsName:
			{
				label.setString(GameState.capitalizedHeroTypeName(this.selectedHero));
				break;
			}
			case kTagCharStatsLevel:
			{
				label.setString(NSString.stringWithFormat("%d", stat.lvl));
				break;
			}
			case kTagCharStatsXP:
			{
				// The XP cap is 1000 scaled by sigmoidDamping of the level. At level 40 and above
				// it is shown as 0.
				int maxXp = (int)(1000.0f * GunnarExtensions.sigmoidDamping(stat.lvl));
				if (stat.lvl >= 40)
				{
					maxXp = 0;
				}
				label.setString(NSString.stringWithFormat("%d/%d", stat.xp, maxXp));
				break;
			}
			case kTagCharStatsHealth:
			{
				// Health shows 100, scaled by level and multiplied by the item factor, followed by
				// the factor as a percentage. A factor of 1.2 shows "(120%)" and turns the label
				// green.
				label.setString(NSString.stringWithFormat("%d (%.0f%%)", (int)(100.0f * GunnarExtensions.sigmoidScale(stat.lvl) * stat.itemStatsSum.healthFactor), stat.itemStatsSum.healthFactor * 100.0f));
				this.highlightLabel(label, stat.itemStatsSum.healthFactor);
				break;
			}
			case kTagCharStatsDamage:
			{
				label.setString(NSString.stringWithFormat("%d (%.0f%%)", stat.itemStatsSum.primaryDamage, stat.itemStatsSum.primaryMul * 100.0f));
				this.highlightLabel(label, stat.itemStatsSum.primaryMul);
				break;
			}
			case kTagCharStatsMeleeInterval:
			{
				// The interval is inverted so that a shorter interval reads as a higher rate: 0.8
				// shows 125% and turns green, while 1.25 shows 80%.
				label.setString(NSString.stringWithFormat("%.0f%%", 1.0f / stat.itemStatsSum.meleeInterval * 100.0f));
				this.highlightLabel(label, 1.0f / stat.itemStatsSum.meleeInterval);
				break;
			}
			case kTagCharStatsCritMelee:
			{
				label.setString(NSString.stringWithFormat("%.0f%%", stat.itemStatsSum.meleeCritChance * 100.0f));
				this.highlightLabel(label, stat.itemStatsSum.meleeCritChance);
				break;
			}
			case kTagCharStatsRangedDamage:
			{
				label.setString(NSString.stringWithFormat("%d (%.0f%%)", stat.itemStatsSum.secondaryDamage, stat.itemStatsSum.secondaryMul * 100.0f));
				this.highlightLabel(label, stat.itemStatsSum.secondaryMul);
				break;
			}
			case kTagCharStatsShootInterval:
			{
				label.setString(NSString.stringWithFormat("%.0f%%", 1.0f / stat.itemStatsSum.shootInterval * 100.0f));
				this.highlightLabel(label, 1.0f / stat.itemStatsSum.shootInterval);
				break;
			}
			case kTagCharStatsCritRanged:
			{
				label.setString(NSString.stringWithFormat("%.0f%%", stat.itemStatsSum.rangedCritChance * 100.0f));
				this.highlightLabel(label, stat.itemStatsSum.rangedCritChance);
				break;
			}
			case kTagCharStatsDefense:
			{
				// Defense goes through offsetFromPercent and, like life leech, is never
				// highlighted.
				label.setString(NSString.stringWithFormat("%.0f", GunnarExtensions.offsetFromPercent(stat.itemStatsSum.defense)));
				break;
			}
			case kTagCharStatsLifeLeech:
			{
				label.setString(NSString.stringWithFormat("%.0f", stat.itemStatsSum.lifeLeech));
				break;
			}
			case kTagCharStatsEnrage:
			{
				// Enrage is shown offset by 90 points, so 1.0 shows 10% and 0.9 shows 0%.
				label.setString(NSString.stringWithFormat("%.0f%%", (stat.itemStatsSum.enrage * 100.0f) - 90.0f));
				this.highlightLabel(label, stat.itemStatsSum.enrage);
				break;
			}
			}
		}
	}
	
	/**
	 * Builds the hidden ammo info node at the same start point as the stat table, below the fourth
	 * portrait. It holds a centred name label and, 1.5 name heights lower, a centred description
	 * label. The texts "Arrow" and "An" are placeholders that refreshAmmoLabels replaces.
	 */
	public void setupAmmoInfo()
	{
		ammoLabels = new ArrayList(1); // Two labels: ammo name and description
		
			CGPoint textSpacing = CGPoint.ccp(12, 12);
			textSpacing = CGPoint.ccpMult(textSpacing, GameState.sharedInstance().getScale());
			
			this.ammoInfoNode = CCNode.node();
			this.ammoInfoNode.setVisible(false);
			this.addChild(this.ammoInfoNode, 1);
			
			CCSprite portrait = (CCSprite)this.portraits.get(3);
			CGPoint statsPosition = CGPoint.ccp(portrait.getPosition().x,
					portrait.getPosition().y - (portrait.contentSize().height * portrait.getScaleY()) - (textSpacing.y * 0.5f));
			
			CCLabelBMFont label = CCLabelBMFont.create("Arrow", "GentiumGunnar30.fnt");
			label.setPosition(statsPosition);
			label.setScale(0.5f * GameState.sharedInstance().getScale());
			label.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
			ammoLabels.add(label);
			this.ammoInfoNode.addChild(label);
		
		
			CGPoint detailPosition = CGPoint.ccp(statsPosition.x, statsPosition.y - (1.5f * label.contentSize().height) * label.getScaleY());
			
			label = CCLabelBMFont.create("An", "GentiumGunnar20.fnt");
			label.setPosition(detailPosition);
			label.setScale(0.55f * GameState.sharedInstance().getScale());
			label.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
			ammoLabels.add(label);
			this.ammoInfoNode.addChild(label);
	}

	
	/**
	 * Builds 13 rows, one per charStatsLabelValues entry. Each row has a right-aligned caption
	 * ending at labelX and a left-aligned value label starting 10 scaled units further right. Only
	 * the value labels are kept, and refreshStatLabels fills them in the same index order.
	 */
	public void setupStatLabels()
	{
		this.statLabels = new ArrayList(3);
		
		CGPoint textSpacing = CGPoint.ccp(12,12);
		CGPoint rowSpacing = CGPoint.ccp(3, 1);
		
		textSpacing = CGPoint.ccpMult(textSpacing, GameState.sharedInstance().getScale());
		rowSpacing = CGPoint.ccpMult(rowSpacing, GameState.sharedInstance().getScale());

		CCSprite portrait = (CCSprite)this.portraits.get(3);
		
		CGPoint statsPosition = CGPoint.ccp(portrait.getPosition().x,
				portrait.getPosition().y - (portrait.contentSize().height * portrait.getScaleY()) - (textSpacing.y * 0.5f));
		float labelX = statsPosition.x;
		float statX = statsPosition.x + (10.0f * GameState.sharedInstance().getScale());
		labelX -= 0.0f * GameState.sharedInstance().getScale();
		
		this.statsNode = CCNode.node();
		this.addChild(this.statsNode, 1);
		CGPoint rowPosition = statsPosition; 
		float rowHeight = 0.0f;	

		for (int i = 0; i < 13; i++)
		{
			String iconImage = "";
			String labelString = "";
			ccColor3B labelColor = GunnarExtensions.WHITE;
			LoadoutLayer.charStatsLabels tag = LoadoutLayer.charStatsLabelValues[i]; // Details in loadout layer
			
			switch (tag)
			{
			case kTagCharStatsName:
			{
				labelString =  "";
				break;
			}
			case kTagCharStatsLevel: 
			{
			  labelString = "Level";
			  break;
			}
			case kTagCharStatsXP:
			{
				labelString = "Experience Points (XP)";
				labelColor = GunnarExtensions.LIGHT_BLUE;
				break;
			}
			case kTagCharStatsHealth: 
			{
				labelString = "Health";
			    break;
			}
			case kTagCharStatsDamage: 
			{
				iconImage = "statsicon_melee";
				labelString = "Melee Damage";
				labelColor = GunnarExtensions.ORANGE;
				break;
			}
			case kTagCharStatsMeleeInterval: 
			{
				labelString = "Slashing Rate";
				labelColor = GunnarExtensions.ORANGE;
			    break;
			}
			case kTagCharStatsCritMelee: 
			{
				labelString = "Melee Crit Chance";
				labelColor = GunnarExtensions.ORANGE;
			    break;
			}	
			case kTagCharStatsRangedDamage: 
			{
				iconImage = "statsicon_ranged";
				labelString = "Ranged Damage";
				labelColor = GunnarExtensions.YELLOW;
			    break;
			}
			case kTagCharStatsShootInterval: 
			{
				labelString = "Rate of Fire";
				labelColor = GunnarExtensions.YELLOW;
			    break;
			}
			case kTagCharStatsCritRanged: 
			{
				labelString = "Ranged Crit Chance";
				labelColor = GunnarExtensions.YELLOW;
			    break;
			}
			case kTagCharStatsDefense: 
			{
				iconImage = "statsicon_defense";
				labelString = "Defense";
			    break;
			}				
			case kTagCharStatsLifeLeech: 
			{
				labelString = "Life Leech";
			    break;
			}
			case kTagCharStatsEnrage: 
			{
				labelString = "Enrage";
			    break;
			}
			}

			// A row with an icon puts it right-aligned at the row start and shifts the caption
			// left by the icon width plus 5 scaled units, so the icon sits between caption and
			// value.
			if (!iconImage.equalsIgnoreCase(""))
			{
				CCSprite icon = CCSprite.sprite("CharacterSubview/" + iconImage + ".png");
				icon.setScale(0.5f * GameState.sharedInstance().getScale());
				icon.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
				icon.setPosition(CGPoint.ccp(rowPosition.x, rowPosition.y - 4.0f));
				icon.setColor(GunnarExtensions.PALE_YELLOW);
				rowPosition = CGPoint.ccp(rowPosition.x - icon.contentSize().width * icon.getScaleX() - (5.0f * GameState.sharedInstance().getScale()), rowPosition.y);
				
				this.statsNode.addChild(icon, 3);
			}
			
			CCLabelBMFont label = this.createLabel(labelString, rowPosition, 1.0f, this.statsNode);
			label.setColor(labelColor);
			
			// The value text is a placeholder until refreshStatLabels runs at the end of this
			// method.
			CCLabelBMFont statLabel = this.createLabel(NSString.stringWithFormat("%.2f", 1.2f), CGPoint.ccp(statX, rowPosition.y), 0.0f, this.statsNode);

			// Special treatment for character name: center
			if (i == LoadoutLayer.charStatsLabels.kTagCharStatsName.ordinal())
			{
				statLabel.setPosition(CGPoint.ccp(labelX, statLabel.getPosition().y));
				statLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
			}
			
			// Row height is measured once, from the first value label, and used for every row, so
			// all rows share one spacing.
			if (rowHeight == 0.0f) rowHeight = (statLabel.contentSize().height * statLabel.getScaleY());
			
			// x resets to labelX on each row, so an icon's shift affects only its own row.
			rowPosition = CGPoint.ccp(labelX, rowPosition.y - (rowHeight));
			
			this.statLabels.add(statLabel);
		}
		
		this.refreshStatLabels();
	}
	
	/**
	 * Places each coin just inside the bottom edge of the portrait of its slot's hero: coin 0 at
	 * the bottom-left corner and coin 1 at the bottom-right. At scale 1, a portrait at (100, 300)
	 * measuring 80 by 100 puts coin 0 at (110, 210) and coin 1 at y 210 with x = 170 minus the
	 * coin's width. If both players chose the same hero, both coins sit on that portrait in
	 * opposite corners.
	 */
	public void positionPlayerCoins()
	{
		CGPoint spacing = CGPoint.ccp(10,10);
		spacing = CGPoint.ccpMult(spacing, GameState.sharedInstance().getScale());
		int i = 0;
		for (CCSprite sprite : (ArrayList<CCSprite>)this.playerCoins)
		{
			int heroId = ((Integer)GameState.sharedInstance().getPlayerSelectedHeroes().get(i)).intValue();
			CCSprite portrait = (CCSprite)this.portraits.get(heroId - 1);
			if (i == 0)
			{
				sprite.setPosition(CGPoint.ccp(portrait.getPosition().x + spacing.x,
						portrait.getPosition().y + spacing.y - (portrait.contentSize().height * portrait.scaleY())));
			}
			else
			{
				sprite.setPosition(CGPoint.ccp(portrait.getPosition().x + (portrait.contentSize().width * portrait.scaleX())
						- spacing.x - (sprite.contentSize().width * sprite.scaleX()),
						portrait.getPosition().y + spacing.y - (portrait.contentSize().height * portrait.scaleY())));
			}
			i++;
		}
	}
	
	/**
	 * Creates coins for slots 0 and 1, labelled 1P and 2P. Each label is a child of its coin,
	 * placed at the coin's unscaled centre, so it follows the coin's scale and position. Positions
	 * come from positionPlayerCoins, which needs the portraits to exist.
	 */
	public void setupPlayerCoins()
	{
		this.playerCoins = new ArrayList(2);
		
		for (int i = 0; i < 2; i++)
		{
			CCLabelBMFont playerLabel = CCLabelBMFont.create("1P", "GentiumGunnarShadow30.fnt");
			playerLabel.setAnchorPoint(CGPoint.ccp(0.5f, 0.3f));
			
			if (i == 1) playerLabel.setString("2P");

			CCSprite coin = CCSprite.sprite("CharacterSubview/selection_coin.png");
			coin.setScale(0.5f * GameState.sharedInstance().getScale());
			coin.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
			
			playerLabel.setPosition(CGPoint.ccp(coin.contentSize().width / 2,
					coin.contentSize().height / 2));
			
			coin.addChild(playerLabel, 1);
			this.addChild(coin, 6);
			this.playerCoins.add(coin);
		}
		
		this.positionPlayerCoins();
	}
	
	protected void refreshJewelsShelf()
	{
		// Finds the shelf by tag 11, set in setupLayer, and does nothing if the shelf is absent.
		JewelsShelf node = (JewelsShelf)this.getChildByTag(11); // JewelsShelf
		if (node != null) node.updateJewelCount(true);
	}
	
	/**
	 * selectHero(0) writes the currently displayed hero into player 1's slot before redrawing, so
	 * after jewels are spent, the displayed hero becomes player 1's hero.
	 */
	protected void refreshAll()
	{
		this.selectHero(0);
		this.refreshPortraitLocks();
		this.refreshAmmoSprites();
		this.refreshStatLabels();
		this.refreshButtons();
	}

	/**
	 * Stacks the three buttons at the right edge, anchored top-right 6 units in. 1P sits 100 units
	 * below the menu, 2P 1.5 button heights lower, and Promote 3 button heights below 2P. Tags 0
	 * and 1 are the player slots read by toggleActivateButton. The menu sits at the origin, so
	 * item positions are layer coordinates.
	 */
	public void setupButtons()
	{
		CGSize winSize = CCDirector.sharedDirector().winSize();

		player1Button = MenuItemWithLabel.item(CCLabelBMFont.create("1P", "GentiumGunnar20.fnt"), this, "toggleActivateButton");
		player1Button.setScale(0.5f * GameState.sharedInstance().getScale());
		player1Button.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
		player1Button.setPosition(CGPoint.ccp(winSize.width - 6.0f, winSize.height - 100.0f - GameState.sharedInstance().loadoutLayer.menuHeight)); 
		player1Button.setTag(0);

		player2Button = MenuItemWithLabel.item(CCLabelBMFont.create("2P", "GentiumGunnar20.fnt"), this, "toggleActivateButton");
		player2Button.setScale(0.5f * GameState.sharedInstance().getScale());
		player2Button.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
		player2Button.setPosition(CGPoint.ccp(winSize.width - 6.0f,
				player1Button.getPosition().y - (1.5f * player1Button.contentSize().height * player1Button.scaleY())));
		player2Button.setTag(1);

		promoteButton = MenuItemWithLabel.item(CCLabelBMFont.create("Promote", "GentiumGunnar20.fnt"), this, "togglePromoteButton");
		promoteButton.setScale(0.5f * GameState.sharedInstance().getScale());
		promoteButton.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
		promoteButton.setPosition(CGPoint.ccp(winSize.width - 6.0f,
				player2Button.getPosition().y - (3.0f * player2Button.contentSize().height * player2Button.scaleY())));
		promoteButton.setTag(2);
		
		CCMenu menu = CCMenu.menu(player1Button, player2Button, promoteButton);
		menu.setPosition(CGPoint.ccp(0.0f, 0.0f)); 
		menu.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));

		this.addChild(menu, 5, 6); // Menu is tagged 6
		
		this.refreshButtons();
	}

	/***
	 * Hooks
	 */

	@Override
	public void onEnter()
	{
		// Registration here is paired with the removal in onExit, so the listener is only attached
		// while the layer is on stage.
		super.onEnter();
		
		GameState.sharedInstance().addPropertyChangeListener(this);
		
		// Tutorial bit 4 marks the character intro. It is set before the scene is pushed, so the
		// intro appears once.
		if ((GameState.sharedInstance().getTutorialsShown() & 4) == 0)
		{
			GameState.sharedInstance().addTutorialShown(4);
						 
			ArrayList items =  new ArrayList();
			items.add("OK");
			BakedScreenScene scene = InfoLayer.createInfoScene(NSString.stringWithFormat("Character\n\nIn this view, both players can select or unlock their\ncharacter and inspect their stats.\n" +
					"You can also see the available attacks on\nthe left side. The attacks are\nunlocked by leveling your character."),
					GameState.sharedInstance().loadoutLayer, -1, this);
			
			((ConfirmLayer)scene.layer).addButtons(items);
			((ConfirmLayer)scene.layer).addHeading("Tutorial");
			
			CCDirector.sharedDirector().pushScene(scene);
		}
		
		// Bit 0x800 (2048) marks the max-level tutorial. It appears once any hero has reached
		// level 40.
		if ((GameState.sharedInstance().getTutorialsShown() & 0x800) == 0)
		{
			int maxLevel = 0;
			for (HeroStat stat : (ArrayList<HeroStat>)GameState.sharedInstance().getHeroConsistentStats())
			{
				maxLevel = MathLib.max(maxLevel, stat.lvl);
			}

			if (maxLevel >= 40)
			{
				FlurryWrapper.logEvent("Loadout - Maximum level reached - Tutorial shown");
				GameState.sharedInstance().addTutorialShown(2048);
				
				ArrayList items =  new ArrayList();
				items.add("OK");
				BakedScreenScene scene = InfoLayer.createInfoScene(NSString.stringWithFormat("Congratulations!\n\nYou reached the maximum level.\n" +
						"You can now press the Promote button\n" +
						"to increase your rank.\n" +
						"Note: At level 40 your have the best\nchances against the Demonlord."),
						GameState.sharedInstance().loadoutLayer, -1, this);
				
				((ConfirmLayer)scene.layer).addHeading("Tutorial");
				((ConfirmLayer)scene.layer).addButtons(items);
				
				CCDirector.sharedDirector().pushScene(scene);
			}
		}
		
		// Tapjoy Popup at Character Screen
		if (GameState.sharedInstance().isTapjoyDisabled() == false)
		{
			// The popup needs popups enabled, some hero at level 6 or higher, and a rating above
			// 0. It appears on each entry while these conditions hold, uses index 3, and is
			// answered in onConfirm.
			int maxLevel = 0;
			for (HeroStat stat : (ArrayList<HeroStat>)GameState.sharedInstance().getHeroConsistentStats())
			{
				maxLevel = MathLib.max(maxLevel, stat.lvl);
			}
			
			if (maxLevel >= 6 && GameState.sharedInstance().getTapjoyPopupUserRating() > 0)
			{
				FlurryWrapper.logEvent("Tapjoy Popup Shown");

				GameState.sharedInstance().onWaveChanged(1);
	
				ArrayList items =  new ArrayList();
				items.add("Cancel");
				items.add("Tap here");
				BakedScreenScene scene = InfoLayer.createInfoScene(NSString.stringWithFormat("Sign up on Tapjoy.com\nand start earning\nFREE Sapphires now!"),
						this, 3, this);
				
				((ConfirmLayer)scene.layer).addHeading("EARN FREE SAPPHIRES");
				((InfoLayer)scene.layer).showInfoImage("tapjoylogo.png");
				
				((ConfirmLayer)scene.layer).addButtons(items);
				
				CCDirector.sharedDirector().pushScene(scene);	
			}
		}
	}
	
	@Override
	public void onExit()
	{
		// Removes the listener added in onEnter.
		super.onExit();

		GameState.sharedInstance().removePropertyChangeListener(this);
	}

	// Button states 
	public void refreshButtons()
	{
		this.refreshPromoteButton();
		this.refreshActivateButton();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent ev)
	{
		// Only the jewelswerespent property, compared ignoring case, triggers a full redraw plus a
		// jewel count update; all other properties are ignored.
		if (ev.getPropertyName().equalsIgnoreCase("jewelswerespent"))
		{
			this.refreshAll();
			this.refreshJewelsShelf();
		}
	}
	
	/**
	 * Level 1 hides the button. Level 40 or higher with rank below 7 shows Promote, so level 40 at
	 * rank 7 shows Reset, as does any level from 2 to 39. togglePromoteButton and onConfirm use
	 * the same rule.
	 */
	public void refreshPromoteButton()
	{
		HeroStat stat = GameState.sharedInstance().heroStatForHero(this.selectedHero);

		if (stat.lvl > 1) 
		{
			promoteButton.setVisible(true);
			
			if (stat.lvl >= 40)
			{
				if (GameState.sharedInstance().getRank() < 7)
				{
					promoteButton.label.setString("Promote");
				}
				else
				{
					promoteButton.label.setString("Reset");
				}
			}
			else
			{
				promoteButton.label.setString("Reset");
			}
		}
		else
		{
			promoteButton.setVisible(false);
		}
	}
	
	/**
	 * An unlocked hero shows 1P and 2P. A locked hero turns 1P into Unlock, hides 2P, and restarts
	 * a grey-to-white tint over 0.4 seconds. Stopping the action tagged 101 first keeps repeated
	 * refreshes from stacking tints.
	 */
	public void refreshActivateButton()
	{
		if ((ItemData.heroFlag(this.selectedHero) & GameState.sharedInstance().getUnlockedHeroes()) != 0)
		{
			player1Button.label.setString("1P");
			
			player2Button.setVisible(true);
		}
		else
		{
			player1Button.label.setString("Unlock");
			
			player2Button.setVisible(false);
			
			// Start color animation !
			player1Button.stopAction(101);
			player1Button.setColor(ccColor3B.ccc3(127, 127, 127));
			CCFiniteTimeAction action = CCTintTo.action(0.4f, ccColor3B.ccc3(255, 255, 255));
			action.setTag(101);
			player1Button.runAction(action);
		}
	}

	/**
	 * Called every second by the schedule in setupLayer; dt is not used. While a blessing is
	 * active, the rune is shown with the remaining time as text. Otherwise the rune is hidden and
	 * the text cleared.
	 */
	public void tickSeconds(float dt)
	{
		if (GameState.sharedInstance().isBlessingActive())
		{
			blessingTimerLabel.setString(NSString.stringWithFormat("%s", GameState.sharedInstance().getBlessingRemainingTime()));
			this.blessingRune.setVisible(true);
		}
		else
		{
			blessingTimerLabel.setString("");
			this.blessingRune.setVisible(false);
		}
	}
	
	/**
	 * The sender's tag is the player slot, and an unlocked hero is assigned to that slot. For a
	 * locked hero, the price is compared with the jewel count: with a price of 50, 60 jewels give
	 * the NO/YES unlock prompt (index 0), and 40 jewels give the NO/FREE/BUY prompt (index 1).
	 */
	public void toggleActivateButton(Object sender)
	{
		int playerSlot = ((CCMenuItem)sender).getTag();
		
		if ((ItemData.heroFlag(this.selectedHero) & GameState.sharedInstance().getUnlockedHeroes()) != 0)
		{
			this.selectHero(playerSlot);
		}
		else
		{
			if (GameState.sharedInstance().getJewels() >= GameState.heroUpgradeCap(this.selectedHero))
			{
				ArrayList items = new ArrayList();
				items.add("NO");
				items.add("YES");
				BakedScreenScene scene  = ConfirmLayer.createScene(NSString.stringWithFormat("%s is locked.\nUnlock for %d Sapphires?", GameState.capitalizedHeroTypeName(this.selectedHero), GameState.heroUpgradeCap(this.selectedHero)), this, 0, this);
				((ConfirmLayer)scene.layer).addButtons(items);
				CCDirector.sharedDirector().pushScene(scene);				
			}
			else
			{
				ArrayList items = new ArrayList();
				items.add("NO");
				items.add("FREE");
				items.add("BUY");
				BakedScreenScene scene  = ConfirmLayer.createScene(NSString.stringWithFormat("%s is locked.\nGet more Sapphires to\nunlock character?",
						GameState.capitalizedHeroTypeName(this.selectedHero)), this, 1, this);

				((ConfirmLayer)scene.layer).addButtons(items);
				CCDirector.sharedDirector().pushScene(scene);
			}
		}
	}

	/**
	 * Chooses Promote or Reset text by the same rule as refreshPromoteButton. The confirm scene
	 * uses index 2, and onConfirm checks the rule again when the answer arrives, using the state
	 * at that moment.
	 */
	public void togglePromoteButton(Object sender)
	{
		HeroStat stat = GameState.sharedInstance().heroStatForHero(this.selectedHero);
		
		boolean newRank = (GameState.sharedInstance().getRank() < 7 && stat.lvl >= 40);
		String confirmText = newRank ? "PROMOTE" : "RESET";
		String alertText = newRank ? NSString.stringWithFormat("This will reset the %s\nto level 1 and promote\nyou to the next rank.\nEquipped items will be\nput in the bag.\n\nAre you sure?",
				GameState.capitalizedHeroTypeName(this.selectedHero)) :
					NSString.stringWithFormat("This will reset the %s\nto level 1.\nEquipped items will be\nput in the bag.\n\nWarning: Resetting will not\nimprove your Rank.\nAre you REALLY sure?", GameState.capitalizedHeroTypeName(this.selectedHero));
		
		ArrayList items = new ArrayList();
		items.add("CANCEL");
		items.add(confirmText);
		
		BakedScreenScene scene = ConfirmLayer.createScene(alertText, this, 2, this);
		((ConfirmLayer)scene.layer).addButtons(items);
		CCDirector.sharedDirector().pushScene(scene);
	}
}
