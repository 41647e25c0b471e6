package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.quarino.battlebow.ads.TapjoyWrapper;
import com.quarino.battlebow.items.InventoryItem;
import com.quarino.battlebow.items.InventorySlot;
import com.quarino.battlebow.loadout.CCMenuAdvanced;
import com.quarino.battlebow.loadout.ShelfLayer;
import com.quarino.battlebow.menu.CompareItemsLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Equip and Shop tabs of the Loadout, and the equip and filter rules of items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-port-hdpi")
public class ShopJobsTest {
	private static final int EQUIP = 0, SHOP = 1, CHARACTER = 2, COINS = 8, CROSSBOWMAN = 1, ARCHERESS = 2;
	private GameHost host;
	private GameState state;

	/** A player in the Loadout who has seen the Equip and Shop tutorials. */
	private void start() {
		host = GameHost.inLoadout();
		state = GameState.sharedInstance();
		state.addTutorialShown(1 | 2);
	}

	@After
	public void close() {
		if (host != null)
			host.close();
	}

	private static CCNode scene() {
		return CCDirector.sharedDirector().getRunningScene();
	}

	private static CCNode find(CCNode node, Predicate<CCNode> test) {
		List<CCNode> found = findAll(node, test);
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<CCNode> findAll(CCNode node, Predicate<CCNode> test) {
		List<CCNode> found = new ArrayList<CCNode>();
		if (node != null && node.getVisible()) {
			if (test.test(node))
				found.add(node);
			for (CCNode child : node.getChildren())
				found.addAll(findAll(child, test));
		}
		return found;
	}

	private static CGPoint centre(CCNode node) {
		return node.convertToWorldSpace(node.getContentSize().width / 2, node.getContentSize().height / 2);
	}

	private void tap(CCNode node) {
		host.touchScene(centre(node));
		host.waitSeconds(0.3f);
	}

	/** Taps the button whose label begins with text. */
	private void tapLabelStarting(String text) {
		tap(find(scene(), n -> n instanceof CCBitmapFontAtlas && ((CCBitmapFontAtlas) n).getString().startsWith(text)));
	}

	private void answer(String button) {
		host.touchLabel(button);
		host.waitSeconds(0.3f);
	}

	/** Opens a tab with its button in the Loadout's top bar. */
	private void openTab(int tag) {
		tap(find(scene(), n -> n instanceof CCMenuAdvanced).getChildByTag(tag));
		host.waitSeconds(1);
	}

	private void send(int action, CGPoint p) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, p.x, CCDirector.sharedDirector().winSize().height - p.y, 0);
		CCDirector.sharedDirector().getOpenGLView().dispatchTouchEvent(event);
		event.recycle();
		host.waitSeconds(1 / 30f);
	}

	/** Lifts the item of one slot and lets it go with its middle over another slot. */
	private void dragItem(InventorySlot from, InventorySlot to) {
		InventoryItem item = from.item;
		CGPoint start = centre(item);
		send(MotionEvent.ACTION_DOWN, start);
		send(MotionEvent.ACTION_MOVE, CGPoint.ccp(start.x, start.y + 10));
		host.waitSeconds(0.2f);
		CGPoint end = CGPoint.ccpAdd(start, CGPoint.ccpSub(centre(to), centre(item)));
		send(MotionEvent.ACTION_MOVE, end);
		send(MotionEvent.ACTION_UP, end);
		host.waitSeconds(0.3f);
	}

	private static InventorySlot equipSlot(int slot) {
		return (InventorySlot) find(scene(), n -> n instanceof InventorySlot && ((InventorySlot) n).isEquipSlot && ((InventorySlot) n).equipSlot == slot);
	}

	private static InventorySlot bagSlot(int index) {
		return (InventorySlot) find(scene(), n -> n instanceof InventorySlot && ((InventorySlot) n).isBagSlot && ((InventorySlot) n).bagIndex == index);
	}

	private static InventorySlot overflowSlot() {
		return (InventorySlot) find(scene(), n -> n instanceof InventorySlot && !((InventorySlot) n).isBagSlot && !((InventorySlot) n).isEquipSlot);
	}

	private List doll(int hero) {
		return state.heroStatForHero(hero).heroDoll;
	}

	private static ShelfLayer shelf() {
		return (ShelfLayer) find(scene(), n -> n instanceof ShelfLayer);
	}

	/** The ids of the items on the shop's shelf. */
	private static TreeSet<Integer> shelfItems() {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (CCNode n : findAll(shelf(), n -> n instanceof InventoryItem))
			ids.add(((InventoryItem) n).itemId);
		return ids;
	}

	private static TreeSet<Integer> ids(Integer... ids) {
		return new TreeSet<Integer>(Arrays.asList(ids));
	}

	/** Taps Buy on the shelf of an item (for coin packs: the pack's index). */
	private void buy(int tag) {
		tap(find(shelf(), n -> n.getTag() == tag && n.getChildren().stream().anyMatch(c -> GameHost.findLabel(c, "Buy") == c)));
	}

	/** Sapphires as the game receives them: awarded through Tapjoy. */
	private void awardSapphires(int amount) {
		TapjoyWrapper.requestAwardPoints(amount);
		host.waitSeconds(0.1f);
	}

	// Job 13: drag an item from the bag onto the hero, then switch heroes with the tabs. What the
	// hero wears shows in the Equip and Character stats.
	@Test
	public void equipDragsABagItemOntoTheHeroAndTabsSwitchHeroes() {
		start();
		state.addTutorialShown(4);
		state.addItemToBag(27);
		openTab(EQUIP);
		assertNull(GameHost.findLabel(scene(), "12"));
		dragItem(bagSlot(0), equipSlot(2));
		assertEquals(27, doll(CROSSBOWMAN).get(2));
		assertEquals(-1, state.getOwnedItems().get(0));
		assertEquals(27, equipSlot(2).item.itemId);
		// The Padded Jacket's armor 2 raises Defense from 10 to 12.
		assertNotNull(GameHost.findLabel(scene(), "12"));

		tap(find(scene(), n -> n instanceof CCMenuItemImage && n.getTag() == ARCHERESS));
		assertEquals(4, equipSlot(0).item.itemId);
		assertNull(equipSlot(2).item);
		// Its health 5, averaged over the five slots, is one percent more health.
		openTab(CHARACTER);
		assertNotNull(find(scene(), n -> n instanceof CCBitmapFontAtlas && ((CCBitmapFontAtlas) n).getString().endsWith(" (101%)")));
	}

	// Job 14: select a bag item and sell it.
	@Test
	public void sellingABagItemPaysAQuarterOfItsPrice() {
		start();
		state.addItemToBag(20);
		double coins = state.getCoins();
		openTab(EQUIP);
		tap(bagSlot(0).item);
		answer("Sell");
		assertNotNull(GameHost.findLabel(scene(), "Really sell Broadsword\n for 75 Gold?"));
		answer("YES");
		assertEquals(coins + 75, state.getCoins(), 0);
		assertEquals(-1, state.getOwnedItems().get(0));
		assertNull(bagSlot(0).item);
	}

	// Job 15: the Lvl, Slot and Character filters and their drop-downs.
	@Test
	public void filterButtonsSetTheFiltersAndRefillTheShelf() {
		start();
		openTab(SHOP);
		boolean levelFilter = state.isShopFilterLevelActive();
		tapLabelStarting("Lvl:");
		assertEquals(!levelFilter, state.isShopFilterLevelActive());
		tapLabelStarting("Slot:");
		answer("Armor");
		assertEquals(2, state.getShopFilterItemType());
		tapLabelStarting("Character:");
		answer("Archeress");
		assertEquals(ARCHERESS, state.getShopFilterCharacterType());
		TreeSet<Integer> items = shelfItems();
		assertTrue(items.contains(30));
		for (int id : items) {
			assertEquals(2, state.getItemData().itemById(id).type);
			assertTrue(state.getItemData().itemById(id).isUsableBy(ARCHERESS, false));
		}
	}

	// Job 16: the restock countdown, blinking in its last minute, then the restock.
	@Test
	public void shopCountsDownAndRestocksAfterTenMinutes() {
		start();
		state.setLastShopReload(new Date(System.currentTimeMillis() - 570000));
		openTab(SHOP);
		CCBitmapFontAtlas label = (CCBitmapFontAtlas) find(scene(), n -> n instanceof CCBitmapFontAtlas && ((CCBitmapFontAtlas) n).getString().startsWith("New Rarities"));
		assertTrue(label.getString(), label.getString().matches("New Rarities\n in 00:[0-2]\\d"));
		boolean hidden = false;
		for (int i = 0; i < 20; i++) {
			host.waitSeconds(0.05f);
			hidden |= label.getOpacity() == 0;
		}
		assertTrue("the label blinks", hidden);

		state.rareShopItems.clear();
		state.setLastShopReload(new Date(System.currentTimeMillis() - 605000));
		host.waitSeconds(1);
		assertTrue(System.currentTimeMillis() - state.getLastShopReload().getTime() < 60000);
		assertTrue(state.rareShopItems.contains(3));
	}

	// Job 17: scroll the shelf, buy with gold, and equip the hero the item is made for.
	@Test
	public void buyingWithGoldPaysAndEquipsTheHero() {
		start();
		state.heroStatForHero(CROSSBOWMAN).lvl = 6;
		state.setShopFilterItemType(-1);
		state.setShopFilterCharacterType(CROSSBOWMAN);
		state.setCoins(1000);
		openTab(SHOP);
		float top = shelf().getPosition().y;
		host.drag(240, 600, 240, 300);
		assertTrue(shelf().getPosition().y > top);
		host.waitSeconds(1);
		buy(6);
		answer("OK");
		assertEquals(750, state.getCoins(), 0);
		assertNotNull(GameHost.findLabel(scene(), "Equip the Crossbowman\nwith this item?"));
		answer("YES");
		assertEquals(6, doll(CROSSBOWMAN).get(0));
		assertTrue(state.getOwnedItems().contains(3));
	}

	// Job 17: not enough gold leads to the Coins tab.
	@Test
	public void buyingWithoutEnoughGoldOffersTheCoinsTab() {
		start();
		state.setShopFilterItemType(0);
		state.setShopFilterCharacterType(CROSSBOWMAN);
		state.setCoins(10);
		openTab(SHOP);
		buy(3);
		assertNotNull(GameHost.findLabel(scene(), "Not enough Gold.\n Get more Gold?"));
		answer("YES");
		assertEquals(COINS, state.getActiveSubview());
		assertEquals(10, state.getCoins(), 0);
	}

	// Job 17: buy with sapphires, spent through Tapjoy; an item made for one hero asks to equip him.
	@Test
	public void buyingWithSapphiresSpendsThemThroughTapjoy() {
		start();
		state.setShopFilterItemType(4);
		state.setShopFilterCharacterType(CROSSBOWMAN);
		openTab(SHOP);
		awardSapphires(13);
		double jewels = state.getJewels();
		buy(47);
		assertNotNull(GameHost.findLabel(scene(), "Really buy Guardian Band\nfor 5 Sapphires?"));
		answer("OK");
		assertEquals(jewels - 5, state.getJewels(), 0);
		assertTrue(state.getOwnedItems().contains(47));
		assertNotNull(GameHost.findLabel(scene(), "Item received:\nGuardian Band"));
		answer("OK");
		buy(54);
		answer("OK");
		assertEquals(jewels - 13, state.getJewels(), 0);
		assertNotNull(GameHost.findLabel(scene(), "Equip the Crossbowman\nwith this item?"));
		answer("YES");
		assertEquals(54, doll(CROSSBOWMAN).get(4));
	}

	// Job 18: the Booster Pack opens three chests, each adding a rare item to the bag.
	@Test
	public void boosterPackOpensThreeChestsOfRareItems() {
		start();
		state.setShopFilterItemType(6);
		openTab(SHOP);
		awardSapphires(11);
		double jewels = state.getJewels();
		int before = state.getOwnedItems().indexOf(-1);
		buy(0);
		answer("OK");
		answer("OPEN");
		for (int chest = 0; chest < 3; chest++) {
			answer("(Tap to open)");
			answer("(Tap to continue)");
		}
		assertEquals(jewels - 11, state.getJewels(), 0);
		assertEquals(before + 3, state.getOwnedItems().indexOf(-1));
		for (int i = before; i < before + 3; i++)
			assertTrue(state.getItemData().itemById((Integer) state.getOwnedItems().get(i)).rarity > 10);
	}

	// Job 18: the Rune of the Arcane doubles XP for a day.
	@Test
	public void runeOfTheArcaneBlessesForADay() {
		start();
		state.setShopFilterItemType(6);
		openTab(SHOP);
		awardSapphires(5);
		double jewels = state.getJewels();
		buy(1);
		answer("OK");
		answer("OK");
		assertEquals(jewels - 5, state.getJewels(), 0);
		assertEquals(1440, state.getBlessingDuration());
		assertEquals(1.0, state.getBlessingBonusAmount(), 0);
		assertTrue(state.isBlessingActive());
	}

	// Job 19: a tap on an item's shelf compares it with the equipped one; a tap closes it.
	@Test
	public void tappingAShelfComparesWithTheEquippedItemAndATapCloses() {
		start();
		state.setShopFilterItemType(0);
		state.setShopFilterCharacterType(CROSSBOWMAN);
		state.setShopFilterLevelActive(false);
		openTab(SHOP);
		CCNode itemShelf = find(shelf(), n -> n.getTag() == 6 && GameHost.findLabel(n, "Buy") != null);
		host.touchScene(itemShelf.convertToWorldSpace(itemShelf.getContentSize().width * 0.3f, itemShelf.getContentSize().height * 0.5f));
		host.waitSeconds(0.3f);
		CCNode compare = find(scene(), n -> n instanceof CompareItemsLayer);
		assertNotNull(compare);
		List<CCNode> shown = findAll(compare, n -> n instanceof InventoryItem);
		assertEquals(3, ((InventoryItem) shown.get(0)).itemId);
		assertEquals(6, ((InventoryItem) shown.get(1)).itemId);
		host.touch(240, 400);
		host.waitSeconds(0.3f);
		assertNull(find(scene(), n -> n instanceof CompareItemsLayer));
		assertNotNull(shelf());
	}

	// Rules: an equip slot takes only items of its type, for the hero's class and level.
	@Test
	public void equipSlotsRefuseWrongTypeClassAndLevel() {
		start();
		state.addItemToBag(27);
		state.addItemToBag(4);
		state.addItemToBag(6);
		openTab(EQUIP);
		dragItem(bagSlot(0), equipSlot(0));
		dragItem(bagSlot(1), equipSlot(0));
		dragItem(bagSlot(2), equipSlot(0));
		assertEquals(Arrays.asList(3, 1, 0, 0, 0), doll(CROSSBOWMAN));
		assertEquals(Arrays.asList(27, 4, 6), state.getOwnedItems().subList(0, 3));
		assertEquals(3, equipSlot(0).item.itemId);
	}

	// Rules: a weapon slot is never emptied by a drag, only swapped; armour may go to the bag.
	@Test
	public void weaponsSwapButNeverLeaveTheirSlotEmpty() {
		start();
		state.heroStatForHero(CROSSBOWMAN).lvl = 6;
		doll(CROSSBOWMAN).set(2, 27);
		state.addItemToBag(6);
		openTab(EQUIP);
		dragItem(equipSlot(0), bagSlot(1));
		assertEquals(3, doll(CROSSBOWMAN).get(0));
		assertEquals(-1, state.getOwnedItems().get(1));

		dragItem(equipSlot(0), bagSlot(0));
		assertEquals(6, doll(CROSSBOWMAN).get(0));
		assertEquals(3, state.getOwnedItems().get(0));

		dragItem(equipSlot(2), bagSlot(1));
		assertEquals(-1, doll(CROSSBOWMAN).get(2));
		assertEquals(27, state.getOwnedItems().get(1));
	}

	// Rules: a restock sets the clock back by the minutes past the last full ten, to the millisecond.
	@Test
	public void restockKeepsTheMinutesPastTheLastTen() {
		start();
		long before = System.currentTimeMillis();
		state.setLastShopReload(new Date(before - 25 * 60000L - 17345));
		state.refreshRareShop();
		long restocked = state.getLastShopReload().getTime() + 5 * 60000L;
		assertTrue(before <= restocked && restocked <= System.currentTimeMillis());
	}

	// Rules: overflow items go only into empty slots; nothing drops into the overflow slot.
	@Test
	public void overflowItemsGoOnlyToEmptySlots() {
		start();
		for (int i = 0; i < 15; i++)
			state.addItemToBag(34);
		state.addItemToBag(27);
		state.addItemToBag(28);
		openTab(EQUIP);
		assertEquals(27, overflowSlot().item.itemId);
		dragItem(overflowSlot(), bagSlot(0));
		dragItem(bagSlot(1), overflowSlot());
		assertEquals(Arrays.asList(27, 28), state.getOverflowItems());
		assertEquals(34, state.getOwnedItems().get(0));
		assertEquals(34, state.getOwnedItems().get(1));

		dragItem(overflowSlot(), equipSlot(2));
		assertEquals(27, doll(CROSSBOWMAN).get(2));
		assertEquals(Arrays.asList(28), state.getOverflowItems());
		assertEquals(28, overflowSlot().item.itemId);
	}

	// Rules: the shop's level filter, with and without a character, and type 5, the items a hero wears.
	@Test
	public void shopFiltersListOnlyMatchingItems() {
		start();
		state.setLastShopReload(new Date());
		state.rareShopItems = new ArrayList(Arrays.asList(10));
		state.setShopFilterItemType(0);
		state.setShopFilterCharacterType(CROSSBOWMAN);
		state.setShopFilterLevelActive(true);
		openTab(SHOP);
		assertEquals(ids(3), shelfItems());
		state.setShopFilterLevelActive(false);
		shelf().refreshItems();
		assertEquals(ids(3, 6, 10), shelfItems());
		state.setShopFilterCharacterType(0);
		state.setShopFilterLevelActive(true);
		shelf().refreshItems();
		assertEquals(ids(3), shelfItems());
		state.setShopFilterItemType(5);
		state.setShopFilterCharacterType(CROSSBOWMAN);
		shelf().refreshItems();
		assertEquals(ids(1, 3), shelfItems());
	}
}
