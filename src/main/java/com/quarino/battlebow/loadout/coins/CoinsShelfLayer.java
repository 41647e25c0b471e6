/*
 * Builds and drives the gold and sapphire shop shelf: `loadItems` fills `items2` with one
 * `CoinsItem` per shop slot, and `buildItemShelves` turns each item into a shelf sprite. Each
 * shelf's title, price, currency icon and buy button are appended to the inherited `descriptions`,
 * `priceLabels`, `currencyIcons`, `buyButtons` and `buyLabels` lists, so list index i always
 * matches `items2` index i. Store product ids (`skus`) from `InAppPurchaseManager` decide which
 * in-app items become available through `productsLoaded` and `markPurchasedItems`, or fail through
 * `requestTimedOut`. `refreshItems` then recolours the buttons and texts. Buy presses go to
 * `confirmPurchase`: in-app items start a store purchase, the exchange items open a YES/NO dialog
 * whose answer comes back through `onConfirm`, and a "jewelswerespent" property change refreshes
 * the shelf.
 */
package com.quarino.battlebow.loadout.coins;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.ads.TapjoyWrapper;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.iap.InAppPurchaseManager;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.loadout.CoinsShelf;
import com.quarino.battlebow.loadout.GenericShelfLayer;
import com.quarino.battlebow.loadout.JewelsShelf;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.config.ccMacros;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CoinsShelfLayer extends GenericShelfLayer implements
		MenuConfirmProtocol {
	private static final String logTag = CCNode.class.getSimpleName();

	ArrayList<CoinsItem> items2;

	/**
	 * Maps a product id, ignoring case, to a reward amount and currency under the keys
	 * "rewardForIdentifierAmount" and "rewardForIdentifierType"; for example CoinPackTwo gives
	 * 2200 in COIN_CURRENCY and JewelPackTwo gives 40 in SAPPHIRE_CURRENCY, while an unknown id
	 * falls through with amount 0 and the coin currency.
	 */
	public static Map getRewardForIdentifier(String identifier) {
		int amount = 0;
		int rewardType = CoinsSubView.COIN_CURRENCY;

		if (identifier.equalsIgnoreCase("com.example.battlebow.CoinPackOne")) {
			amount = 1000;
		} else if (identifier
				.equalsIgnoreCase("com.example.battlebow.CoinPackTwo")) {
			amount = 2200;
		} else if (identifier
				.equalsIgnoreCase("com.example.battlebow.CoinPackThree")) {
			amount = 4000;
		} else if (identifier
				.equalsIgnoreCase("com.example.battlebow.CoinPackFour")) {
			amount = 9330;
		} else if (identifier
				.equalsIgnoreCase("com.example.battlebow.JewelPackOne")) {
			amount = 10;
			rewardType = CoinsSubView.SAPPHIRE_CURRENCY;
		} else if (identifier
				.equalsIgnoreCase("com.example.battlebow.JewelPackTwo")) {
			amount = 40;
			rewardType = CoinsSubView.SAPPHIRE_CURRENCY;
		}
		final Map dic = new HashMap();
		dic.put("rewardForIdentifierAmount", amount);
		dic.put("rewardForIdentifierType", rewardType);

		return dic;
	}
	
    public static CoinsShelfLayer create() { 
        return new CoinsShelfLayer(); 
    } 

	/**
	 * Formats the reward amount and currency word, so a coin item worth 2200 reads "2200 Gold";
	 * the kItemCoinPackThree and kItemJewelPackTwo tags get a second "(Most Popular)" line, giving
	 * "4000 Gold\n(Most Popular)" for the third coin pack.
	 */
	String buildItemTitle(CoinsItem ci) {
		String title = NSString.stringWithFormat("%s %s", Integer.valueOf(ci.rewardAmount)
				.toString(),
				ci.currency == CoinsSubView.COIN_CURRENCY ? "Gold" : "Sapphires");
		if (ci.tag == CoinsSubView.itemTags.kItemCoinPackThree
				.ordinal()
				|| ci.tag == CoinsSubView.itemTags.kItemJewelPackTwo
						.ordinal()) {
			title = NSString.stringWithFormat("%s\n(Most Popular)", title);
		}
		return title;
	}

	@Override
	/*
	 * Adds item headings to shelf background
	 */
	public void addHeader() {
		// don't draw headlines
	}

	/**
	 * The `which` argument is used both as the index into `items2` and as the value compared with
	 * the itemTags ordinals below, so it relies on `loadItems` setting each item's tag to its list
	 * position.
	 */
	@Override
	public void confirmPurchase(int which) {
		ccMacros.CCLOGWARNING(logTag, "Pressed buy item: " + which);
		final CoinsItem item = items2.get(which);
		Map map = new HashMap();
		map.put("Item", NSString.stringWithFormat("%s", item.title));
		FlurryWrapper.logEvent("CoinsSubView - shelfButtonPressed", map);
		// In-app items only start a store purchase once `markPurchasedItems` has found their sku
		// and set `isAvailable`; until then the press only logs the event and refreshes.
		if (item.isInAppPurchase) {
			if (item.isAvailable) {
				if (item.currency == CoinsSubView.SAPPHIRE_CURRENCY) {
					// Sapphire packs also need the offer service to be reachable; when it is not,
					// the error is shown and the method returns before `refreshItems`.
					if (!GameState.sharedInstance().getTapjoyIsReachable()) {
						GameState.sharedInstance().showSapphireError();
						return;
					}
				}

				InAppPurchaseManager.getInstance().requestPurchase(
						item.productId);
			}

		} else {
			// Exchange and free items cost sapphires (`jewelPrice`); when the player holds too
			// few, the press is ignored without a refresh, for example 3 sapphires against the
			// 5-sapphire exchange.
			if (item.jewelPrice > GameState.sharedInstance()
					.getJewels()) {
				return;
			}

			// Exchange items ask first: the names list puts "NO" at answer 0 and "YES" at answer
			// 1, the scene is created with index 2, and the layer's tag carries `which` so that
			// `onConfirm` can find the item again.
			if (which == CoinsSubView.itemTags.kItemJewelPackExchange
					.ordinal()
					|| which == CoinsSubView.itemTags.kItemJewelPackExchangeFive
							.ordinal()) {
				ArrayList names = new ArrayList();
				names.add("NO");
				names.add("YES");
				// With the 100 Gold exchange this reads "Really buy 100 Gold\nfor 1 Sapphires?",
				// because %.0f drops the fraction of the float price.
				String question = NSString
						.stringWithFormat("Really buy %d Gold\nfor %.0f Sapphires?",
								Integer.valueOf(item.rewardAmount),
								Float.valueOf(item.jewelPrice));
				BakedScreenScene confirmScene = ConfirmLayer.createScene(
						question,
						GameState.sharedInstance().loadoutLayer, 2, this);
				((ConfirmLayer) confirmScene.layer)
						.addButtons(names);
				((ConfirmLayer) confirmScene.layer).tag = which;
				CCDirector.sharedDirector().pushScene(confirmScene);
			} else if (which == CoinsSubView.itemTags.kItemJewelPackFree
					.ordinal()) {
				TapjoyWrapper
						.showOffers();
			}

		}

		refreshItems();
	}

	/**
	 * When the daily reward is ready (remaining time 0 or less), a marker icon is attached;
	 * dividing the icon's scale by the item's scale cancels the item scaling, so an item at scaleX
	 * 0.9 gives the icon 1/0.9 of its own scale and it keeps its natural size.
	 */
	public void updateDailyRewardIcon(MenuItemWithLabel menuitem) {
		if (GameState.sharedInstance()
				.getDailyRewardRemainingTimeInSeconds() <= 0) {
			menuitem.setIcon("Shop/bang_icon.png");
			menuitem.icon.setAnchorPoint(CGPoint.ccp(0.3f, 1.0f));
			menuitem.icon.setScaleX(menuitem.icon.scaleX()
					/ menuitem.scaleX());
			menuitem.icon.setScaleY(menuitem.icon.scaleY()
					/ menuitem.scaleY());
		}
	}

	@Override
	public void onConfirm(Map eventData) {
		// The answer index follows the button order given in `confirmPurchase`, and index 2 is the
		// dialog id passed to `ConfirmLayer.createScene` there; the tutorial info scene uses -1
		// and lands in default.
		int answer = (Integer) eventData.get("kConfirmEventAnswer");
		int index = (Integer) eventData.get("kConfirmEventIndex");
		ccMacros.CCLOGWARNING(logTag, "The answer was: " + answer);
		switch (index) {
		case 0:
		case 1:
		default:
			break;
		case 2: // "Really buy?" question
			if (answer == 1) { // yes, buy pack
				int item = (Integer) eventData.get("kConfirmEventTag");
				final CoinsItem ci = items2.get(item);
				// The balance is checked again because it may have changed while the dialog was
				// open; for the 500 Gold exchange this calls beginPurchase(5, 0, 500).
				if (GameState.sharedInstance()
						.getJewels() >= ci.jewelPrice) {
					GameState.sharedInstance()
							.beginPurchase((int) ci.jewelPrice, 0,
									Integer.valueOf(ci.rewardAmount));
				}
			}
			break;

		}
		// Runs for every answer, including NO, so labels and counters are redrawn once the dialog
		// closes.
		markPurchasedItems();
		refreshItems();
	}

	/**
	 * Invoked by name from the "Daily Rewards" menu item built in `addDailyRewardMenu`, so its
	 * name and single Object parameter must stay as they are.
	 */
	public void buttonDailyRewardPressed(
			Object sender) {
		GameState.sharedInstance().loadoutLayer
				.showSubview(LoadoutLayer.menuButtonTags.kTagSubviewDailyReward
						.ordinal());
	}

	@Override
	public void buildItemShelves() {
		// Items must exist before layout, because every shelf node list below is filled in
		// `items2` order.
		loadItems();

		CGSize s = CCDirector.sharedDirector().winSize();

		// add shelf items
		// get important positions and sizes of nodes
		GameState g = GameState.sharedInstance();
		// Only the horizontal spacing scales with the device; the 4-point vertical gap between
		// shelves does not.
		CGPoint ss = CGPoint.ccp(28, 4); // spacing between shelf items
		ss.x *= GameState.sharedInstance().getScale();
		final CGPoint is = CGPoint.ccp(10, 10); // insets of item shelves
		CCSprite item = null;

		bounds = CGRect.make(0,
				0,
				s.width,
				s.height * 2); // layer includes shop shelves

		float menuHeight = g.loadoutLayer.menuHeight;
		// `y` is the distance from the top of the screen to the next shelf's top edge; with
		// menuHeight 40 and scale 1 the first shelf's top sits 90 points below the top.
		int y = (int) (menuHeight + 50 * GameState.sharedInstance().getScale());

		int i = 0;
		int shelfHeight = 0;
		for (CoinsItem ci : items2) {
			String sheetImage = NSString.stringWithFormat("%s.png",
					ci.sheetName);

			// All items use the sheet name set in `loadItems`, so the first item's plist loads the
			// frames needed by every icon sprite below.
			if (i == 0) {
				String plist = NSString.stringWithFormat("%s.plist",
						ci.sheetName);
				CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(plist);
			}

			CCLabelBMFont ll = CCLabelBMFont.create(ci.title,
					"GentiumGunnar30.fnt");
			ll.setScale(0.5f);

			item = CCSprite.sprite("Shop/ShelfBackground.png");
			item.setScale(1.0f * GameState.sharedInstance().getScale());

			item.setPosition(CGPoint.ccp(ss.x, s.height - y));
			item.setAnchorPoint(CGPoint.ccp(0, 1.0f));
			addChild(item, 4);

			// set total height
			y += shelfHeight = (int) (item.getContentSize().height
					* item.scaleY() + ss.y);

			CCSprite shelfspace = CCSprite
					.sprite("Shop/ShelfItemSpace.png");
			shelfspace.setScale(0.73f);

			// center the shelf item space vertically so we have equal spacing
			// on top and bottom
			shelfspace.setPosition(CGPoint.ccp(
					is.x,
					item.contentSize().height / 2.0F));
			shelfspace
					.setAnchorPoint(CGPoint.ccp(0, 0.5f));
			// The item-space sprite is invisible and only acts as a positioned container for the
			// icon sheet.
			shelfspace.setOpacity(0);
			item.addChild(shelfspace, 0);

			CCSpriteSheet iconSheet = CCSpriteSheet.spriteSheet(sheetImage);
			shelfspace.addChild(iconSheet, 0);
			CCSprite iconSprite = CCSprite.sprite(NSString.stringWithFormat(
					"%s", ci.iconName), true);
			iconSprite.setPosition(CGPoint.ccp(
					shelfspace.contentSize().width / 2.0F,
					shelfspace.contentSize().height / 2.0F));
			iconSprite.setAnchorPoint(CGPoint.ccp(0.5f,
					0.5f));
			iconSprite.setScale(0.8f);

			iconSheet.addChild(iconSprite, 0);

			// The title sits right of the icon space and is dropped by its own scaled height from
			// the shelf top, so multi-line titles such as the "(Most Popular)" ones still start
			// below the inset.
			ll.setPosition(CGPoint.ccp(
					shelfspace.contentSize().width + is.x * 0.5f,
					(float) (item.contentSize().height - 1.0F
							* is.y - (ll
							.contentSize().height * ll.scaleY()))));
			ll.setAnchorPoint(CGPoint.ccp(0, 0));
			ll.setColor(GunnarExtensions.BLACK);
			descriptions.add(ll);
			item.addChild(ll, 0);

			CCSprite currency = CCSprite.sprite(NSString.stringWithFormat(
					"Shop/sapphire.png"));
			currency.setPosition(CGPoint.ccp(
					(float) (item.contentSize().width - is.x),
					item.contentSize().height - is.y));
			currency.setAnchorPoint(CGPoint.ccp(1.0F, 1.0F));
			currency.setVisible(false);
			currencyIcons.add(currency);

			item.addChild(currency, 0);

			float scale = 0.5F;
			currency.setScale(scale);
			// The sapphire icon only shows next to prices paid in sapphires, and the free item
			// hides it again because it has no price.
			if (!ci.isInAppPurchase) {
				currency.setVisible(true);
			}

			if (i == CoinsSubView.itemTags.kItemJewelPackFree
					.ordinal()) {
				currency.setVisible(false);
			}

			// create price label
			CCLabelBMFont buy = null;
			buy = CCLabelBMFont.create(NSString.stringWithFormat("%.0f",
					ci.jewelPrice), "GentiumGunnar19.fnt");
			// For sapphire-priced items the price is moved left by the icon's scaled width, so the
			// number ends just before the icon; in-app prices use that space instead.
			if (!ci.isInAppPurchase) {
				buy.setPosition(CGPoint.ccp(
						item.contentSize().width - 6.0F
								- currency.contentSize().width
								* currency.scaleX() - is.x,
						currency.getPosition().y));
			} else {
				buy.setPosition(CGPoint.ccp(
						item.contentSize().width - 6.0F - is.x,
						currency.getPosition().y));
			}
			buy.setAnchorPoint(CGPoint.ccp(1.0F, 1.0F));
			// Dividing by the game scale cancels the parent shelf's scale, so the price always
			// appears at an effective 1.5 whatever the device scale.
			buy.setScale(1.5f / g.getScale());
			buy.setColor(GunnarExtensions.BLACK);
			if (i == CoinsSubView.itemTags.kItemJewelPackFree
					.ordinal()) {
				buy.setVisible(false);
			}

			priceLabels.add(buy);
			item.addChild(buy, 0);

			CCSprite buybutton_sprite = CCSprite.sprite("Shop/short_button.png");
			buybutton_sprite.setScale(0.5f);
			buybutton_sprite.setPosition(CGPoint
					.ccp(item.contentSize().width - is.x,
							is.y
									+ buybutton_sprite.contentSize().height
											* buybutton_sprite
													.scaleY() / 2));
			buybutton_sprite.setAnchorPoint(CGPoint.ccp(1.0f, 0.5f));
			// In-app buy buttons start greyed out and are only whitened in `refreshItems` once
			// their sku is available.
			if (ci.isInAppPurchase) {
				buybutton_sprite
						.setColor(GunnarExtensions.GRAY);
				buybutton_sprite.setOpacity(90);
			}
			buybutton_sprite.setTag(ci.tag);
			buyButtons.add(buybutton_sprite);
			item.addChild(buybutton_sprite, 0);

			CCLabelBMFont buybutton_lbl = CCLabelBMFont.create(
					NSString.stringWithFormat("Buy"),
					"GentiumGunnar20.fnt");
			buybutton_lbl.setScale(1.0f);
			buybutton_lbl.setPosition(CGPoint.ccp(
					buybutton_sprite.contentSize().width / 2.0F,
					(float) (buybutton_sprite
							.contentSize().height / 2.0F)));
			buybutton_lbl.setAnchorPoint(CGPoint.ccp(
					0.5F, 0.5f));
			buybutton_lbl.setColor(GunnarExtensions.BLACK);
			// These checks compare the loop counter with the tag ordinals, so the free item's
			// button reads "Get" and the two "Most Popular" shelves are tinted.
			if (i == CoinsSubView.itemTags.kItemJewelPackFree
					.ordinal()) {
				buybutton_lbl.setString("Get");
			} else if (i == CoinsSubView.itemTags.kItemCoinPackThree
					.ordinal()
					|| i == CoinsSubView.itemTags.kItemJewelPackTwo
							.ordinal()) {
				item.setColor(GunnarExtensions.PALE_YELLOW);
			}
			buyLabels.add(buybutton_lbl);
			buybutton_sprite.addChild(buybutton_lbl, 1);

			i++;
		}
		// The stored height is the bottom of the last shelf plus one further shelf height.
		bounds.size.height = (y + shelfHeight);

		addDailyRewardMenu();
		// Called directly with 0 so the shelf state is worked out once right after layout;
		// `onEnter` may schedule it again.
		productsLoaded(0.0F);
	}

	/**
	 * Builds one item per slot up to `itemTagOffset`; `itemOrder[i]` picks the product for slot i,
	 * while the tag stays the slot index i.
	 */
	public void loadItems() {
		items2 = new ArrayList<CoinsItem>(20);

		// Defaults make every item an unavailable in-app coin item showing "(Loading)"; the cases
		// below override only what differs.
		for (int i = 0; i < CoinsSubView.itemTagOffset; i++) {
			CoinsItem ci = CoinsItem.create();
			ci.tag = i;
			ci.sheetName = "Shop/CoinPacks";
			ci.isInAppPurchase = true;
			ci.isAvailable = false;
			ci.currency = CoinsSubView.COIN_CURRENCY; // default currency
			ci.priceText = "(Loading)";
			switch (CoinsSubView.itemOrder[i]) {
			default:
				break;
			case kItemCoinPackOne:
				ci.iconName = "coin_pack_small.png";
				ci.title = "Small Bag of Gold";
				ci.productId = "com.example.battlebow.CoinPackOne";
				ci.packIndex = 2;

				ci.priceText = "0.99";
				break;
			case kItemCoinPackTwo:
				ci.iconName = "coin_pack_medium.png";
				ci.title = "Medium Bag of Gold";
				ci.productId = "com.example.battlebow.CoinPackTwo";
				ci.packIndex = 3;

				ci.priceText = "1.99";
				break;
			case kItemCoinPackThree:
				ci.iconName = "coin_pack_big.png";
				ci.title = "Large Sack of Gold";
				ci.productId = "com.example.battlebow.CoinPackThree";
				ci.packIndex = 4;
				ci.priceText = "2.99";
				break;
			case kItemCoinPackFour:
				ci.iconName = "coin_pack_super.png";
				ci.title = "Huge Sack of Gold";
				ci.productId = "com.example.battlebow.CoinPackFour";
				ci.packIndex = 5;

				ci.priceText = "6.99";
				break;
			case kItemJewelPackOne:
				ci.iconName = "sapphire_pack_small.png";
				ci.title = "Bag of Sapphires";
				ci.productId = "com.example.battlebow.JewelPackOne";
				ci.packIndex = 0;
				ci.currency = CoinsSubView.SAPPHIRE_CURRENCY;
				ci.priceText = "0.99";
				break;
			case kItemJewelPackTwo:
				ci.iconName = "sapphire_pack_big.png";
				ci.title = "Big Bag of Sapphires";
				ci.productId = "com.example.battlebow.JewelPackTwo";
				ci.packIndex = 1;
				ci.currency = CoinsSubView.SAPPHIRE_CURRENCY;
				ci.priceText = "2.99";
				break;
			// The free item reuses the first sapphire pack's product id, but since it is not an
			// in-app item it never gets a reward lookup or sku match.
			case kItemJewelPackFree:
				ci.iconName = "sapphire_pack_small.png";
				ci.title = "FREE Sapphires";
				ci.productId = "com.example.battlebow.JewelPackOne";
				ci.packIndex = 0;
				ci.currency = CoinsSubView.SAPPHIRE_CURRENCY;
				ci.jewelPrice = 0;
				ci.isInAppPurchase = false;
				break;
			case kItemJewelPackExchange:
				ci.iconName = "coin_pack_small.png";
				ci.title = "100 Gold";
				ci.priceText = "1";
				ci.packIndex = 6;
				ci.currency = CoinsSubView.COIN_CURRENCY;
				ci.rewardAmount = 100;
				ci.jewelPrice = 1.0f;
				ci.isInAppPurchase = false;
				break;
			case kItemJewelPackExchangeFive:
				ci.iconName = "coin_pack_small.png";
				ci.title = "500 Gold";
				ci.priceText = "5";
				ci.packIndex = 6;
				ci.currency = CoinsSubView.COIN_CURRENCY;
				ci.rewardAmount = 500;
				ci.jewelPrice = 5.0f;
				ci.isInAppPurchase = false;
				break;
			}

			// In-app rewards come from the same table used for purchases, so the shown amount
			// matches the granted one; exchange items keep the amounts set in their cases.
			if (ci.isInAppPurchase) {
				ci.rewardAmount = (Integer) getRewardForIdentifier(ci.productId)
						.get("rewardForIdentifierAmount");
				ci.title = buildItemTitle(ci);
			}

			items2.add(ci);
		}
	}

	/**
	 * The menu is laid out in layer coordinates because it sits at 0,0, and both items hang from
	 * the bottom of the loadout menu bar.
	 */
	public void addDailyRewardMenu() {
		CGSize s = CCDirector.sharedDirector().winSize();
		final CGPoint ss = CGPoint.ccp(28, 4); // spacing between shelf items
		ss.x *= GameState.sharedInstance().getScale();
		CCLabelBMFont dailyRewardLabel = CCLabelBMFont.create(NSString.stringWithFormat(
				"Daily Rewards"), "GentiumGunnar19.fnt");
		MenuItemWithLabel l =  MenuItemWithLabel.itemWithLabel(dailyRewardLabel,
				"Shop/small_button.png", this,
				"buttonDailyRewardPressed");

		l.setScaleX(0.90000004f * GameState.sharedInstance().getScale());
		l.setScaleY(0.6f * GameState.sharedInstance().getScale());
		l.label.setScaleX(l.label.getScaleX() * 0.8f * GameState
				.sharedInstance().getiPadScaleFactor());
		l.label.setScaleY(l.label.getScaleY() * 0.8f * GameState
				.sharedInstance().getiPadScaleFactor());
		l.label.setAnchorPoint(CGPoint.ccp(0.5f, 0.3f));
		l.setPosition(CGPoint.ccp(
				ss.x,
				s.height - GameState
						.sharedInstance().loadoutLayer.menuHeight));
		l.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
		l.label.setColor(GunnarExtensions.WHITE);

		// Tapjoy button
		CCMenuItemSprite button_getsapphires = CCMenuItemSprite
				.item(CCSprite.sprite("Social/tapjoy_get_sapphire.png"),
						CCSprite.sprite("Social/tapjoy_get_sapphire.png"),
						this,
						"toggleGetTapjoySapphireButton");
		button_getsapphires.setScale(0.65f * GameState
				.sharedInstance().getScale());
		button_getsapphires.setPosition(CGPoint.ccp(
				l.getPosition().x
						+ 1.2f * l.contentSize().width
						* l.scaleX(),
				s.height - GameState
						.sharedInstance().loadoutLayer.menuHeight));
		button_getsapphires.setAnchorPoint(CGPoint.ccp(
				0.0f, 1.0f));
		CCMenu dailyRewardMenu = CCMenu.menu(l,
				button_getsapphires);
		dailyRewardMenu.setPosition(CGPoint.ccp(0.0f, 0.0f));

		addChild(dailyRewardMenu, 10);
		updateDailyRewardIcon(l);
	}

	/**
	 * Returns when `loadItems` has not run yet; otherwise it expects the four node lists built in
	 * `buildItemShelves` to match `items2` index for index.
	 */
	public void refreshItems() {
		if (items2 == null)
			return;

		for (int i = 0; i < items2.size(); i++) {
			CoinsItem ci = items2.get(i);
			CCLabelBMFont ll = (CCLabelBMFont) descriptions.get(i);
			CCLabelBMFont buy = (CCLabelBMFont) priceLabels.get(i);
			ll.setString(ci.title);
			buy.setString(ci.priceText);
			if (!ci.isInAppPurchase) // not an IAP item
			{
				CCSprite buysprite = (CCSprite) buyButtons.get(i);

				CCLabelBMFont buylabel = (CCLabelBMFont) buyLabels.get(i);
				// Sapphire-priced buttons grey out when unaffordable, for example the 5-sapphire
				// exchange with 3 sapphires; the free item costs 0 and so is always enabled, with
				// a white label.
				if (ci.jewelPrice > GameState.sharedInstance()
						.getJewels()) {
					buysprite.setColor(GunnarExtensions.GRAY);
					buysprite.setOpacity(90);

					buylabel.setColor(GunnarExtensions.MID_GRAY);
					buylabel.setOpacity(90);
				} else {
					buysprite.setColor(GunnarExtensions.WHITE);
					buysprite.setOpacity(255);

					buylabel.setColor(GunnarExtensions.BLACK);
					buylabel.setOpacity(255);

					if (i == CoinsSubView.itemTags.kItemJewelPackFree
							.ordinal()) {
						buylabel.setColor(GunnarExtensions.WHITE);
					}
				}
			} else if (ci.isAvailable) { // we're connected and have the price
				CCSprite buysprite = (CCSprite) buyButtons.get(i);
				CCLabelBMFont buylabel = (CCLabelBMFont) buyLabels.get(i);
				buysprite.setColor(GunnarExtensions.WHITE);
				buysprite.setOpacity(255);

				buylabel.setColor(GunnarExtensions.BLACK);
				buylabel.setOpacity(255);

				if (i == CoinsSubView.itemTags.kItemCoinPackThree
						.ordinal()
						|| i == CoinsSubView.itemTags.kItemJewelPackTwo
								.ordinal()) {
					buylabel.setColor(GunnarExtensions.YELLOW);
				}

			}
			// else they're IAP items and we have no sku yet; don't do
			// anything to the banners
		}
		// Sibling counters are found by tags 2 and 11 on the parent and are only updated when
		// present.
		CoinsShelf cs = (CoinsShelf) this.getParent()
				.getChildByTag(2);
		if (cs != null) {
			cs.updateCoinCount(true);
		}
		JewelsShelf js = (JewelsShelf) this.getParent()
				.getChildByTag(11);
		if (js != null) {
			js.updateJewelCount(true);
		}
		showAvailableLabels();
	}

	/**
	 * Only ever shows price labels, never hides them; hiding is done by `markConnectionFailed`.
	 */
	public void showAvailableLabels() {
		for (int i = 0; i < items2.size(); i++) {
			CoinsItem ci = (CoinsItem) items2.get(i);
			CCLabelBMFont buy = (CCLabelBMFont) priceLabels.get(i);
			if (ci.isInAppPurchase && ci.isAvailable) {
				buy.setVisible(true);
			}
		}
	}

	@Override
	public void onEnter() {
		super.onEnter();

		GameState.sharedInstance().hideAd();

		// Tests bit value 8 of the tutorials-shown mask and sets it before pushing the info scene,
		// so this tutorial appears once.
		if ((GameState.sharedInstance().getTutorialsShown() & 8) == 0) {
			GameState.sharedInstance().addTutorialShown(
					8);
			ArrayList names = new ArrayList();
			names.add("OK");
			String question = NSString
					.stringWithFormat("Coins\n\nHere you can buy Gold Coins and Sapphires.\n"
							+ "Use gold to buy items in the Shop.\n"
							+ "Use Sapphires to unlock new Character Classes\nand to buy Booster Packs.\n\n"
							+ "You can also exchange Sapphires for Gold.");
			BakedScreenScene confirmScene = InfoLayer.createInfoScene(
					question, GameState.sharedInstance().loadoutLayer, -1, this);
			((InfoLayer) confirmScene.layer).addHeading("Tutorial");
			((InfoLayer) confirmScene.layer).addButtons(names);
			CCDirector.sharedDirector().pushScene(confirmScene);
		}

		// Registered here and removed in `onExit`, so spent-sapphire events only refresh the shelf
		// while it is on screen.
		GameState.sharedInstance().addPropertyChangeListener(this);

		// When no skus are loaded yet, a load is started; otherwise `productsLoaded` runs once
		// after 0.2 seconds.
		if (InAppPurchaseManager.getInstance().skus == null) {
			InAppPurchaseManager.getInstance().loadSkus();
		} else {
			// skus are already there; refresh shortly via timer
			this.schedule("productsLoaded", 0.2f);
		}
	}

	@Override
	public void onExit() {
		super.onExit();
		GameState.sharedInstance().removePropertyChangeListener(this);
		GameState.sharedInstance().hideAd();
	}

	public void markConnectionFailed() {
		for (int i = 0; i < items2.size(); ++i) {
			CoinsItem ci = (CoinsItem) items2.get(i);
			if (!ci.isInAppPurchase) // not an IAP item, do not mark as can not connect
			{
				continue;
			}

			ci.title = "(Could not connect)";
			CCLabelBMFont buy = (CCLabelBMFont) priceLabels.get(i);
			buy.setVisible(false);
		}
	}

	/**
	 * Unschedules itself first, so a timed call runs only once; a non-empty sku list marks
	 * available items and refreshes, and an empty list is treated as a failed connection.
	 */
	public void productsLoaded(float dt) {
		this.unschedule("productsLoaded");
		if (InAppPurchaseManager.getInstance().skus.size() > 0) {
			markPurchasedItems();
			refreshItems();
		} else {
			requestTimedOut(null);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent ce) {
		// Matches the property name without regard to case; any other property change is ignored.
		if (ce.getPropertyName().equalsIgnoreCase("jewelswerespent")) {
			markPurchasedItems();
			refreshItems();
		}
	}
	
	/**
	 * Each in-app item whose product id matches a sku becomes available and gets its reward title
	 * again, which also replaces a "(Could not connect)" title; `isAvailable` is never set back to
	 * false here.
	 */
	public void markPurchasedItems() {
		if (items2 == null) {
			return;
		}
		
		for (CoinsItem ci : items2) {
			if (!ci.isInAppPurchase) {
				continue;
			}

			for (String sku : (ArrayList<String>) InAppPurchaseManager.getInstance().skus) {
				if (ci.productId.equals(sku)) { // there's a sku for our item
					ci.title = buildItemTitle(ci);
					ci.isAvailable = true;
				}
			}
		}
	}

	/**
	 * Replaces every in-app title with the failure text and hides those prices, then redraws;
	 * exchange and free items are left as they are.
	 */
	public void requestTimedOut(Object notification) {
		markConnectionFailed();
		refreshItems();
	}

	public void toggleGetTapjoySapphireButton(Object sender) {
		TapjoyWrapper.openDiscoverPage();
	}
}
