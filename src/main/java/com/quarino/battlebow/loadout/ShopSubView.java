/*
 * Runs the shop screen: it layers a background, a top bar, the item shelf, coin and jewel shelves,
 * three filter buttons (level, slot, character) and a restock countdown. Filter choices are stored
 * in GameState; every change rebuilds the button labels through refreshFilterLabels and then calls
 * shelf.refreshItems so the shelf shows the new selection. The slot and character buttons each
 * open a drop-down menu held in filterMenu, with filterMode recording which one is open, so that
 * only one is open at a time and pressing the same button again closes it. A one-second scheduled
 * tick counts down ten minutes from the last shop reload, blinks the label during the last minute
 * and restocks once the time is up. onConfirm handles the answers to the reward dialog and the
 * equip question.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;
import com.quarino.battlebow.menu.ReceiveItemLayer;
import com.quarino.battlebow.utils.GunnarDateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCPropertyAction;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class ShopSubView extends CCLayer implements MenuConfirmProtocol {

	public static ShopSubView create() {
		return new ShopSubView();
	}

	// bookkeeping
	protected CCSprite crossbowmanIcon;
	/**
	 * The open drop-down (slot or character), or null when none is open; it is added with tag 12
	 * at z order 4.
	 */
	protected CCMenu filterMenu;
	/**
	 * 0 when the slot drop-down was opened last, 1 for the character drop-down; it is only
	 * consulted while filterMenu is non-null.
	 */
	protected int filterMode;
	/**
	 * Set by startBlink and cleared when a restock runs, so the blink starts only once during
	 * minute 9 instead of on every tick.
	 */
	protected boolean blinking;

	// gui elements
	protected ShelfLayer shelf;

	protected MenuItemWithLabel lvlButton;
	protected MenuItemWithLabel filterItemButton;
	protected MenuItemWithLabel filterCharButton;

	protected CCLabelBMFont restockLabel;

	public ShopSubView() {
		super();
		buildLayout();
	}

	/**
	 * Pushes one reward scene for each of three places. Every pick needs rarity above 10. The
	 * first must be type 4, the second type 3, and the third may be any type.
	 */
	private void showRewardItems() {
		EquippableItem item = null;

		// Up to 40 random draws per place; the loop ends early as soon as a draw fits the place.
		for (int i = 0; i < 3; i++) {
			boolean candidateIsGoodEnough = false;
			int fallBackSafety = 0;

			do {
				fallBackSafety++;

				/*
				 * pick a random item; the required item type depends on if
				 * it's in 1st, 2nd or 3rd place
				 */
				int randomItemPos = MathLib.round(MathLib.CCRANDOM_0_1()
						* GameState.sharedInstance().getItemData().items.size());

				// The rounded index runs from 0 to size inclusive, for example 0 to 30 when there
				// are 30 items; a null result is treated as a failed draw.
				item = GameState.sharedInstance().getItemData()
						.getItem(randomItemPos);

				/*
				 * only accept items above the rarity threshold, otherwise find
				 * another one
				 */
				if (item != null && item.rarity > 10) {
					// -1 means any type is accepted, which applies to the third place.
					int typeToSearch = -1;
					if (i == 0)
						typeToSearch = 4;
					else if (i == 1)
						typeToSearch = 3;
					else
						typeToSearch = -1;
					if (typeToSearch == item.type || typeToSearch == -1)
						candidateIsGoodEnough = true;
				}
			} while (!candidateIsGoodEnough && fallBackSafety < 40);

			// After 40 failed draws, item 26 is sent instead.
			if (!candidateIsGoodEnough) {
				/*
				 * if we can't find a random item and don't want to hang the
				 * game at least send along the fallback item
				 */
				item = GameState.sharedInstance().getItemData()
						.getItem(26);
			}

			// Each place pushes its own scene, so three scenes stack up and the last one pushed is
			// on top.
			BakedScreenScene s = ReceiveItemLayer.createScene(item,
					0,
					GameState.sharedInstance().loadoutLayer, 0, this);

			CCDirector.sharedDirector().pushScene(s);
		}
	}

	/**
	 * Shows the bang badge on a filter entry when GameState reports an available item of that
	 * type, and removes it otherwise.
	 */
	public void updateBangIcon(MenuItemWithLabel el, int itemType) {
		if (GameState.sharedInstance().hasAvailableItem(itemType)) {
			el.showBadge("Shop/bang_icon.png");
		} else {
			el.hideBadge();
		}

	}

	@Override
	public void onConfirm(Map info) {
		// Same keys as in the dialogs; both must hold Integers.
		int answer = ((Integer) (info.get("kConfirmEventAnswer")));
		int index = ((Integer) (info.get("kConfirmEventIndex")));

		// Dialog 5 shows the rewards whatever the answer. Dialog 3 is the equip question: answer 1
		// equips the item on the hero the dialog named, and any other answer puts it in the bag.
		if (index == 5) {
			this.showRewardItems();
		} else if (index == 3) {
			/*
			 * an item was touched and the question about to equip it was
			 * answered
			 */

			if (answer == 1) {
				/* equip the item */

				EquippableItem item = shelf.selectedItem;
				// Relies on the shelf having set selectedItem before the dialog was shown.
				GameState.sharedInstance().equipItem(item, item.targetHeroType());

				// The shelf is refreshed in both branches so the item no longer appears as
				// selected for sale.
				shelf.refreshItems();

			} else {
				/* the item has to be put back in the bag */
				GameState.sharedInstance().addItemToBag(
						shelf.selectedItem.itemId);

				shelf.refreshItems();
			}
		}
	}

	protected void buildLayout() {
		CGSize s = CCDirector.sharedDirector().winSize();

		/* add background */
		CCSprite bg = CCSprite.sprite("Shop/shop_background.png");
		bg.setAnchorPoint(CGPoint.ccp(0, 0));
		bg.setPosition(CGPoint.ccp(0, 0));
		// Uses the device scale; on iPad it is replaced by 2.4 before the vertical stretch to a
		// 428-point reference height.
		bg.setScale(GameState.sharedInstance().getScaleForDevice() * 1f);
		if (GameState.sharedInstance().isIPad())
			bg.setScale(2.4F);
		bg.setScaleY((float) (s.height / 428.0) * 1.0f);
		addChild(bg, 0, 4);

		CCSprite topBar = CCSprite.sprite("Shop/shop_menushelf.png");
		// The top bar copies the background's X scale so both have the same width; on iPad its
		// height is fixed at 2.
		topBar.setScale(bg.getScaleX());
		if (GameState.sharedInstance().isIPad())
			topBar.setScaleY(2F);
		topBar.setAnchorPoint(CGPoint.ccp(0f, 1f));
		// With the top-left anchor, the top edge of the bar sits right under the loadout menu bar.
		topBar.setPosition(CGPoint.ccp(0,
				s.height - GameState.sharedInstance().loadoutLayer.menuHeight));
		addChild(topBar, 2);

		/* add shelf */
		shelf = ShelfLayer.create();
		addChild(shelf, 1);

		/* add the coins */
		CoinsShelf cs = CoinsShelf.create();
		// Coins and jewels share z order 3, above the shelf, and are told apart by tags 2 and 11.
		addChild(cs, 3, 2);

		// add the jewel shelf
		JewelsShelf js = JewelsShelf.create();
		addChild(js, 3, 11);

		// add the filter menu
		createFilterButtons();

		// update the restock countdown every second
		schedule("tickSeconds", 1f);
	}

	public void startBlink() {
		// One cycle lasts about 0.77 s: 0.525 s visible, a 0.01 s fade to 0, 0.225 s hidden, then
		// back to 255.
		CCRepeatForever repeat = CCRepeatForever.action(CCSequence.actions(
				CCDelayTime.action_3(0.7f * 0.75f),
				CCPropertyAction.action(0.01f, "setOpacity", 255.0f, 0.0f),
				CCDelayTime.action_3(0.75f * 0.3F),
				CCPropertyAction.action(0.01f, "setOpacity", 0.0f, 255.0f)));

		// Stopping earlier actions first keeps repeated calls from stacking blink loops.
		restockLabel.stopAllActions();
		restockLabel.runAction(repeat);

		blinking = true;
	}

	/**
	 * Rebuilds the three filter button texts and the hero icon from the filter values stored in
	 * GameState.
	 */
	public void refreshFilterLabels() {
		String itemString = "Slot:\n";
		String heroString = "Character:\n";
		String lvlString = "Lvl:\n";

		itemString += GameState.equipSlotName(GameState.sharedInstance()
				.getShopFilterItemType());
		filterItemButton.setString(itemString);
		updateBangIcon(filterItemButton, GameState.sharedInstance()
				.getShopFilterItemType());

		heroString += GameState
				.capitalizedHeroTypeName(GameState.sharedInstance()
						.getShopFilterCharacterType());
		String spriteFn = NSString.stringWithFormat(
				"Shop/%s_icon.png",
				GameState.heroTypeName(GameState.sharedInstance()
						.getShopFilterCharacterType()));

		// Character type 0 is "All", as in the character drop-down, so no hero icon is shown.
		boolean isAll = GameState.sharedInstance()
				.getShopFilterCharacterType() == 0;

		if (isAll) {
			crossbowmanIcon.setVisible(false);
		} else {
			crossbowmanIcon.setVisible(true);
			CCTexture2D t = CCTextureCache.sharedTextureCache().addImage(
					spriteFn);
			crossbowmanIcon.setTexture(t);

			// The texture rect is reset to the new texture's full size so an icon of a different
			// size is not cropped to the old rect.
			CGRect r = CGRect.getZero();
			r.size = t.getContentSize();
			crossbowmanIcon.setTextureRect(r);
		}

		filterCharButton.setString(heroString);

		if (GameState.sharedInstance().isShopFilterLevelActive()) {
			String levelRange;
			// Hero stats are indexed by character type minus 1, so with four stats, type 2 checks
			// index 1 in 0..3 and shows "1-" followed by that hero's level; "All" (type 0, index
			// -1) falls through to "1-(...)".
			if (MathLib
					.inRangeInclusive(
							(GameState.sharedInstance()
									.getShopFilterCharacterType() - 1),
							0,
							GameState.sharedInstance()
									.getHeroConsistentStats().size() - 1))
				levelRange = NSString
						.stringWithFormat("1-%d",
								GameState
										.sharedInstance()
										.heroStatForHero(
												GameState
														.sharedInstance()
														.getShopFilterCharacterType()).lvl);
			else
				levelRange = NSString.stringWithFormat("1-(...)");

			lvlString += levelRange;
		} else {
			// With the level filter off, the range shows the fixed 1-40.
			lvlString += NSString.stringWithFormat("1-%d", 40);
		}
		lvlButton.setString(lvlString);
	}

	/**
	 * Lays out the level, slot and character buttons left to right, then the hero icon and the
	 * restock label; refreshFilterLabels runs last because it uses every one of these fields.
	 */
	public void createFilterButtons() {
		CGSize winSize = CCDirector.sharedDirector().winSize();

		CGPoint buttonRef = CGPoint.ccp(25, 1);
		CGPoint buttonOffset = CGPoint.ccp(2, 2);

		buttonRef.x *= GameState.sharedInstance().getScaleForDevice();
		buttonOffset = CGPoint.ccpMult(buttonOffset, GameState.sharedInstance()
				.getScaleForDevice());

		/* Generate level filter button */
		lvlButton = MenuItemWithLabel.itemWithLabel(
				CCLabelBMFont.create("Lvl:\nAll", "GentiumGunnar19.fnt"),
				"Shop/side_button_bright.png", this, "toggleFilterLevelButton");

		lvlButton.setScale(GameState.sharedInstance().getScaleForDevice()
				* 0.8f);
		// The level button is squeezed to half width and its label is doubled in X to undo that.
		// With device scale s, the label ends up 0.8s·0.5·1.4 = 0.56s wide per unit and 0.8s·0.7 =
		// 0.56s high, so it keeps its proportions.
		lvlButton.setScaleX(lvlButton.getScaleX() * 0.5F);
		lvlButton.setAnchorPoint(CGPoint.ccp(0f, 1f));

		lvlButton.setPosition(CGPoint.ccp(buttonOffset.x, winSize.height
				- buttonRef.y - GameState.sharedInstance().loadoutLayer.menuHeight));
		lvlButton.label.setScale(0.7f);
		lvlButton.label.setScaleX(lvlButton.label.getScaleX() * 2.0f);

		/* Generate filter button */
		filterItemButton = MenuItemWithLabel.itemWithLabel(
				CCLabelBMFont.create("Filter:\nAll", "GentiumGunnar19.fnt"),
				"Shop/side_button_bright.png", this, "toggleFilterItemButton");

		filterItemButton.setScale(GameState.sharedInstance()
				.getScaleForDevice() * 0.8f);
		filterItemButton.setAnchorPoint(CGPoint.ccp(0f, 1f));

		// Placed after the level button's scaled width plus a gap of buttonOffset.x.
		filterItemButton
				.setPosition(CGPoint.ccp(lvlButton.getPosition().x
						+ GunnarExtensions.getScaledWidth(lvlButton) + buttonOffset.x,
						winSize.height - buttonRef.y
								- GameState.sharedInstance().loadoutLayer.menuHeight));
		filterItemButton.label.setScale(0.7f);

		/* Generate character button */
		filterCharButton = MenuItemWithLabel.itemWithLabel(
				CCLabelBMFont.create("Character:\nAll", "GentiumGunnar19.fnt"),
				"Shop/side_button_bright.png", this,
				"toggleFilterCharacterButton");

		filterCharButton.setScale(GameState.sharedInstance()
				.getScaleForDevice() * 0.8f);
		filterCharButton.setAnchorPoint(CGPoint.ccp(0f, 1f));

		// Placed after the slot button's scaled width plus the same gap, on the same row.
		filterCharButton.setPosition(CGPoint.ccp(
				filterItemButton.getPosition().x
						+ filterItemButton.getContentSize().width
						* filterItemButton.getScaleX() + buttonOffset.x,
				filterItemButton.getPosition().y));
		filterCharButton.label.setScale(0.6f);

		/* Create menu */
		CCMenu menu = CCMenu.menu(lvlButton, filterItemButton, filterCharButton);
		menu.setPosition(CGPoint.ccp(0, 0));
		menu.setAnchorPoint(CGPoint.ccp(0, 0));
		this.addChild(menu, 5, 6);

		crossbowmanIcon = CCSprite.sprite("Shop/crossbowman_icon.png");
		// Centred on the character button horizontally; the vertical offset uses the sprite's
		// scale from before the setScale call below.
		crossbowmanIcon.setPosition(CGPoint.ccp(
				(float) (filterCharButton.getPosition().x
						+ filterCharButton.getContentSize().width
						* filterCharButton.getScaleX() * 0.5),
				filterCharButton.getPosition().y
						- crossbowmanIcon.getContentSize().height
						* crossbowmanIcon.getScaleY() * 0.5f));
		crossbowmanIcon
				.setScale(GameState.sharedInstance().getScaleForDevice() * 0.5f);
		crossbowmanIcon.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		this.addChild(crossbowmanIcon, 6);

		/* And, finally, the restocking text */
		restockLabel = CCLabelBMFont.create("", "GentiumGunnar30.fnt");
		// The restock text sits to the right of the character button, top-aligned with it.
		restockLabel.setPosition(CGPoint.ccp(filterCharButton.getPosition().x
				+ filterCharButton.getContentSize().width
				* filterCharButton.getScaleX() + buttonOffset.x,
				filterCharButton.getPosition().y));
		restockLabel.setScale(0.4f
				* GameState.sharedInstance().getScaleForDevice());
		restockLabel.setAnchorPoint(CGPoint.ccp(0, 1));
		restockLabel.setColor(GunnarExtensions.WHITE);
		this.addChild(restockLabel, 6);

		refreshFilterLabels();
	}

	@Override
	public void onEnter() {
		super.onEnter();

		GameState.sharedInstance().setAdVisibility(0);

		// show information message

		if ((GameState.sharedInstance().getTutorialsShown() & 1) == 0) {
			GameState.sharedInstance().addTutorialShown(1);

			ArrayList answers = new ArrayList();
			answers.add("OK");

			BakedScreenScene s1 = InfoLayer
					.createInfoScene(
							CCFormatter
									.format("Shop\n\nHere you can buy new items for your characters.\nWhen the countdown \"New Rarities\" reaches zero,\nthe shop will reload a new selection of\nrare, epic, and legendary items."),
							GameState.sharedInstance().loadoutLayer, -1, this);
			((InfoLayer) (s1.layer)).addHeading("Tutorial");
			((InfoLayer) (s1.layer)).addButtons(answers);

			CCDirector.sharedDirector().pushScene(s1);
		}
	}

	@Override
	public void onExit() {
		// The ad is hidden before the layer runs its own exit steps.
		GameState.sharedInstance().hideAd();
		super.onExit();
	}

	public void tickSeconds(float f) {
		boolean shouldRefreshShopNow = true;
		Date now = new Date();
		Date previous = GameState.sharedInstance().getLastShopReload();

		// The time since the last reload drives both the countdown and the restock decision.
		long deltaInMillis = (now.getTime() - previous.getTime());
		long seconds = GunnarDateUtils.getTimeComponent(0, deltaInMillis);
		long minutes = GunnarDateUtils.getTimeComponent(1, deltaInMillis);

		// update the restock label
		String countdownText = CCFormatter.format("New Rarities\n in %02d:%02d", 9 - minutes,
				59 - seconds);

		// Ten or more minutes since the last reload triggers a restock; the rare stock is rebuilt
		// in GameState and the shelf is redrawn.
		if (minutes >= 10) {
			/* it's time to reload the shop now. */

			restockLabel.setString("Restocking...");
			GameState.sharedInstance().refreshRareShop();
			shelf.refreshItems();
		} else {
			// Minute 9 is the last minute of the countdown, when the blink starts.
			if (!blinking && minutes == 9)
				startBlink();
			shouldRefreshShopNow = false;
		}

		if (!shouldRefreshShopNow) {
			restockLabel.setString(countdownText);
		} else {
			// After a restock the blink is stopped and full opacity restored, so "Restocking..."
			// is not left hidden mid-blink.
			restockLabel.stopAllActions();
			restockLabel.setOpacity(255);
			blinking = false;
		}
	}

	public void toggleFilterCharacterButton(Object sender) {
		// fill array with items
		if (filterMenu != null) {
			this.removeChild(filterMenu, true);
			filterMenu = null;
			if (filterMode == 1)
				return;
		}

		// Five entries: 0 is "All" and 1 to 4 are hero types.
		int size = 5;
		filterMode = 1;
		ArrayList entries = new ArrayList(size);

		for (int i = 0; i < size; i++) {
			String itemName = GameState.capitalizedHeroTypeName(i);
			if (i == 0)
				itemName = "All";
			MenuItemWithLabel item = MenuItemWithLabel.itemWithLabel(
					CCLabelBMFont.create(itemName, "GentiumGunnar19.fnt"),
					"Shop/side_button_bright.png", this,
					"toggleFilterCharacterSubMenuButton");

			item.setTag(i);

			item.setScale(0.8f * GameState.sharedInstance().getScaleForDevice());
			item.setAnchorPoint(CGPoint.ccp(0f, 1f));

			item.setPosition(filterCharButton.getPosition());
			// Each entry starts on the button and slides down to row i+1 over 0.25 s, ending at
			// button.y - (i+1) × height × scaleY.
			item.runAction(CCEaseSineOut.action_3(CCMoveTo.action(
					0.25f,
					CGPoint.ccp(filterCharButton.getPosition().x,
							filterCharButton.getPosition().y
									- (i + 1)
									* filterCharButton.getContentSize().height
									* filterCharButton.getScaleY()))));

			item.label.setScale(0.6f);
			entries.add(item);

			// Hero entries get a detailed icon near the top, and the label moves to 35% of the
			// height to make room.
			if (i > 0) {
				String itemIcon = NSString.stringWithFormat("Shop/%s_icon_detailed.png",
						GameState.heroTypeName(i));
				CCSprite iconImage = CCSprite.sprite(itemIcon);
				iconImage
						.setPosition(CGPoint.ccp(item.getContentSize().width
								/ 2, item.getContentSize().height * 0.85f));
				item.label.setPosition(CGPoint.ccp(item.getContentSize().width
						/ 2, (float) (item.getContentSize().height * 0.35)));

				iconImage.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));

				iconImage.setScale(0.50f);
				item.addChild(iconImage, 0);
			}
		}

		// push the menu to the shelf layer
		filterMenu = CCMenu.menu();
		Iterator entryIter = entries.iterator();
		while (entryIter.hasNext()) {
			MenuItemWithLabel item = (MenuItemWithLabel) entryIter.next();
			filterMenu.addChild(item);
		}
		filterMenu.setPosition(CGPoint.ccp(0, 0));
		filterMenu.setAnchorPoint(CGPoint.ccp(0, 0));
		// Z order 4 places the drop-down just below the filter buttons' menu at z order 5.
		this.addChild(filterMenu, 4, 12);
	}

	public void toggleFilterCharacterSubMenuButton(Object sender) {
		CCMenuItem item = (CCMenuItem) sender;

		// The entry's tag is the character type index set when the list was built.
		GameState.sharedInstance().setShopFilterCharacterType(item.getTag());

		// and get rid of the menu
		this.removeChild(filterMenu, true);
		filterMenu = null;

		this.refreshFilterLabels();
		shelf.refreshItems();
	}

	public void toggleFilterItemButton(Object sender) {
		// fill array with items
		if (filterMenu != null) {
			this.removeChild(filterMenu, true);
			filterMenu = null;
			if (filterMode == 0)
				return;
		}
		// Seven slot entries, 0 to 6.
		int size = 7;
		filterMode = 0;
		ArrayList entries = new ArrayList(5);

		for (int i = 0; i < size; i++) {
			MenuItemWithLabel item = MenuItemWithLabel.itemWithLabel(
					CCLabelBMFont.create(GameState.equipSlotName(i),
							"GentiumGunnar19.fnt"),
					"Shop/side_button_bright.png", this,
					"toggleFilterItemSubMenuButton");

			item.setTag(i);

			item.setScale(0.8f * GameState.sharedInstance().getScaleForDevice());
			item.setAnchorPoint(CGPoint.ccp(0f, 1f));

			item.setPosition(filterItemButton.getPosition());
			item.runAction(CCEaseSineOut.action_3(CCMoveTo.action(
					0.25f,
					CGPoint.ccp(filterItemButton.getPosition().x,
							filterItemButton.getPosition().y
									- (i + 1)
									* filterItemButton.getContentSize().height
									* filterItemButton.getScaleY()))));

			item.label.setScale(0.6f);

			// Entry 5 gets a smaller label, 0.6 × 0.75 = 0.45.
			if (i == 5)
				item.label.setScale(item.label.getScale() * 0.75f);

			entries.add(item);

			// Only slots 0 to 4 get an icon and a lowered label; slots 5 and 6 keep the label
			// where it is.
			if (i < 5) {
				String itemIconName = "";

				switch (i) {
				case 0:
					itemIconName = "Shop/ranged_icon";
					break;
				case 1:
					itemIconName = "Shop/melee_icon";
					break;
				case 2:
					itemIconName = "Shop/armor_icon";
					break;
				case 3:
					itemIconName = "Shop/amulet_icon";
					break;
				case 4:
					itemIconName = "Shop/ring_icon";
					break;
				default:
					break;
				}

				if (itemIconName.compareToIgnoreCase("") != 0) {
					itemIconName = itemIconName + ".png";

					CCSprite icon = CCSprite.sprite(itemIconName);

					icon.setPosition(CGPoint.ccp(item.getContentSize().width / 2,
							item.getContentSize().height * 0.9f));

					icon.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));

					icon.setScale(1f);
					// The slot icon is tinted black.
					icon.setColor(GunnarExtensions.BLACK);

					item.addChild(icon, 0);
				}

				item.label.setPosition(CGPoint.ccp(item.getContentSize().width / 2,
						item.getContentSize().height * 0.3f));
			}
			// Each slot entry shows the bang badge when GameState has an available item of that
			// slot.
			updateBangIcon(item, i);

		}

		// push the menu to the shelf layer
		filterMenu = CCMenu.menu();
		Iterator entryIter = entries.iterator();
		while (entryIter.hasNext()) {
			MenuItemWithLabel item = (MenuItemWithLabel) entryIter.next();
			filterMenu.addChild(item);
		}
		filterMenu.setPosition(CGPoint.ccp(0, 0));
		filterMenu.setAnchorPoint(CGPoint.ccp(0, 0));
		this.addChild(filterMenu, 4, 12);
	}

	public void toggleFilterItemSubMenuButton(Object sender) {
		CCMenuItem item = (CCMenuItem) sender;

		// The tag holds the slot index, which becomes the shop's item-type filter.
		GameState.sharedInstance().setShopFilterItemType(item.getTag());

		// and get rid of the menu
		this.removeChild(filterMenu, true);
		filterMenu = null;

		this.refreshFilterLabels();
		shelf.refreshItems();
	}

	public void toggleFilterLevelButton(Object sender) {
		// Any open drop-down is closed, then the level filter is flipped on or off.
		if (filterMenu != null) {
			this.removeChild(filterMenu, true);
			filterMenu = null;
		}
		// toggle the filter and set the label
		GameState.sharedInstance().setShopFilterLevelActive(
				!GameState.sharedInstance().isShopFilterLevelActive());
		refreshFilterLabels();

		shelf.refreshItems();
	}
}
