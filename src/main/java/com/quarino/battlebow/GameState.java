/*
 * Holds the player's whole progress in one shared instance. This covers coins and jewels, a
 * 15-slot item bag with an overflow list, the per-hero stats and equipped items, the four active
 * quests, the shop stock, the blessing and daily-reward timers and the game settings.
 * loadGameState reads GameState.json from the app's files folder with a Jackson ObjectMapper and
 * fills in defaults for anything missing. storeGameState writes the same keys back, but only after
 * a load has finished. Coin and jewel changes are pushed to registered PropertyChangeListeners. A
 * sapphire purchase starts in beginPurchase and is delivered later by provideContentForCurrency.
 * Static tables turn hero and weapon tags into weapon types, projectile types, sprite names, icon
 * paths and display names.
 */
package com.quarino.battlebow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.badlogic.gdx.math.MathUtils;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.analytics.tracking.android.EasyTracker;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.ads.MyChartboostDelegate;
import com.quarino.battlebow.ads.TapjoyWrapper;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.iap.InAppPurchaseManager;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.ItemData;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.loadout.QuestsSubView;
import com.quarino.battlebow.loadout.coins.CoinsItem;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.utils.GunnarDateUtils;
import com.quarino.battlebow.utils.GunnarShareUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.utils.javolution.MathLib;

public class GameState {
	/**
	 * All (0) stands for every hero in the shop filters; 1 to 4 are the heroes.
	 */
	public static enum HeroTypes {
		All, kTagHeroCrossbowman, kTagHeroArcheress, kTagHeroSorceress, kTagHeroArtilleryman
	}

	private static final String logTag = GameState.class.getSimpleName();
	/**
	 * When true, a finished quest's xp is split between the heroes in both player slots instead of
	 * going to slot 0 alone.
	 */
	private boolean coop;
	private int wave;
	public static String appLinkString;
	public static String shareMessage;
	public static String appRateString;
	/**
	 * Caches values() so integer hero tags can index it, e.g. heroTypes[3] is kTagHeroSorceress; a
	 * tag outside 0..4 throws ArrayIndexOutOfBoundsException in every method that indexes it.
	 */
	public static final HeroTypes[] heroTypes = HeroTypes.values();
	/**
	 * Built eagerly when the class loads; the constructor reads string resources from the
	 * director's activity, so that activity has to exist by then.
	 */
	private static GameState instance = new GameState();

	private int currentGameScene;
	private int tutorialsShown;
	/**
	 * Currency is kept as double; saved as JSON numbers, it comes back from Jackson as Double,
	 * which loadGameState casts directly.
	 */
	private double coins;
	private double jewels;
	private double jewelsTransactions;
	/**
	 * Bit mask of unlocked heroes, tested against ItemData.heroFlag(tag) and extended with |= when
	 * a hero is bought.
	 */
	private int unlockedHeroes;
	private double blessingBonusAmount;

	/**
	 * Receivers of the "coins", "jewels" and "jewelswerespent" events sent by firePropertyChange.
	 */
	private List propertyListeners;
	private float scaleForDevice;
	private float iPadScaleFactor;
	private boolean iPad;
	private String iPadSuffix;
	private String hdSuffix;
	private boolean restoringIngameScene;
	private GameLayer mainGameLayer;

	private int activeSubview;
	public LoadoutLayer loadoutLayer;
	/**
	 * Fixed 15 bag slots holding item IDs, with -1 marking an empty slot; firstFreeSlot and
	 * hasUsableItem rely on that marker.
	 */
	private ArrayList<Integer> ownedItems;
	/**
	 * Items that did not fit into a free bag slot, appended in arrival order.
	 */
	private ArrayList<Integer> overflowItems;
	/**
	 * Hero tag chosen per player slot: index 0 is player 1, index 1 the second player used in
	 * coop.
	 */
	private ArrayList playerSelectedHeroes;
	private int shopFilterItemType;
	private int shopFilterCharacterType;
	public String lastMessage;
	/**
	 * Four quests whose list position fixes the category: positions 0 and 1 are category 0,
	 * positions 2 and 3 category 1 (see questCategoryOf).
	 */
	private ArrayList activeQuests;
	private ArrayList accomplishedQuests;
	/**
	 * Quests waiting for an on-screen banner; advanceAnnouncement shows them one at a time in FIFO
	 * order.
	 */
	private ArrayList announcementQueue;
	private Stats stats;
	private String mapName;
	private boolean mapHasAnimatedBackground;
	Map settings;
	private boolean adVisible;
	private int rank;
	public ObjectMapper objectMapper;
	/**
	 * One HeroStat per playable hero, at index tag - 1 (Crossbowman at 0, Artilleryman at 3).
	 */
	private ArrayList heroConsistentStats;
	private int nextDailyReward;
	Date lastShopReload;
	private ArrayList rareShop;
	/**
	 * Item IDs stocked by the last refreshRareShop; isInRareShop only consults it for items of
	 * rarity 1 or more.
	 */
	public ArrayList rareShopItems;
	private int targetPlatform;
	private boolean tapjoyIsReachable;
	/**
	 * False until loadGameState completes; storeGameState refuses to write while it is false, so
	 * constructor defaults cannot overwrite a save file.
	 */
	private boolean loaded;
	private ItemData itemData;
	private int blessingDuration;

	Date blessingStarted;
	/**
	 * What a pending sapphire purchase delivers; its runtime type follows pendingPurchaseType: an
	 * Integer coin amount for 0, an EquippableItem for 1, a CoinsItem for 2, an Integer hero tag
	 * for 4.
	 */
	private Object pendingPurchase;
	private int pendingPurchaseType;
	private int tapjoyPopupUserRating;
	private boolean shopFilterLevelActive;
	private int socialActionsTaken;

	Date tapjoyPopupShownDate;
	Date dailyRewardStarted;

	/**
	 * Reached through the static instance field and sharedInstance; it builds a fresh default
	 * state that loadGameState later overwrites.
	 */
	protected GameState() {
		this.mainGameLayer = null;
		this.propertyListeners = new ArrayList<>();
		this.activeSubview = -1;
		this.adVisible = true;
		this.loaded = false;
		// Share and rate strings are static but are reassigned each time an instance is built,
		// e.g. after resetInstance.
		appLinkString = CCDirector.sharedDirector().getActivity().getString(R.string.applinkstring);
		shareMessage = "in #Battlebow, an awesome free game for Android! " + appLinkString;
		appRateString = CCDirector.sharedDirector().getActivity().getString(R.string.appratestring);
		this.iPadScaleFactor = 1.0f;
		// Window width over 320 times iPadScaleFactor (1.0 here); a 480-pixel-wide window gives
		// 1.5. The value is fixed here, unlike getScaleFactor, which recomputes it.
		this.scaleForDevice = getGunnarScaleFactor()
				* this.iPadScaleFactor; // device-specific scaling
		this.hdSuffix = "-ipad";
		this.mapName = "canyon";
		this.mapHasAnimatedBackground = true;
		this.socialActionsTaken = 0;
		// xp level and game currency
		this.rank = 1;
		this.coins = 300;
		this.jewels = 1;
		this.jewelsTransactions = 0;
		this.setNextDailyReward(0);
		this.objectMapper = new ObjectMapper();
		this.setStats(new Stats());
		this.settings = getDefaultSettings();
		this.unlockedHeroes = 4;
		// Items
		this.ownedItems = new ArrayList<>(15);
		this.overflowItems = new ArrayList<>(5);
		this.rareShopItems = new ArrayList<>(20);
		// Epoch placeholders keep these dates non-null, because storeGameState calls getTime() on
		// each of them.
		this.lastShopReload = new Date(0);
		this.tapjoyPopupShownDate = new Date(0);
		this.blessingStarted = new Date(0);
		this.dailyRewardStarted = new Date(0);
		this.tapjoyPopupUserRating = 3;
		// Fills all 15 slots with -1 so the bag starts empty but has its full size; firstFreeSlot
		// needs the -1 markers.
		for (int i = 0; i < 15; i++)
			this.ownedItems.add(-1);
		this.heroConsistentStats = new ArrayList<>();
		// Added in tag order 1..4 so that index = tag - 1 holds, as heroStatForHero and
		// heroStatForSlot assume.
		this.heroConsistentStats.add(HeroStat.heroOfType(1));
		this.heroConsistentStats.add(HeroStat.heroOfType(2));
		this.heroConsistentStats.add(HeroStat.heroOfType(3));
		this.heroConsistentStats.add(HeroStat.heroOfType(4));
		((HeroStat) this.heroConsistentStats.get(0)).heroDoll = defaultHeroDoll(HeroTypes.kTagHeroCrossbowman
				.ordinal());
		((HeroStat) this.heroConsistentStats.get(1)).heroDoll = defaultHeroDoll(HeroTypes.kTagHeroArcheress
				.ordinal());
		((HeroStat) this.heroConsistentStats.get(2)).heroDoll = defaultHeroDoll(HeroTypes.kTagHeroSorceress
				.ordinal());
		((HeroStat) this.heroConsistentStats.get(3)).heroDoll = defaultHeroDoll(HeroTypes.kTagHeroArtilleryman
				.ordinal());
		this.playerSelectedHeroes = new ArrayList<>();
		// Both player slots start on the Crossbowman (tag 1); slot 1 only matters in coop.
		this.playerSelectedHeroes.add(HeroTypes.kTagHeroCrossbowman.ordinal());
		this.playerSelectedHeroes.add(HeroTypes.kTagHeroCrossbowman.ordinal());

		// Slot filter 5 matches every slot in hasAvailableItem and is shown as "Recommend." by
		// equipSlotName.
		this.shopFilterItemType = 5;
		// Must follow the playerSelectedHeroes setup above, since getPlayer1Hero reads index 0 of
		// that list.
		this.shopFilterCharacterType = getPlayer1Hero();

		this.shopFilterLevelActive = true;
		// Quests
		this.activeQuests = new ArrayList<>(3);
		this.announcementQueue = new ArrayList<>(2);
		this.accomplishedQuests = new ArrayList<>(2);

		// Runs on every construction, including the rebuild after resetInstance.
		TapjoyWrapper.registerEarnedPointsListener();
		GunnarShareUtils.init();

	}

	/**
	 * Scans the bag for the first -1 and returns its index, or -1 when all slots hold items. For
	 * example, [7, -1, 3, -1] gives 1.
	 */
	private int firstFreeSlot() {
		int result = -1;
		for (Integer itemID : ownedItems) {
			if (itemID == -1) {
				result = this.ownedItems.indexOf(itemID);
				break;
			}
		}
		return result;
	}

	/**
	 * Shows at most one banner at a time. It does nothing while the game layer's questsShown flag
	 * is set, and sets that flag when it shows one. finishAnnouncement clears the flag and calls
	 * back here for the next quest. mainGameLayer must be non-null whenever the queue is
	 * non-empty.
	 */
	private void advanceAnnouncement() {
		if (this.announcementQueue.size() > 0
				&& !GameState.sharedInstance().mainGameLayer.questsShown) {
			Quest quest = (Quest) this.announcementQueue.get(0);
			this.announcementQueue.remove(0);
			GameState.sharedInstance().mainGameLayer.questsShown = true;
			// A quest whose count equals totalCount gets the completion banner; any other count
			// gets the progress banner.
			if (quest.count == quest.totalCount)
				GameState.sharedInstance().mainGameLayer.showQuestComplete(quest);
			else
				GameState.sharedInstance().mainGameLayer.showQuestProgress(quest);
		}
	}

	/**
	 * Jackson reads JSON decimals as Double, so the value is unboxed and then narrowed; null or a
	 * non-Double throws, which loadGameState catches.
	 */
	private float toFloat(Object value) {
		return (float) (double) ((Double) value);
	}

	/**
	 * Maps a hero tag and weapon slot 0..2 to a GameLayer.WeaponTypes ordinal. For example, (2, 1)
	 * gives kTagWeaponBowBurning. The All tag and any other slot number fall through with 0.
	 */
	public static int weaponTypeFor(int heroIndex, int weaponIndex) {
		int result = 0;
		switch (heroTypes[heroIndex]) {
		case kTagHeroCrossbowman:
			switch (weaponIndex) {
			case 0:
				result = GameLayer.WeaponTypes.kTagWeaponCrossbow.ordinal();
				break;
			case 1:
				result = GameLayer.WeaponTypes.kTagWeaponCrossbowSticky
						.ordinal();
				break;
			case 2:
				result = GameLayer.WeaponTypes.kTagWeaponCrossbowHeavy
						.ordinal();
				break;
			default:
				break;
			}
			break;

		case kTagHeroArcheress:
			switch (weaponIndex) {
			case 0:
				result = GameLayer.WeaponTypes.kTagWeaponBow.ordinal();
				break;
			case 1:
				result = GameLayer.WeaponTypes.kTagWeaponBowBurning.ordinal();
				break;
			case 2:
				result = GameLayer.WeaponTypes.kTagWeaponBowSpread.ordinal();
				break;
			default:
				break;
			}
			break;

		case kTagHeroSorceress:
			switch (weaponIndex) {
			case 0:
				result = GameLayer.WeaponTypes.kTagWeaponStaffLightning
						.ordinal();
				break;
			case 1:
				result = GameLayer.WeaponTypes.kTagWeaponStaffFireball
						.ordinal();
				break;
			case 2:
				result = GameLayer.WeaponTypes.kTagWeaponStaffPsychoBolt
						.ordinal();
				break;
			default:
				break;
			}
			break;

		case kTagHeroArtilleryman:
			switch (weaponIndex) {
			case 0:
				result = GameLayer.WeaponTypes.kTagWeaponCannon.ordinal();
				break;
			case 1:
				result = GameLayer.WeaponTypes.kTagWeaponCannonGrenade
						.ordinal();
				break;
			case 2:
				result = GameLayer.WeaponTypes.kTagWeaponCannonBuckshot
						.ordinal();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Locks on the class, the same monitor used by resetInstance, storeGameState and
	 * loadGameState, and rebuilds the instance if resetInstance cleared it.
	 */
	public static GameState sharedInstance() {
		synchronized (GameState.class) {
			if (GameState.instance == null)
				GameState.instance = new GameState();
			return GameState.instance;
		}
	}

	/**
	 * Rebuilds HeroStat objects from the plain maps Jackson produces for the saved
	 * heroConsistentStats list, keeping their order.
	 */
	private static ArrayList heroStatsFromMaps(ArrayList aMaps) {
		ArrayList result = new ArrayList();
		for (int i = 0; i < aMaps.size(); i++) {
			result.add(new HeroStat((Map) aMaps.get(i)));
		}
		return result;
	}

	/**
	 * Calls each listener directly rather than through PropertyChangeSupport, so events whose old
	 * and new values are equal are still delivered. All callers here pass the current value twice.
	 * The sender argument is ignored and the event source is always this instance. A listener that
	 * adds or removes listeners during its callback would make the iterator throw
	 * ConcurrentModificationException.
	 */
	private void firePropertyChange(Object sender, String identifier,
			double oldValue, double newValue) {
		Iterator iterator = propertyListeners.iterator();
		while (iterator.hasNext()) {
			PropertyChangeListener listener = (PropertyChangeListener) iterator.next();
			listener.propertyChange(new PropertyChangeEvent(this, identifier,
					oldValue, newValue));

		}
	}

	/**
	 * A quest counts as new unless an active quest has both the same questIndex and the same
	 * questCategory; the scan does not stop at the first match.
	 */
	private boolean isNewQuest(Quest aQuest) {
		boolean result = true;
		Iterator questIter = this.activeQuests.iterator();
		while (questIter.hasNext()) {
			Quest activeQuest = (Quest) questIter.next();
			if (activeQuest.questIndex == aQuest.questIndex
					&& activeQuest.questCategory == aQuest.questCategory) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Same hero/slot layout as weaponTypeFor, so weaponTypeFor(h, i) and projectileTypeFor(h, i)
	 * describe the same weapon and what it fires; getWeaponIconName relies on that pairing.
	 */
	public static int projectileTypeFor(int heroIndex, int weaponIndex) {
		int result = 0;
		switch (heroTypes[heroIndex]) {
		case kTagHeroCrossbowman:
			switch (weaponIndex) {
			case 0:
				result = GameLayer.ProjectileTypes.kTagProjectileTypeBolt
						.ordinal();
				break;
			case 1:
				result = GameLayer.ProjectileTypes.kTagProjectileTypeStickyBolt
						.ordinal();
				break;
			case 2:
				result = GameLayer.ProjectileTypes.kTagProjectileTypeHeavyBolt
						.ordinal();
				break;
			default:
				break;
			}
			break;
		case kTagHeroArcheress:
			switch (weaponIndex) {
			case 0:
				result = GameLayer.ProjectileTypes.kTagProjectileTypeArrow
						.ordinal();
				break;
			case 1:
				result = GameLayer.ProjectileTypes.kTagProjectileTypeBurningArrow
						.ordinal();
				break;
			case 2:
				result = GameLayer.ProjectileTypes.kTagProjectileTypeSpreadArrow
						.ordinal();
				break;
			default:
				break;
			}
			break;
		case kTagHeroSorceress:
			switch (weaponIndex) {
			case 0:
				result = GameLayer.ProjectileTypes.kTagProjectileTypeLightning
						.ordinal();
				break;
			case 1:
				result = GameLayer.ProjectileTypes.kTagProjectileTypeFireball
						.ordinal();
				break;
			case 2:
				result = GameLayer.ProjectileTypes.kTagProjectileTypePsychoBolt
						.ordinal();
				break;
			default:
				break;
			}
			break;
		case kTagHeroArtilleryman:
			switch (weaponIndex) {
			case 0:
				result = GameLayer.ProjectileTypes.kTagProjectileTypeCannonball
						.ordinal();
				break;
			case 1:
				result = GameLayer.ProjectileTypes.kTagProjectileTypeGrenade
						.ordinal();
				break;
			case 2:
				result = GameLayer.ProjectileTypes.kTagProjectileTypeBuckshot
						.ordinal();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Jackson reads a JSON integer as Integer when it fits and as Long otherwise. A real timestamp
	 * comes back as Long, but a Date(0) saved as 0 comes back as Integer, so both are accepted.
	 */
	private long toLong(Object value) {
		long result;
		if (value instanceof Long) {
			result = (Long) value;
		} else {
			result = (Integer) value;
		}
		return result;
	}

	/**
	 * Rebuilds Quest objects from the saved list of maps, keeping their positions, which fix each
	 * quest's category.
	 */
	private static ArrayList questsFromMaps(ArrayList aMaps) {
		ArrayList result = new ArrayList();
		for (int i = 0; i < aMaps.size(); i++) {
			result.add(new Quest((Map) aMaps.get(i)));
		}
		return result;
	}

	/**
	 * The next sharedInstance call builds a fresh default GameState; nothing is loaded until
	 * loadGameState runs again.
	 */
	public static void resetInstance() {
		synchronized (GameState.class) {
			GameState.instance = null;
		}
	}

	/**
	 * Indexes GameLayer.projectileTypes with the tag, so an out-of-range tag throws before the
	 * switch. Types without a case of their own get "arrow", and kTagProjectileTypeRock reuses the
	 * "cannonball" sprite.
	 */
	public static String projectileSpriteName(int projectileTag) {
		String name = "arrow";
		GameLayer.ProjectileTypes value = GameLayer.projectileTypes[projectileTag];
		switch (value) {
		case kTagProjectileTypeArrow:
			name = "arrow";
			break;
		case kTagProjectileTypeBurningArrow:
			name = "arrow_burning";
			break;
		case kTagProjectileTypeSpreadArrow:
			name = "arrow_metal";
			break;
		case kTagProjectileTypeCannonball:
			name = "cannonball_bronze";
			break;
		case kTagProjectileTypeGrenade:
			name = "grenade";
			break;
		case kTagProjectileTypeBuckshot:
			name = "buckshot";
			break;
		case kTagProjectileTypeBolt:
			name = "bolt";
			break;
		case kTagProjectileTypeStickyBolt:
			name = "bolt_grenade";
			break;
		case kTagProjectileTypeHeavyBolt:
			name = "bolt_straight";
			break;
		case kTagProjectileTypeLightning:
			name = "lightning_beam_0";
			break;
		case kTagProjectileTypeFireball:
			name = "fireball";
			break;
		case kTagProjectileTypePsychoBolt:
			name = "psychobolt";
			break;
		case kTagProjectileTypeLightningBall:
			name = "lightning_ball_0";
			break;
		case kTagProjectileTypeRock:
			name = "cannonball";
			break;
		default:
			name = "arrow";
			break;
		}
		return name;
	}

	/**
	 * Lowercase name used in prompts and analytics. The All case falls into default, which only
	 * breaks, so it still returns "all".
	 */
	public static String heroTypeName(int heroTag) {
		String name = "crossbowman";
		HeroTypes value = heroTypes[heroTag];
		switch (value) {
		case kTagHeroCrossbowman:
			name = "crossbowman";
			break;
		case kTagHeroArcheress:
			name = "archeress";
			break;
		case kTagHeroSorceress:
			name = "sorceress";
			break;
		case kTagHeroArtilleryman:
			name = "artilleryman";
			break;
		case All:
			name = "all";
		default:
			break;
		}
		return name;
	}

	/**
	 * Upper-cases only the first letter, e.g. tag 3 gives "Sorceress"; useItem puts this into its
	 * equip prompt.
	 */
	public static String capitalizedHeroTypeName(int heroTag) {
		char[] arr = heroTypeName(heroTag).toCharArray();
		arr[0] = Character.toUpperCase(arr[0]);
		return new String(arr);
	}

	/**
	 * Names for equip slot tags; -1 is the all-slots filter, 5 the recommended filter, and an
	 * unknown tag gives an empty string.
	 */
	public static String equipSlotName(int equipSlotTag) {
		String result = "";
		switch (equipSlotTag) {
		case -1:
			result = "All";
			break;
		case 2:
			result = "Armor";
			break;
		case 0:
			result = "Ranged";
			break;
		case 1:
			result = "Melee";
			break;
		case 3:
			result = "Neck";
			break;
		case 4:
			result = "Finger";
			break;
		case 5:
			result = "Recommend.";
			break;
		case 6:
			result = "Special";
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Player-facing names. The psycho bolt is shown as "Lurid Bolt", and the rock shares the
	 * "Cannonball" label.
	 */
	public static String projectileDisplayName(int projectileTag) {
		String result = "Arrow";
		GameLayer.ProjectileTypes value = GameLayer.projectileTypes[projectileTag];
		switch (value) {
		case kTagProjectileTypeArrow:
			result = "Arrow";
			break;
		case kTagProjectileTypeBurningArrow:
			result = "Burning Arrow";
			break;
		case kTagProjectileTypeSpreadArrow:
			result = "Spread Arrow";
			break;
		case kTagProjectileTypeCannonball:
			result = "Cannonball";
			break;
		case kTagProjectileTypeGrenade:
			result = "Grenade";
			break;
		case kTagProjectileTypeBuckshot:
			result = "Buckshot";
			break;
		case kTagProjectileTypeBolt:
			result = "Bolt";
			break;
		case kTagProjectileTypeStickyBolt:
			result = "Sticky Bolt";
			break;
		case kTagProjectileTypeHeavyBolt:
			result = "Heavy Bolt";
			break;
		case kTagProjectileTypeLightning:
			result = "Lightning";
			break;
		case kTagProjectileTypeFireball:
			result = "Fireball";
			break;
		case kTagProjectileTypePsychoBolt:
			result = "Lurid Bolt";
			break;
		case kTagProjectileTypeLightningBall:
			result = "Lightningball";
			break;
		case kTagProjectileTypeRock:
			result = "Cannonball";
			break;

		default:
			break;
		}
		return result;
	}

	/**
	 * The app's internal files folder; GameState.json is read from and written to this folder.
	 */
	public static File saveDirectory() {
		Context activity = CCDirector.sharedDirector().getActivity();
		File file = new File(activity.getFilesDir().getAbsolutePath());
		return file;
	}

	/**
	 * Lightning, spread arrow and buckshot have dedicated icons under CharacterSubview. Every
	 * other type uses its sprite name under Projectiles/, e.g. a fireball gives
	 * "Projectiles/fireball".
	 */
	public static String projectileIconPath(int projectileTag) {
		String suffix = projectileSpriteName(projectileTag);
		if (projectileTag == GameLayer.ProjectileTypes.kTagProjectileTypeLightning
				.ordinal())
			return "CharacterSubview/lightning_icon";
		else if (projectileTag == GameLayer.ProjectileTypes.kTagProjectileTypeSpreadArrow
				.ordinal())
			return "CharacterSubview/arrow_metal_icon";
		else if (projectileTag == GameLayer.ProjectileTypes.kTagProjectileTypeBuckshot
				.ordinal())
			return "CharacterSubview/buckshot_icon";
		else
			return "Projectiles/" + suffix;

	}

	/**
	 * The icon of the projectile that a ranged weapon type fires, found through the heroes'
	 * weapon tables.
	 */
	public static String getWeaponIconName(int weaponType) {
		// Starts at tag 1 to skip All; each of the 12 hero/slot pairs yields a defined ranged
		// type, so the first match wins, and a type outside those tables, such as a sword type,
		// gives null.
		for (int hero = 1; hero < heroTypes.length; hero++)
			for (int i = 0; i < 3; i++)
				if (weaponTypeFor(hero, i) == weaponType)
					return projectileIconPath(projectileTypeFor(hero, i));
		return null;
	}

	/**
	 * Per-hero limit looked up by tag; the All tag gets 0.
	 */
	public static int heroUpgradeCap(int heroTypeIndex) {
		int result = 0;
		HeroTypes type = heroTypes[heroTypeIndex];
		switch (type) {
		case kTagHeroCrossbowman:
			result = 1;
			break;
		case kTagHeroArcheress:
			result = 10;
			break;
		case kTagHeroSorceress:
			result = 20;
			break;
		case kTagHeroArtilleryman:
			result = 10;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Melee weapon type for each hero, kept outside the three ranged slots of weaponTypeFor; the
	 * All tag gets ordinal 0.
	 */
	public static int swordTypeFor(int heroTypeIndex) {
		int result = 0;
		HeroTypes type = heroTypes[heroTypeIndex];

		switch (type) {
		case kTagHeroCrossbowman:
			result = GameLayer.WeaponTypes.kTagWeaponSwordCrossbowman
					.ordinal();
			break;
		case kTagHeroArcheress:
			result = GameLayer.WeaponTypes.kTagWeaponSwordArcheress.ordinal();
			break;
		case kTagHeroSorceress:
			result = GameLayer.WeaponTypes.kTagWeaponSwordSorceress.ordinal();
			break;
		case kTagHeroArtilleryman:
			result = GameLayer.WeaponTypes.kTagWeaponAxeArtilleryman.ordinal();
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Five entries in slot order: 0 ranged, 1 melee, 2 armor, 3 neck, 4 finger. Nonzero values are
	 * item IDs and 0 means an empty slot, which equipItem and replaceHero skip. The All tag gets
	 * an empty list.
	 */
	private ArrayList defaultHeroDoll(int heroTypeIndex) {
		ArrayList result = new ArrayList();
		HeroTypes type = heroTypes[heroTypeIndex];

		switch (type) {
		case kTagHeroCrossbowman:
			result.add(3);
			result.add(1);
			result.add(0);
			result.add(0);
			result.add(0);
			break;
		case kTagHeroArcheress:
			result.add(4);
			result.add(1);
			result.add(0);
			result.add(0);
			result.add(0);
			break;
		case kTagHeroSorceress:
			result.add(2);
			result.add(0);
			result.add(0);
			result.add(0);
			result.add(0);
			break;
		case kTagHeroArtilleryman:
			result.add(5);
			result.add(61);
			result.add(0);
			result.add(0);
			result.add(0);
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Turns a position in activeQuests into a category: positions 0 and 1 give 0, and positions 2
	 * and up give 1.
	 */
	private int questCategoryOf(int questListIndex) {
		return (questListIndex < 2) ? 0 : 1;
	}

	/**
	 * CCRANDOM_0_1 times the pool size, floored, picks a quest index: 0..16 for category 0 and
	 * 0..27 for category 1. Any other category always gives 0.
	 */
	private int randomQuestIndex(int questCategoryIndex) {
		int result = 0;
		if (questCategoryIndex == 0)
			result = (int) MathLib.floor(MathLib.CCRANDOM_0_1() * 17);
		else if (questCategoryIndex == 1)
			result = (int) MathLib.floor(MathLib.CCRANDOM_0_1() * 28);
		return result;
	}

	public boolean isShopFilterLevelActive() {
		return shopFilterLevelActive;
	}

	public boolean isRestoringIngameScene() {
		return restoringIngameScene;
	}

	public void showTapjoyOffers() {
		TapjoyWrapper.requestFullScreenAd();
	}

	/**
	 * Sends the current jewel count as both old and new value, so listeners get a signal that a
	 * spend finished rather than a change of amount.
	 */
	public void notifyJewelsSpent() {
		this.firePropertyChange(this, "jewelswerespent", this.jewels,
				this.jewels);
	}

	/**
	 * Dialogs have to be built on Android's UI thread, so the builder runs through runOnUiThread.
	 * The OK button has an empty handler and simply closes the dialog. Exceptions from posting are
	 * swallowed.
	 */
	public void showSapphireError() {
		try {
			CCDirector.sharedDirector().getActivity()
					.runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(CCDirector.sharedDirector()
									.getActivity()).setTitle(
									"Cannot Award Sapphires!").setMessage(
									"Please make sure you are online and try again.")
									.setNeutralButton("OK", new OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											
										}
									}).show();
						}
					});
		} catch (Exception e) {
		}

	}

	/**
	 * Re-sends both currency values unchanged so listeners refresh their displays.
	 */
	public void notifyCurrencyChanged() {
		firePropertyChange(this, "coins", this.coins, this.coins);
		firePropertyChange(this, "jewels", this.jewels, this.jewels);
	}

	/**
	 * Alternates on each call: with the flag set, it shows a Chartboost interstitial and clears
	 * the flag; otherwise it only sets the flag again. Starting from the constructor's true, calls
	 * 1, 3, 5 and so on show an ad.
	 */
	public void toggleAd() {
		if (!adVisible) {
			adVisible = true;
		} else {
			MyChartboostDelegate.getSharedDelegate().showInterstitialAd();
			adVisible = false;
		}
	}

	public void hideAd() {
		TapjoyWrapper.setAdVisible(false);
	}

	public void showAd() {
		TapjoyWrapper.setAdVisible(true);
	}

	long elapsedSince(Date lastSession, int unitOfTime) {
		Date now = new Date();
		long elapsed = elapsedBetween(lastSession, now, unitOfTime);
		return elapsed;
	}

	/**
	 * Passes the raw millisecond difference to convertMillis with the given unit code; the
	 * difference is negative when end is before start.
	 */
	long elapsedBetween(Date start, Date end, int unitOfTime) {
		long diffInMillis = end.getTime() - start.getTime();
		return GunnarDateUtils.convertMillis(unitOfTime, diffInMillis);
	}

	/**
	 * Reads the hero tag chosen in a player slot, clamps it to 1..4 and subtracts 1 to index
	 * heroConsistentStats. A slot holding 0 (All) therefore falls back to the Crossbowman's stats
	 * at index 0.
	 */
	public HeroStat heroStatForSlot(int heroSlot) {
		int wantedTypeTag = MathUtils.clamp((Integer) this.playerSelectedHeroes
				.get(heroSlot), 1,
				HeroTypes.kTagHeroArtilleryman.ordinal());
		int index = wantedTypeTag - 1;
		HeroStat result = (HeroStat) this.heroConsistentStats.get(index);
		return result;
	}

	/**
	 * Clamps at zero through a second setCoins call, so listeners get two events: 100 coins minus
	 * 150 sends -50 first, then 0.
	 */
	public void deductCoins(double coins) {
		this.setCoins(this.coins - coins);
		if (this.coins < 0)
			this.setCoins(0);

	}

	/**
	 * Passes specialTag -1, so only quests whose own specialTag is the -1 wildcard can advance
	 * through this entry point.
	 */
	public void progressQuests(int questType, int enemyType, int killType,
			int playerType) {
		progressQuestsWithTag(questType, enemyType, killType, playerType, -1);
	}

	/**
	 * A quest field set to -1 matches any value; every other field must equal the argument. Each
	 * match adds one to the count. A quest that reaches totalCount is recorded as accomplished,
	 * pays its gold and xp, and is queued for replacement. Otherwise, every notifyAmount-th count
	 * gets a progress banner. notifyAmount must be nonzero, because % by zero throws
	 * ArithmeticException.
	 */
	public void progressQuestsWithTag(int questType, int enemyType,
			int killType, int playerType, int specialTagValue) {
		ArrayList finishedQuests = new ArrayList();
		for (Quest usedQuest : (ArrayList<Quest>)this.activeQuests) {
			if (usedQuest.questType == questType
					&& (usedQuest.enemyType == -1 || usedQuest.enemyType == enemyType)
					&& (usedQuest.killType == -1 || usedQuest.killType == killType)
					&& (usedQuest.playerType == -1 || usedQuest.playerType == playerType)
					&& (usedQuest.specialTag == -1 || usedQuest.specialTag == specialTagValue)) {
				usedQuest.count += 1;
				if (usedQuest.count >= usedQuest.totalCount) {
					this.accomplishedQuests.add(usedQuest);
					finishedQuests.add(usedQuest);
					// Gold is added to the field directly instead of through setCoins, so no
					// "coins" event is sent here.
					this.coins += usedQuest.goldReward;
					HeroStat wantedStat = heroStatForSlot(0);
					// In coop each selected hero gets 0.75 of the reward, e.g. 100 xp gives 75 to
					// each. If both slots hold the same hero, that one HeroStat receives both
					// shares.
					if (this.isCoop()) {
						HeroStat otherStat = heroStatForSlot(1);
						wantedStat.xp += 0.75f * usedQuest.xpReward;
						otherStat.xp += 0.75f * usedQuest.xpReward;
					} else {
						wantedStat.xp += usedQuest.xpReward;
					}
				} else if (usedQuest.count % usedQuest.notifyAmount == 0) {
					announcementQueue.add(usedQuest);
					advanceAnnouncement();
				}
			}

		}
		// Each finished quest is swapped, in its own list position, for a random quest of that
		// position's category, so activeQuests keeps its size and category layout.
		for (Quest usedQuest : (ArrayList<Quest>)finishedQuests) {
			this.stats.questsFinished += 1;
			int indexToReplace = this.activeQuests.indexOf(usedQuest);
			this.replaceQuest(indexToReplace);
			this.announcementQueue.add(usedQuest);
			this.advanceAnnouncement();
		}
	}

	/**
	 * Only records the purchase, shows the waiting HUD and asks Tapjoy to spend the price; the
	 * jewels field is not changed here. The content is delivered later by
	 * provideContentForCurrency. A second call before delivery overwrites the pending purchase.
	 */
	public void beginPurchase(int price, int purchaseType,
			Object thingBeingPurchased) {
		this.pendingPurchase = thingBeingPurchased;
		this.pendingPurchaseType = purchaseType;
		InAppPurchaseManager.getInstance().showHUD("",
				"Spending Sapphires...");
		onJewelsSpent(price);

	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.propertyListeners.add(listener);
	}

	public void share(String message) {
		GunnarShareUtils.share("Battlebow", message);
	}

	/**
	 * Same UI-thread dialog as showSapphireError, with caller-supplied title and message; failures
	 * to post are swallowed.
	 */
	public void showAlert(final String pTitle, final String pMessage) {
		try {
			CCDirector.sharedDirector().getActivity()
					.runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(CCDirector.sharedDirector()
									.getActivity()).setTitle(pTitle).setMessage(
									pMessage).setNeutralButton("OK",
									new OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											
										}
									}).show();
						}
					});
		} catch (Exception e) {
		}
	}

	/**
	 * Items below rarity 1 always count as stocked. Items of rarity 1 or more must have their ID
	 * in rareShopItems. The IDs are compared through Number.intValue, since a list loaded from
	 * JSON holds whatever numeric type Jackson chose. For example, rarity 0.5 gives true, and
	 * rarity 2 with ID 40 gives true only if 40 is listed.
	 */
	public boolean isInRareShop(EquippableItem query) {
		boolean result = false;
		if (query.rarity >= 1.0F) {
			boolean exists = false;
			Iterator iter = this.rareShopItems.iterator();
			while (iter.hasNext()) {
				Number num = (Number) iter.next();
				if (num.intValue() == query.itemId) {
					exists = true;
				}
			}
			if (!exists)
				return result;
		}
		result = true;
		return result;
	}

	/**
	 * False when the hero cannot wear the item at all. Otherwise the item is compared with
	 * whatever the hero wears in that slot. A higher level wins, and an equal level needs a higher
	 * rarity. If itemById gives null for the equipped ID, the result stays true. Example: worn
	 * level 3, rarity 1; a level 3, rarity 2 item gives true, and a level 2 item gives false.
	 */
	public boolean canEquipToHero(EquippableItem query, int heroType) {
		boolean result = true;
		if (query.canEquipByHero(heroType) == false) {
			result = false;
		} else {
			int itemID = ((Integer) sharedInstance().heroStatForHero(heroType).heroDoll
					.get(query.type)).intValue();
			EquippableItem currentItem = getItemData().itemById(itemID);
			if (currentItem != null)
				if (currentItem.level < query.level) {
					result = true;
				} else if (!(currentItem.level == query.level && currentItem.rarity < query.rarity))
					result = false;
		}
		return result;
	}

	/**
	 * Uses the hero the item targets when that tag is positive and can equip it; otherwise falls
	 * back to player 1's selected hero.
	 */
	public int preferredHero(EquippableItem query) {
		int result = query.targetHeroType();
		if (result <= 0 || !query.canEquipByHero(result))
			result = GameState.sharedInstance().getPlayer1Hero();
		return result;
	}

	/**
	 * True when the item is equipped on that hero.
	 */
	public boolean characterHasItem(EquippableItem item, int heroType) {
		return heroStatForHero(heroType).heroDoll.contains(item.itemId);
	}

	/**
	 * Clamps the tag to 1..4 before subtracting 1, so 0 maps to the Crossbowman and 7 to the
	 * Artilleryman instead of failing.
	 */
	public HeroStat heroStatForHero(int wantedTypeTag) {
		int index = MathUtils.clamp(wantedTypeTag, 1,
				HeroTypes.kTagHeroArtilleryman.ordinal());
		index--;
		HeroStat result = ((HeroStat) this.heroConsistentStats.get(index));
		return result;
	}

	/**
	 * The item previously in the slot goes back to the bag when its ID is positive, and the new ID
	 * replaces it. This method leaves any bag entry of the new item untouched.
	 */
	public void equipItem(EquippableItem newItem, int heroType) {
		HeroStat wantedStat = heroStatForHero(heroType);
		int previousID = ((Integer) wantedStat.heroDoll.get(newItem.type))
				.intValue();
		if (previousID > 0)
			addItemToBag(previousID);
		wantedStat.heroDoll.set(newItem.type, newItem.itemId);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.propertyListeners.remove(listener);
	}

	/**
	 * Recomputes from the current window width on each call, unlike getScale, which returns the
	 * value fixed at construction.
	 */
	public float getScaleFactor() {
		return getGunnarScaleFactor();
	}

	/**
	 * An item aimed at a hero who can wear it, outside category 1, opens a NO/YES equip prompt
	 * with tag 3. The loadout subview, passed as the MenuConfirmProtocol, receives the answer. Any
	 * other item goes straight to the bag, and category 1 items also show an "Item received"
	 * notice. loadoutLayer must be set before this runs.
	 */
	public void useItem(EquippableItem item) {
		int targetHeroByItemType = item.targetHeroType();
		ArrayList choices;
		BakedScreenScene scene;
		if ((targetHeroByItemType > 0) && (item.canEquipByHero(targetHeroByItemType)) && (item.category != 1)) {
			choices = new ArrayList();
			choices.add("NO");
			choices.add("YES");
			scene = ConfirmLayer.createScene(NSString.stringWithFormat("Equip the %s\nwith this item?", new Object[] { capitalizedHeroTypeName(targetHeroByItemType) }), sharedInstance().loadoutLayer, 3, (MenuConfirmProtocol)this.loadoutLayer.subview);
			((ConfirmLayer)scene.layer).addButtons(choices);
			CCDirector.sharedDirector().pushScene(scene);
		} else {
			sharedInstance().addItemToBag(item.itemId);
			if (item.category == 1) {
				choices = new ArrayList();
				choices.add("OK");
				scene = ConfirmLayer.createScene(NSString.stringWithFormat("Item received:\n%s", new Object[] { item.name }), sharedInstance().loadoutLayer, 0, (MenuConfirmProtocol)this.loadoutLayer.subview);
				((ConfirmLayer)scene.layer).addButtons(choices);
				CCDirector.sharedDirector().pushScene(scene);
			}
		}
	}

	public float getScale() {
		return scaleForDevice;
	}

	// HUD offsets and icons follow the device scale.
	public float getOffsetScale() {
		return scaleForDevice;
	}

	public float getIconScale() {
		return scaleForDevice;
	}

	/**
	 * ORs the flag into the bitmask, so flags accumulate: 0x1 followed by 0x1000 gives 0x1001, and
	 * restoreSession tests the 0x1000 bit.
	 */
	public void addTutorialShown(int tutorialFlag){
		tutorialsShown = tutorialsShown | tutorialFlag;
	}

	public String currentMapName() {
		return mapName;
	}
	
	/**
	 * Puts the ID in the first empty slot, or appends it to overflowItems when all 15 slots are
	 * full. IDs of zero or below are rejected. The assert only fires when assertions are enabled;
	 * otherwise such a call simply does nothing.
	 */
	public void addItemToBag(int itemID) {
		if (itemID <= 0) {
			assert itemID > 0:"GameState: cannot put itemID Zero into bag.";
		} else {
			int freeSlot = firstFreeSlot();
			if (freeSlot >= 0)
				ownedItems.set(freeSlot, itemID);
			else
				overflowItems.add(itemID);
		}
	}

	/**
	 * Recomputes the item stat totals of all four heroes, e.g. after dolls were changed or loaded.
	 */
	public void refreshHeroStats() {
		for (HeroStat aStat : (ArrayList<HeroStat>)heroConsistentStats) {
			aStat.updateItemStatsSum();
		}
		
	}

	/**
	 * Waves below 40 use the animated canyon map; wave 40 and later use the static castle map. For
	 * example, wave 39 gives canyon and wave 40 gives castle.
	 */
	public void updateMapForWave() {
		// This is the switch for Map IDs
		if (wave<40){
			mapName = "canyon";
			mapHasAnimatedBackground = true;
		} else {
			mapName = "castle";
			mapHasAnimatedBackground = false;
		}
	}

	public ArrayList getAccomplishedQuests() {
		return accomplishedQuests;
	}

	public ArrayList getActiveQuests() {
		return activeQuests;
	}

	public int getActiveSubview() {
		return activeSubview;
	}

	public ArrayList getAnnouncementQueue() {
		return announcementQueue;
	}

	public double getBlessingBonusAmount() {
		return blessingBonusAmount;
	}

	public int getBlessingDuration() {
		return blessingDuration;
	}

	public String getBlessingRemainingTime() {
		// Adds the blessing length in minutes, times 60, to the interval since blessingStarted and
		// takes the absolute value. The total is then split into hours, minutes and seconds, e.g.
		// 3725 gives "01:02:05".
		long temp = MathLib.abs(blessingDuration * 60 + GunnarDateUtils.timeIntervalSinceNow(blessingStarted));
		int hours = (int) (temp / 3600);
		int minutes = (int) ((temp % 3600) / 60);
		int seconds = (int) (temp % 60);
		return NSString.stringWithFormat("%02d:%02d:%02d", hours, minutes , seconds);
	}

	public Date getBlessingStarted() {
		return blessingStarted;
	}

	public double getCoins() {
		return coins;
	}

	public int getCurrentGameScene() {
		return currentGameScene;
	}

	public String getDailyRewardRemainingTime() {
			// Each field is computed on its own: three elapsedSince calls with unit codes 2, 1 and
			// 0, each subtracted from 23, 59 and 59.
			return NSString.stringWithFormat("%02d:%02d:%02d", 23 - elapsedSince(dailyRewardStarted, 2), 59 - elapsedSince(dailyRewardStarted, 1), 59 - elapsedSince(dailyRewardStarted, 0));
	}

	public double getDailyRewardRemainingTimeInSeconds() {
			// 86400 seconds plus the interval since the reward timer was restarted by
			// advanceDailyReward.
			return 60*60*24 + GunnarDateUtils.timeIntervalSinceNow(dailyRewardStarted);
	}

	/**
	 * Returns a new map on each call. The music volume is a float widened to double, so it is
	 * stored as 0.800000011920929 rather than 0.8.
	 */
	public Map getDefaultSettings() {
		Map result = new HashMap();
		result.put("kSettingSoundVolume", 1.0);
		result.put("kSettingMusicVolume", (double) 0.8f);
		result.put("kSettingDisplayDamageNumbers", true);
		result.put("kSettingInverseAiming", false);
		return result;
	}

	/**
	 * timeMapPlayed divided by 60 is compared with 2, 1.5 and 1. For example, 150 gives 2.5, which
	 * is "aplus" with accuracy 0.7 but "a" with accuracy 0.5. 70 gives about 1.17, which is "b",
	 * and anything below 60 stays "c".
	 */
	public String getGradeName() {
		String result = "c";
		float minutesPlayedInMap = (float) (sharedInstance().getStats().timeMapPlayed / 60.0);
		double accuracy = sharedInstance().getStats().accuracy;
		if (minutesPlayedInMap >= 2 && accuracy > 0.6f) {
			result = "aplus";
		} else if (minutesPlayedInMap >= 1.5) {
			result = "a";
		} else if (minutesPlayedInMap >= 1) {
			result = "b";
		}
		return result;
	}

	/**
	 * Window width over 320, e.g. 640 pixels gives 2.0.
	 */
	public float getGunnarScaleFactor() {
		return (float) (CCDirector.sharedDirector().winSize().width / 320.0);
	}

	public String getHdSuffix() {
		return hdSuffix;
	}

	public ArrayList getHeroConsistentStats() {
		return heroConsistentStats;
	}

	/**
	 * Fetched lazily so the item table is looked up only when first needed; setItemData can supply
	 * another instance.
	 */
	public ItemData getItemData() {
		if (this.itemData == null)
			this.itemData = ItemData.getInstance();
		return this.itemData;
	}

	public double getJewels() {
		return jewels;
	}

	public double getJewelsTransactions() {
		return jewelsTransactions;
	}

	public Date getLastShopReload() {
		return lastShopReload;
	}

	public GameLayer getMainGameLayer() {
		return mainGameLayer;
	}

	public String getMapName() {
		return mapName;
	}

	// The animated background's frames carry the map's name.
	public String getAnimatedMapName() {
		return mapName;
	}

	public int getNextDailyReward() {
		return nextDailyReward;
	}

	public ArrayList getOverflowItems() {
		return overflowItems;
	}

	public ArrayList getOwnedItems() {
		return ownedItems;
	}

	public int getPlayer1Hero() {
		return (Integer)this.playerSelectedHeroes.get(0);
	}

	public ArrayList getPlayerSelectedHeroes() {
		return playerSelectedHeroes;
	}

	public int getRank() {
		return rank;
	}

	public ArrayList getRareShop() {
		return rareShop;
	}

	public float getScaleForDevice() {
		return scaleForDevice;
	}

	public Map getSettings() {
		return settings;
	}

	public int getShopFilterCharacterType() {
		return shopFilterCharacterType;
	}

	public int getShopFilterItemType() {
		return shopFilterItemType;
	}

	public int getSocialActionsTaken() {
		return socialActionsTaken;
	}

	/**
	 * Scene value 1 resumes in the game layer; any other value opens the loadout screen.
	 */
	public CCScene getStartScene() {
		CCScene result;
		if (currentGameScene == 1)
			result = GameLayer.createScene();
		else
			result = LoadoutLayer.createScene();
		return result;
	}

	public Stats getStats() {
		return stats;
	}

	public boolean getTapjoyIsReachable() {
		return tapjoyIsReachable;
	}

	public Date getTapjoyPopupShownDate() {
		return tapjoyPopupShownDate;
	}

	public int getTapjoyPopupUserRating() {
		return tapjoyPopupUserRating;
	}

	public int getTargetPlatform() {
		return targetPlatform;
	}

	public int getTutorialsShown() {
		return tutorialsShown;
	}

	public int getUnlockedHeroes() {
		return unlockedHeroes;
	}

	public int getWave() {
		return wave;
	}

	public float getiPadScaleFactor() {
		return iPadScaleFactor;
	}

	public String getiPadSuffix() {
		return iPadSuffix;
	}

	/**
	 * Builds a flat map of primitives, lists and objects and writes it as GameState.json. Dates
	 * are stored as epoch milliseconds so toLong can read them back. Write failures are only
	 * printed. The game layer still saves its own state afterwards, when present. Runs under the
	 * same class lock as loadGameState, so the two cannot interleave.
	 */
	public void storeGameState() {
		ccMacros.CCLOGWARNING(logTag, "storeGameState begin");
		synchronized (GameState.class) {
			if (!this.loaded){
				ccMacros.CCLOGWARNING(logTag, "storeGameState aborting - not finished loading.");
			} else {
				Map values = new HashMap();
				// Written as 1.1f, which reads back as a Double just above 1.1; that passes the >=
				// 1.0 check and skips the <= 1.0 migration in loadGameState.
				values.put("gameStateFileVersion", 1.1f);
				values.put("isCoop", isCoop());
				values.put("wave", wave);
				values.put("currentGameScene", currentGameScene);
				values.put("activeSubview", activeSubview);
				values.put("coins", coins);
				values.put("jewels", jewels);
				values.put("jewelsTransactions", jewelsTransactions);
				values.put("unlockedHeroes", unlockedHeroes);
				values.put("blessingBonusAmount", blessingBonusAmount);
				values.put("tutorialsShown", tutorialsShown);
				values.put("rank", rank);
				values.put("socialActionsTaken", socialActionsTaken);
				values.put("blessingDuration", blessingDuration);
				values.put("shopFilterCharacterType", shopFilterCharacterType);
				values.put("tapjoyPopupUserRating", tapjoyPopupUserRating);
				values.put("nextDailyReward", getNextDailyReward());
				values.put("ownedItems", ownedItems);
				values.put("overflowItems", overflowItems);
				values.put("playerSelectedHeroes", playerSelectedHeroes);
				values.put("heroConsistentStats", heroConsistentStats);
				values.put("lastShopReload", lastShopReload.getTime());
				values.put("rareShopItems", rareShopItems);
				values.put("activeQuests", activeQuests);
				values.put("stats", stats);
				values.put("settings", settings);
				values.put("blessingStarted", blessingStarted.getTime());
				values.put("tapjoyPopupShownDate", tapjoyPopupShownDate
						.getTime());
				values.put("dailyRewardStarted", dailyRewardStarted.getTime());
				ccMacros.CCLOGWARNING(logTag, "storeGameState writeValue");
				try {
					objectMapper.writeValue(new File(saveDirectory(),
					"GameState.json"), values);
				} catch (JsonGenerationException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (mainGameLayer != null)
					mainGameLayer.saveState();
			}
		}
	}

	/**
	 * Slot filters -1 and 5 match every slot. Hero filter 0 means no hero. In that case, with the
	 * level filter on, only items an unlocked hero may wear pass, as on the shelf. Returns on the first item that is in
	 * the shop and is an upgrade for the filtered hero, or for the item's preferred hero.
	 */
	public boolean hasAvailableItem(int slotFilter) {
		boolean result = false;
		// The hero filter comes from the shop state, not from the argument; only the slot is
		// passed in.
		int targetHero = shopFilterCharacterType;
		Iterator iter = getItemData().items.iterator();
		while (iter.hasNext()) {
			EquippableItem item = (EquippableItem) iter.next();
			if (item.type == slotFilter || slotFilter == -1
					|| slotFilter == 5) {
				if (targetHero != 0
						&& !item.isUsableBy(targetHero, sharedInstance().shopFilterLevelActive))
					continue;
				if (targetHero == 0) {
					if (shopFilterLevelActive && !item.isUnlocked())
						continue;
				}

				if (!sharedInstance().isInRareShop(item))
					continue;

				// Without a hero filter, each item is judged against its own preferred hero, so an
				// upgrade for any eligible hero counts.
				int heroForItem = targetHero <= 0 ? sharedInstance().preferredHero(item) : targetHero;
				if (sharedInstance().canEquipToHero(item, heroForItem)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Loads first so that fixHeroSelections checks the saved selections against the saved unlock
	 * mask, then derives the scene flags.
	 */
	public void restoreSession() {
		loadGameState();

		fixHeroSelections();

		restoringIngameScene = false;

		// Scene 1 means the game was left mid-match, so the game layer is told it is restoring
		// instead of starting fresh.
		if (currentGameScene == 1) {
			this.restoringIngameScene = true;
		}

		// tutorial flag 0x1000 not yet set: start directly in the game at wave 1
		if ((tutorialsShown & 0x1000) == 0){
			wave = 1;
			currentGameScene = 1;
		}
	}

	/**
	 * Reads GameState.json into a map. If the file is missing or unreadable, the error is printed
	 * and the map stays empty, keeping the current values. Fields are assigned one by one. A
	 * missing key or a wrong type throws at that key, leaving earlier fields loaded and later ones
	 * unchanged. The repairs after the try still run, and loaded always ends true.
	 */
	public void loadGameState() {
		ccMacros.CCLOGWARNING(logTag, "loadGameState begin");
		synchronized (GameState.class) {
			this.loaded = false;
			Map sourceMap = new HashMap();
			try {
				sourceMap = (Map) objectMapper.readValue(new File(
						saveDirectory(), "GameState.json"), Map.class);
			} catch (JsonParseException e1) {
				e1.printStackTrace();
			} catch (JsonMappingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (sourceMap.size() > 0) {
				ccMacros.CCLOGWARNING(logTag,
						"loadGameState Found File - Unpacking data");
				try {
					// A file without a version key throws here, unboxing null, so none of its
					// fields are taken.
					float fileVersion = toFloat( sourceMap.get("gameStateFileVersion"));
					if (fileVersion>=1.0f) {
						coop = (Boolean) sourceMap.get("isCoop");
						wave = (Integer) sourceMap.get("wave");
						currentGameScene = (Integer) sourceMap
								.get("currentGameScene");
						activeSubview = (Integer) sourceMap.get("activeSubview");
						coins = (Double) sourceMap.get("coins");
						jewels = (Double) sourceMap.get("jewels");
						jewelsTransactions = (Double) sourceMap
								.get("jewelsTransactions");
						unlockedHeroes = (Integer) sourceMap
								.get("unlockedHeroes");
						blessingBonusAmount = (Double) sourceMap
								.get("blessingBonusAmount");
						tutorialsShown = (Integer) sourceMap
								.get("tutorialsShown");
						rank = (Integer) sourceMap.get("rank");
						socialActionsTaken = (Integer) sourceMap
								.get("socialActionsTaken");
						blessingDuration = (Integer) sourceMap
								.get("blessingDuration");
						shopFilterCharacterType = (Integer) sourceMap
								.get("shopFilterCharacterType");
						tapjoyPopupUserRating = (Integer) sourceMap
								.get("tapjoyPopupUserRating");
						setNextDailyReward((Integer) sourceMap
								.get("nextDailyReward"));
						ownedItems = (ArrayList) sourceMap.get("ownedItems");
						overflowItems = (ArrayList) sourceMap
								.get("overflowItems");
						playerSelectedHeroes = (ArrayList) sourceMap
								.get("playerSelectedHeroes");
						heroConsistentStats = heroStatsFromMaps((ArrayList) sourceMap
								.get("heroConsistentStats"));
						lastShopReload = new Date(toLong(sourceMap
								.get("lastShopReload")));
						rareShopItems = (ArrayList) sourceMap.get("rareShopItems");
						activeQuests = questsFromMaps((ArrayList) sourceMap
								.get("activeQuests"));
						stats = new Stats((Map) sourceMap.get("stats"));
						settings = (Map) sourceMap.get("settings");
						blessingStarted = new Date(toLong(sourceMap
								.get("blessingStarted")));
						tapjoyPopupShownDate = new Date(toLong(sourceMap
								.get("tapjoyPopupShownDate")));
						dailyRewardStarted = new Date(toLong(sourceMap
								.get("dailyRewardStarted")));
					}
						// Migration for saves at version 1.0 or older: jewelsTransactions becomes
						// jewels minus 1, e.g. 11 jewels gives 10, and the popup rating is reset
						// to 3.
						if (fileVersion <= 1.0) {
						this.jewelsTransactions = this.jewels - 1;
						this.tapjoyPopupUserRating = 3;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				ccMacros.CCLOGWARNING(logTag, "loadGameState No Savegame found.");
			}
			// Repairs after loading: each null or empty value, e.g. from a save made before that
			// key existed, is replaced with its default.
			if (overflowItems == null)
				overflowItems = new ArrayList(5);
			// Bit 0x4 is set on every load whatever the file held; hasUnlockedHeroes compares the
			// mask with this same value 4.
			unlockedHeroes = (unlockedHeroes | 0x4);
			if (lastShopReload == null)
				lastShopReload = new Date(0);
			if (tapjoyPopupShownDate == null)
				tapjoyPopupShownDate = new Date(0);
			if (dailyRewardStarted == null)
				dailyRewardStarted = new Date(0);
			// initQuests itself checks the same condition, so it only fills a missing or empty
			// quest list.
			if (activeQuests == null || activeQuests.size() == 0)
				initQuests();
			if (stats == null)
				stats = Stats.node();
			if (settings == null || settings.size() == 0) {
				settings = getDefaultSettings();
			}
			// A zero bonus is read as unset and becomes 0.2f, which as a double is
			// 0.20000000298023224.
			if (blessingBonusAmount == 0)
				blessingBonusAmount = 0.2f;
			this.loaded = true;
		}
	}

	public void onWaveChanged(int aNewWave) {
	}

	/**
	 * Any selected hero whose flag bit is missing from unlockedHeroes is replaced by the
	 * Crossbowman, e.g. after a save made with a hero that is no longer unlocked.
	 */
	public void fixHeroSelections() {
		for (int i = 0; i < playerSelectedHeroes.size(); i++) {
			if ((ItemData.heroFlag((Integer) playerSelectedHeroes.get(i))
					& unlockedHeroes) == 0) {
				Integer substitute = HeroTypes.kTagHeroCrossbowman.ordinal();
				playerSelectedHeroes.set(i, substitute);
			}
		}
	}

	/**
	 * Active while blessingDuration times 60 is larger than elapsedSince(blessingStarted) measured
	 * with unit code 4.
	 */
	public boolean isBlessingActive() {
		return (((blessingDuration * 60) - elapsedSince(blessingStarted, 4)) > 0);
	}

	/**
	 * Rebuilds the stock from the full item list. A roll of 25 to 125 is drawn once per item.
	 * Items of rarity 1 or less and category 1 items are always stocked. Others need a roll above
	 * shopChanceForRarity of their truncated rarity, e.g. a chance of 100 stocks the item on a
	 * roll of 110 but not on 90.
	 */
	public void refreshRareShop() {
		rareShopItems.clear();
		Iterator iter = getItemData().items.iterator();
		while (iter.hasNext()) {
			EquippableItem item = (EquippableItem) iter.next();
			float shopRate = 25 + 100 * MathLib.CCRANDOM_0_1();
			// items above rarity 1 only make it into the shop when the roll beats their chance
			if (!(item.rarity <= 1.0F)
					&& !(shopRate > ItemData.shopChanceForRarity(
							(int) item.rarity)) && item.category != 1)
				continue;
			rareShopItems.add(item.itemId);
		}
		Date now = new Date();
		// Converts the time since the previous reload with unit code 1 and keeps the remainder
		// modulo 10. The stamp is then moved back by that many times 60000 ms. For example, a
		// converted gap of 23 gives 3, so lastShopReload lands 180000 ms before now.
		long driftInMinutes = (GunnarDateUtils.convertMillis(1, now.getTime()
				- lastShopReload.getTime()) % 10);
		long offsetMillis = driftInMinutes * -60000L;
		lastShopReload = new Date(
				now.getTime() + offsetMillis);
	}

	/**
	 * Raises the local count and also asks Tapjoy to award the same amount.
	 */
	public void addJewels(int sapphirePrice) {
		this.setJewels(this.jewels + sapphirePrice);
		TapjoyWrapper.requestAwardPoints(sapphirePrice);
	}

	/**
	 * Only sends the spend request to Tapjoy; the local jewels field is left as it is.
	 */
	public void onJewelsSpent(int sapphirePrice) {
		TapjoyWrapper.requestSpendPoints(sapphirePrice);
	}

	/**
	 * Checks the 15 bag slots for an item player 1's hero could wear as an upgrade. Positions past
	 * the list's end count as -1, and IDs that itemById resolves to null are skipped.
	 * overflowItems is not examined.
	 */
	public boolean hasUsableItem() {
		for (int i = 0; i < 15; i++) {
			int possibleID;
			EquippableItem possibleItem=null;
			if (i < sharedInstance().ownedItems.size())
				possibleID = (Integer) sharedInstance().ownedItems.get(i);
			else
				possibleID = -1;
			possibleItem = getItemData().itemById(
					possibleID);
			if ((possibleItem!=null) && (sharedInstance().canEquipToHero(
					possibleItem, getPlayer1Hero())))
				return true;
		}
		return false;
	}

	public void onResume() {
	}

	/**
	 * Goes through setCoins so listeners get the "coins" event, unlike the quest reward path.
	 */
	public void addCoins(int aAmount) {
		setCoins(this.coins + aAmount);
	}

	/**
	 * Scheduler callback that first unschedules itself so it runs only once per purchase. It then
	 * delivers pendingPurchase according to pendingPurchaseType: coins, an item, a shelf item, a
	 * shelf refresh or a hero unlock. At the end both fields are reset, except on the two early
	 * returns in the shelf-item branch.
	 */
	public void provideContentForCurrency(float thisRateDueToLoop) {
		CCScheduler.sharedScheduler().unschedule("provideContentForCurrency", this);
		if (pendingPurchaseType == 0) {
			// The coin amount is added directly to the field, so only the "jewelswerespent" event
			// goes out, not a "coins" one.
			coins=coins + (Integer) pendingPurchase;	
			notifyJewelsSpent();
		} else if (pendingPurchaseType == 1) {
			notifyJewelsSpent();
			useItem((EquippableItem)pendingPurchase);			
		} else if (pendingPurchaseType == 2) {
			notifyJewelsSpent();			
			CoinsItem item = (CoinsItem)pendingPurchase;
			// Shelf item type 0 is a booster pack, announced with an OPEN button. Type 1 starts a
			// 1440-minute blessing with bonus 1.0. Both return before the reset below, so
			// pendingPurchase still holds the CoinsItem afterwards.
			if (item.type == 0){
				FlurryWrapper.logEvent("ShelfLayer - Bought Booster Pack");
				BakedScreenScene infoScene = InfoLayer.createInfoScene("You received a BOOSTER PACK!", loadoutLayer, 5, (MenuConfirmProtocol)loadoutLayer.subview);
				((InfoLayer)infoScene.layer).addHeading("Purchase");
				((InfoLayer)infoScene.layer).showInfoImage(item.imageName);
				ArrayList choices = new ArrayList();
				choices.add("OPEN");
				((ConfirmLayer)infoScene.layer).addButtons(choices);
				CCDirector.sharedDirector().pushScene(infoScene);
				return;
			} else if (item.type == 1){
				FlurryWrapper.logEvent("ShelfLayer - Bought Rune of the Arcane");
				sharedInstance().setBlessingStarted(new Date());
				sharedInstance().setBlessingDuration(1440);
				sharedInstance().setBlessingBonusAmount(1.0f);
				BakedScreenScene infoScene = InfoLayer.createInfoScene(NSString.stringWithFormat("You received:\n%s\n", new Object[] {item.text}), loadoutLayer, 0, (MenuConfirmProtocol)loadoutLayer.subview);
				((InfoLayer)infoScene.layer).addHeading("Purchase");
				((InfoLayer)infoScene.layer).showInfoImage(item.imageName);
				ArrayList choices = new ArrayList();
				choices.add("OK");
				((ConfirmLayer)infoScene.layer).addButtons(choices);
				CCDirector.sharedDirector().pushScene(infoScene);
				return;
			}
		} else if (pendingPurchaseType == 3) {
			((QuestsSubView)loadoutLayer.subview).refreshShelf();
		} else if (pendingPurchaseType == 4) {
			// The hero tag's flag is ORed into the mask and the state is saved at once, before the
			// analytics events.
			int boughtHeroType = (Integer)pendingPurchase;
			unlockedHeroes |= ItemData.heroFlag(boughtHeroType);
			sharedInstance().storeGameState();						
			notifyJewelsSpent();										
			Map<String, String> newEventParameters = new HashMap<String, String>();
			newEventParameters.put("Hero", NSString.stringWithFormat("%s", new Object[]{heroTypeName(boughtHeroType)}));
			FlurryWrapper.logEvent("CharacterSubView", newEventParameters);

			EasyTracker.getInstance().setContext(CCDirector.sharedDirector().getActivity());
			EasyTracker.getTracker().sendEvent("spend_sapphires", "unlocked_hero", GameState.heroTypeName(boughtHeroType), 0L);	
		}
		pendingPurchase = null;
		pendingPurchaseType = 0;
	}

	/**
	 * Ranks 1 to 7 have titles; any other value, including 0 or 8, shows "Peasant".
	 */
	public String getRankTitle() {
		String result;
		// Rank is saved as int, title composed here.
		switch (rank) {
		case 1:
			result = "Peasant";
			break;
		case 2:
			result = "Knight";
			break;
		case 3:
			result = "Marshal";
			break;
		case 4:
			result = "Field Marshal";
			break;
		case 5:
			result = "High Constable";
			break;
		case 6:
			result = "Viceroy";
			break;
		case 7:
			result = "King";
			break;
		default:
			result = "Peasant";
			break;
		}
		return result;
	}

	/**
	 * Returns every equipped item to the bag, then resets the hero's stats and doll. Each equipped
	 * ID must resolve through itemById.
	 */
	public void replaceHero(int heroType) {
		// Uses tag - 1 directly, without the clamping done by heroStatForHero, so the tag must be
		// 1..4 or the set below throws.
		int heroSlot = heroType-1;
		for (Integer itemID : (ArrayList<Integer>) heroStatForHero(heroType).heroDoll) {
			if (itemID>0)
				addItemToBag(getItemData().itemById(itemID).itemId);
		}
		heroConsistentStats.set(heroSlot, HeroStat.heroOfType(heroType));		
		((HeroStat)heroConsistentStats.get(heroSlot)).heroDoll = defaultHeroDoll(heroType);
	}

	/**
	 * The replacement's category is fixed by the list position, e.g. position 3 always receives a
	 * category 1 quest.
	 */
	public void replaceQuest(int questIndex) {
		int replaceCategory;
		replaceCategory = questCategoryOf(questIndex);
		Quest newQuest;
		newQuest = randomQuest(replaceCategory);
		activeQuests.set(questIndex, newQuest);
	}

	/**
	 * True whenever the mask differs from exactly 4, the value the constructor sets and
	 * loadGameState ORs in.
	 */
	public boolean hasUnlockedHeroes() {
		return (unlockedHeroes != 4);		
	}

	/**
	 * Draws random quests of the category until one is not already active. The 101st draw is
	 * accepted whether it is new or not, so the loop ends after at most 101 draws and may return a
	 * duplicate.
	 */
	public Quest randomQuest(int byCategory) {
		Quest newQuest = null;
		boolean foundNew = false;
		int draws = 0;
		while (!foundNew){
			draws++;
			newQuest = Quest.questWithIndex(randomQuestIndex(byCategory), byCategory);
			if (!isNewQuest(newQuest) && draws <=100){
			} else {
				foundNew = true;
			}
		}
		return newQuest;
	}

	public void showTapjoyPopup() {
		TapjoyWrapper.openDiscoverPage();
	}

	public void setAccomplishedQuests(ArrayList accomplishedQuests) {
		this.accomplishedQuests = accomplishedQuests;
	}

	public void setActiveQuests(ArrayList activeQuests) {
		this.activeQuests = activeQuests;
	}

	public void setActiveSubview(int activeSubview) {
		this.activeSubview = activeSubview;
	}

	public void setAnnouncementQueue(ArrayList announcementQueue) {
		this.announcementQueue = announcementQueue;
	}

	public void setBlessingBonusAmount(double blessingBonusAmount) {
		this.blessingBonusAmount = blessingBonusAmount;
	}

	public void setBlessingDuration(int blessingDuration) {
		this.blessingDuration = blessingDuration;
	}

	public void setBlessingStarted(Date blessingStarted) {
		this.blessingStarted = blessingStarted;
	}

	/**
	 * Sends the new value as both old and new, so listeners read the amount from the event rather
	 * than a difference.
	 */
	public void setCoins(double coins) {
		this.coins = coins;

		firePropertyChange(this, "coins", this.coins, this.coins);
	}

	public void setCoop(boolean coop) {
		this.coop = coop;
	}

	public void setCurrentGameScene(int currentGameScene) {
		this.currentGameScene = currentGameScene;
	}

	public void setHdSuffix(String hdSuffix) {
		this.hdSuffix = hdSuffix;
	}

	public void setHeroConsistentStats(ArrayList heroConsistentStats) {
		this.heroConsistentStats = heroConsistentStats;
	}

	public void setItemData(ItemData itemData) {
		this.itemData = itemData;
	}

	/**
	 * Same pattern as setCoins: the event carries the new amount twice.
	 */
	public void setJewels(double jewels) {
		this.jewels = jewels;
		firePropertyChange(this, "jewels", this.jewels, this.jewels);
	}

	public void setJewelsTransactions(double jewelsTransactions) {
		this.jewelsTransactions = jewelsTransactions;
	}

	public void setLastShopReload(Date lastShopReload) {
		this.lastShopReload = lastShopReload;
	}

	public void setMainGameLayer(GameLayer mainGameLayer) {
		this.mainGameLayer = mainGameLayer;
	}

	public void setMapHasAnimatedBackground(boolean mapHasAnimatedBackground) {
		this.mapHasAnimatedBackground = mapHasAnimatedBackground;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}
	public void setNextDailyReward(int nextDailyReward) {
		this.nextDailyReward = nextDailyReward;
	}

	public void setOverflowItems(ArrayList overflowItems) {
		this.overflowItems = overflowItems;
	}

	public void setOwnedItems(ArrayList ownedItems) {
		this.ownedItems = ownedItems;
	}

	public void setPlayerSelectedHeroes(ArrayList playerSelectedHeroes) {
		this.playerSelectedHeroes = playerSelectedHeroes;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setRareShop(ArrayList rareShop) {
		this.rareShop = rareShop;
	}

	public void setRestoringIngameScene(boolean restoringIngameScene) {
		this.restoringIngameScene = restoringIngameScene;
	}

	public void setScaleForDevice(float scaleForDevice) {
		this.scaleForDevice = scaleForDevice;
	}

	public void setSettings(Map settings) {
		this.settings = settings;
	}

	public void setShopFilterCharacterType(int shopFilterCharacterType) {
		this.shopFilterCharacterType = shopFilterCharacterType;
	}

	public void setShopFilterItemType(int shopFilterItemType) {
		this.shopFilterItemType = shopFilterItemType;
	}

	public void setShopFilterLevelActive(boolean shopFilterLevelActive) {
		this.shopFilterLevelActive = shopFilterLevelActive;	}

	public void setSocialActionsTaken(int socialActionsTaken) {
		this.socialActionsTaken = socialActionsTaken;
	}

	public void setStats(Stats stats) {
		this.stats = stats;
	}

	public void setTapjoyIsReachable(boolean tapjoyIsReachable) {
		this.tapjoyIsReachable = tapjoyIsReachable;
	}

	public void setTapjoyPopupShownDate(Date tapjoyPopupShownDate) {
		this.tapjoyPopupShownDate = tapjoyPopupShownDate;
	}

	public void setTapjoyPopupUserRating(int tapjoyPopupUserRating) {
		this.tapjoyPopupUserRating = tapjoyPopupUserRating;
	}

	public void setTargetPlatform(int targetPlatform) {
		this.targetPlatform = targetPlatform;
	}

	public void setTutorialsShown(int tutorialShown) {
		this.tutorialsShown = tutorialShown;
	}

	public void setUnlockedHeroes(int unlockedHeroes) {
		this.unlockedHeroes = unlockedHeroes;
	}

	public void setWave(int wave) {
		this.wave = wave;
	}

	public void setiPad(boolean iPad) {
		this.iPad = iPad;
	}

	public void setiPadScaleFactor(float iPadScaleFactor) {
		this.iPadScaleFactor = iPadScaleFactor;
	}

	public void setiPadSuffix(String iPadSuffix) {
		this.iPadSuffix = iPadSuffix;
	}

	public boolean isTapjoyDisabled() {
		return false;
	}

	/**
	 * Restarts the reward timer and moves to the next reward, wrapping after 4: 0, 1, 2, 3, 4, 0.
	 */
	public void advanceDailyReward() {
		this.dailyRewardStarted = new Date();
		setNextDailyReward(getNextDailyReward()+1);
		if (getNextDailyReward()>=5)
			setNextDailyReward(0);
	}

	/**
	 * 0 shows and 1 hides the banner through Tapjoy; any other value changes nothing.
	 */
	public void setAdVisibility( int visibility) {
		if (visibility == 0) {
			TapjoyWrapper.setAdVisible(true);
		} else if (visibility == 1) {
			TapjoyWrapper.setAdVisible(false);
		}
	}

	/**
	 * Fills an empty or missing list with four fixed starter quests. The first two come from
	 * category 0 and the last two from category 1, matching the positions questCategoryOf expects.
	 */
	public void initQuests() {
		if (activeQuests == null || activeQuests.size() == 0) {
			activeQuests = new ArrayList(4);
			for (int i = 0; i < 4; i++) {
				Quest newQuest = null;
				switch (i){
				case 0: newQuest = Quest.questWithIndex(4, 0); break;
				case 1: newQuest = Quest.questWithIndex(12, 0); break;
				case 2: newQuest = Quest.questWithIndex(5, 1); break;
				case 3: newQuest = Quest.questWithIndex(17, 1); break;
				default: newQuest = randomQuest(questCategoryOf(i)); break;
				}
				activeQuests.add(newQuest);
			}
		}
		
	}

	/**
	 * mainGameLayer must be set. Clearing questsShown first lets advanceAnnouncement show the next
	 * queued banner at once.
	 */
	public void finishAnnouncement() {
		this.mainGameLayer.questsShown = false;
		if (this.announcementQueue.size() > 0)
			advanceAnnouncement();
		
	}

	public boolean isIPad() {
		return iPad;
	}

	public boolean isCoop() {
		return coop;
	}

	public boolean isMapAnimated() {
		return mapHasAnimatedBackground;
	}
}
