/*
 * Drives the Loadout by tapping its real nodes through GameHost, then checks GameState, the
 * running scene and the saved JSON file. Each test first builds a fresh host with
 * GameHost.inLoadout, and the @After method closes it, so no two tests share an activity. The
 * helpers find nodes by tag: top-bar buttons sit under the Loadout's child tagged 0, and the
 * Character tab's buttons sit under its child tagged 6. Tests change state through
 * GameState.sharedInstance before the taps that read it.
 */
package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarino.battlebow.ads.TapjoyWrapper;
import com.quarino.battlebow.items.ItemData;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.loadout.LoadoutLayer.menuButtonTags;
import com.quarino.battlebow.loadout.SocialSubView;
import com.quarino.battlebow.loadout.coins.CoinsSubView;
import com.quarino.battlebow.loadout.coins.DailyRewardSubView;
import com.quarino.battlebow.menu.MenuItemWithLabel;
import com.quarino.battlebow.menu.SelectWaveLayer;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Loadout's jobs (top bar, opening, Play, Select Wave) and the Character tab's (portraits and
 * attacks, 1P/2P, Unlock, Promote), then the rules they rest on: the waves offered, unlock prices,
 * promotion's conditions and the blessing timer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-port-hdpi")
public class LoadoutJobsTest {
	/**
	 * Assigned as the first step of every test; close() reads it after each one.
	 */
	private GameHost host;

	@After
	public void close() {
		host.close();
	}

	private static GameState state() {
		return GameState.sharedInstance();
	}

	private static LoadoutLayer loadout() {
		return state().loadoutLayer;
	}

	private static CCNode scene() {
		return CCDirector.sharedDirector().getRunningScene();
	}

	/**
	 * convertToWorldSpace takes node-local coordinates, so a 64 by 32 node is tapped at local (32,
	 * 16), wherever its parents have moved it.
	 */
	private void tap(CCNode node) {
		CGSize s = node.getContentSize();
		host.touchScene(node.convertToWorldSpace(s.width / 2, s.height / 2));
	}

	/**
	 * Top-bar buttons are tagged with their menuButtonTags ordinal, which is also the value
	 * GameState keeps as the active subview.
	 */
	private CCNode tab(menuButtonTags tag) {
		return loadout().getChildByTag(0).getChildByTag(tag.ordinal());
	}

	/**
	 * Opens the Character tab past its one-time tutorials and the offer of free sapphires (Cancel);
	 * tags: portraits 1-4, first ammo plate 0, menu 6.
	 */
	private CCNode character() {
		// Each popup may be followed by another, so the check repeats until neither label is
		// visible. A tutorial is closed with OK and the sapphire offer with Cancel. If a popup
		// never goes away, the loop never ends.
		tap(tab(menuButtonTags.kTagMenuButtonCharacter));
		while (GameHost.findLabel(scene(), "Tutorial") != null || GameHost.findLabel(scene(), "EARN FREE SAPPHIRES") != null) {
			host.touchLabel(GameHost.findLabel(scene(), "Tutorial") != null ? "OK" : "Cancel");
		}
		// Read only after the popups close, because by then the Loadout's subview field holds the
		// Character view.
		return loadout().subview;
	}

	private static CCNode button(CCNode character, int tag) {
		// The tests use three tags in the menu: 0 for 1P or Unlock, 1 for 2P, and 2 for Promote or
		// Reset.
		return character.getChildByTag(6).getChildByTag(tag);
	}

	private static String text(CCNode button) {
		// Throws ClassCastException for any node that is not a MenuItemWithLabel.
		return ((MenuItemWithLabel) button).label.getString();
	}

	/**
	 * String.matches must match the whole text, so "00:05:59" fits "00:0[56]:\\d\\d". A hidden
	 * node hides its whole subtree, even visible children.
	 */
	private static boolean shows(CCNode node, String regex) {
		return node.getVisible() && (node instanceof CCBitmapFontAtlas && ((CCBitmapFontAtlas) node).getString().matches(regex)
				|| node.getChildren().stream().anyMatch(child -> shows(child, regex)));
	}

	private static Map saved() throws Exception {
		// Jackson reads the file as a raw Map, and whole numbers that fit an int come back as
		// Integer, which is why callers cast to Integer.
		return new ObjectMapper().readValue(new File(GameState.saveDirectory(), "GameState.json"), Map.class);
	}

	/** The Character tab's hero portrait (its tag is taken by a shelf too). */
	private static CCNode portrait(CCNode character, int hero) {
		// get() throws NoSuchElementException when no sprite has the hero's tag. The CCSprite test
		// skips the shelf that shares the tag.
		return character.getChildren().stream().filter(n -> n instanceof CCSprite && n.getTag() == hero).findFirst().get();
	}

	// Job 5
	@Test
	public void topBarButtonSwapsTheSubviewAndADragPressesNone() {
		host = GameHost.inLoadout();
		assertTrue(loadout().subview instanceof DailyRewardSubView);
		tap(tab(menuButtonTags.kTagMenuButtonSocial));
		assertTrue(loadout().subview instanceof SocialSubView);
		assertEquals(menuButtonTags.kTagMenuButtonSocial.ordinal(), state().getActiveSubview());
		// Swapping removes the old subview, so exactly one subview remains.
		assertEquals(1, loadout().getChildren().stream().filter(n -> n instanceof SocialSubView || n instanceof DailyRewardSubView).count());
		CCNode bar = loadout().getChildByTag(0);
		CGPoint at = bar.getPosition();
		// 800 is the view height in pixels (533dp at hdpi); it flips cocos2d's y into view pixels
		// for a 200-pixel leftward drag that starts inside the Quests button.
		CGPoint from = tab(menuButtonTags.kTagMenuButtonQuests).convertToWorldSpace(64, 64);
		host.drag(from.x, 800 - from.y, from.x - 200, 800 - from.y);
		assertTrue(loadout().subview instanceof SocialSubView);
		// The bar is wider than the screen: it scrolls, and the arrow on the side it left shows.
		assertTrue(bar.getPosition().x < at.x);
		host.waitSeconds(0.3f);
		assertTrue(loadout().getChildren().stream().anyMatch(n -> n instanceof CCSprite && n.getZOrder() == 10 && ((CCSprite) n).getFlipX() && n.getVisible()));
		// A drag that leaves the bar goes on scrolling it, and the button it began on stays shut.
		at = bar.getPosition();
		// In view pixels: starts at the top of the screen, on the bar, and ends far below it.
		host.drag(240, 48, 40, 448);
		assertTrue(loadout().subview instanceof SocialSubView);
		assertTrue(bar.getPosition().x < at.x);
	}

	// Job 6
	@Test
	public void returningToTheLoadoutShowsQuestsTutorialAndFirstTab() {
		host = GameHost.inLoadout();
		// Marks tutorial bit 0x40 as shown, so that popup does not block Play.
		state().addTutorialShown(0x40);
		tap(tab(menuButtonTags.kTagMenuButtonPlay));
		host.waitSeconds(1);
		Quest quest = (Quest) state().getActiveQuests().get(0);
		// An accomplished quest makes the return to the Loadout show the Tutorial and then Quest
		// Accomplished.
		state().getAccomplishedQuests().add(quest);
		// The start key opens the screen that has the Exit label.
		host.key(KeyEvent.KEYCODE_BUTTON_START);
		host.touchLabel("Exit");
		host.waitSeconds(0.5f);
		assertNotNull(GameHost.findLabel(scene(), "Tutorial"));
		assertTrue((state().getTutorialsShown() & 0x400) != 0);
		host.touchLabel("OK");
		assertNotNull(GameHost.findLabel(scene(), "Quest Accomplished"));
		host.touchLabel("Share");
		// Share starts a chooser; the share intent itself travels in the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(host.activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I accomplished the quest " + quest.questName));
		assertTrue(loadout().subview instanceof DailyRewardSubView);
		assertEquals(0, state().getCurrentGameScene());
	}

	// Job 7
	@Test
	public void playCoopStartsACoopBattleAtWaveOne() {
		host = GameHost.inLoadout();
		// A nonzero kill count shows that starting co-op resets the stats.
		state().getStats().kills = 7;
		tap(tab(menuButtonTags.kTagMenuButtonPlaycoop));
		host.waitSeconds(0.5f);
		assertEquals(1, state().getCurrentGameScene());
		assertTrue(state().isCoop());
		assertEquals(1, state().getWave());
		assertEquals(0, state().getStats().kills, 0);
	}

	// Job 8
	@Test
	public void pickingAWaveStartsTheBattleThere() {
		host = GameHost.inLoadout();
		// At level 40, Select Wave offers wave 20; at level 34 it does not (see the later test).
		state().heroStatForSlot(0).lvl = 40;
		tap(tab(menuButtonTags.kTagMenuButtonPlay));
		// Play opens SelectWaveLayer instead of starting the battle at once.
		assertTrue(scene().getChildren().get(0) instanceof SelectWaveLayer);
		host.touchLabel("20");
		host.waitSeconds(0.5f);
		assertEquals(1, state().getCurrentGameScene());
		assertEquals(20, state().getWave());
		assertFalse(state().isCoop());
	}

	// Job 9
	@Test
	public void portraitShowsTheHeroAndAmmoSlotItsAttack() {
		host = GameHost.inLoadout();
		CCNode view = character();
		assertNotNull(GameHost.findLabel(scene(), "Crossbowman"));
		// Hero 3 is still locked, so button 0 reads Unlock.
		tap(portrait(view, 3));
		assertNotNull(GameHost.findLabel(scene(), "Sorceress"));
		assertNotNull(GameHost.findLabel(scene(), "Melee Damage"));
		assertEquals("Unlock", text(button(view, 0)));
		// The ammo plate tagged 0 replaces the hero's details with the attack's.
		tap(view.getChildByTag(0));
		assertNotNull(GameHost.findLabel(scene(), "Lightning"));
		assertNull(GameHost.findLabel(scene(), "Sorceress"));
	}

	// Job 10
	@Test
	public void twoPTakesTheShownHeroForPlayerTwo() {
		host = GameHost.inLoadout();
		// ORs in hero 4's flag so that 2P can take that hero.
		state().setUnlockedHeroes(state().getUnlockedHeroes() | ItemData.heroFlag(4));
		CCNode view = character();
		tap(portrait(view, 4));
		tap(button(view, 1));
		assertEquals(4, state().getPlayerSelectedHeroes().get(1));
		assertEquals(1, state().getPlayerSelectedHeroes().get(0));
		assertEquals(4, state().getShopFilterCharacterType());
	}

	// Job 11
	@Test
	public void unlockSpendsSapphiresAndSavesTheHero() throws Exception {
		host = GameHost.inLoadout();
		// The game has its sapphires as Tapjoy awards them.
		TapjoyWrapper.requestAwardPoints(10);
		CCNode view = character();
		tap(portrait(view, 2));
		tap(button(view, 0));
		assertNotNull(GameHost.findLabel(scene(), "Archeress is locked.\nUnlock for 10 Sapphires?"));
		host.touchLabel("YES");
		// The wait lets the save reach GameState.json before saved() reads it.
		host.waitSeconds(0.5f);
		int flag = ItemData.heroFlag(2);
		assertTrue((state().getUnlockedHeroes() & flag) != 0);
		assertTrue(((Integer) saved().get("unlockedHeroes") & flag) != 0);
		assertEquals(0, state().getJewels(), 0);
		assertEquals("1P", text(button(view, 0)));
	}

	// Job 12
	@Test
	public void promoteRaisesTheRankAndResetsTheHero() throws Exception {
		host = GameHost.inLoadout();
		// Level 40 at the starting rank meets promotion's conditions; promoting resets the hero to
		// level 1.
		state().heroStatForHero(1).lvl = 40;
		CCNode view = character();
		assertEquals("Promote", text(button(view, 2)));
		tap(button(view, 2));
		host.touchLabel("PROMOTE");
		assertEquals(2, state().getRank());
		assertEquals(1, state().heroStatForHero(1).lvl);
		assertTrue(state().getOwnedItems().contains(3) && state().getOwnedItems().contains(1));
		assertEquals(2, saved().get("rank"));
		assertNotNull(GameHost.findLabel(scene(), "Congratulations!\n\nYou have been promoted to Rank:\nKnight (2)"));
	}

	// Rules: the waves that Select Wave offers, and Cancel, after which the tab on screen answers again
	@Test
	public void selectWaveOffersEveryTenthWaveAndAFinalHalfStep() {
		host = GameHost.inLoadout();
		TapjoyWrapper.requestAwardPoints(1);
		state().heroStatForSlot(0).lvl = 34;
		// Opens the Quests tab so that, after Cancel, its Reload proves the tab on screen takes
		// touches again.
		tap(tab(menuButtonTags.kTagMenuButtonQuests));
		host.touchLabel("OK");
		tap(tab(menuButtonTags.kTagMenuButtonPlay));
		for (String wave : new String[] {"1", "10", "25", "Cancel"}) {
			assertNotNull(wave, GameHost.findLabel(scene(), wave));
		}
		assertNull(GameHost.findLabel(scene(), "20"));
		host.touchLabel("Cancel");
		host.waitSeconds(0.5f);
		assertEquals(loadout(), scene().getChildren().get(0));
		Object quest = state().getActiveQuests().get(0);
		host.touchLabel("Reload");
		host.touchLabel("YES");
		host.waitSeconds(0.2f);
		assertNotSame(quest, state().getActiveQuests().get(0));
	}

	@Test
	public void coopOffersWavesByTheStrongerHeroSoloByPlayerOne() {
		host = GameHost.inLoadout();
		// Player two's hero 4 at level 40 makes co-op offer wave 30. Player one's hero is still at
		// its starting level, so solo Play skips Select Wave and starts at wave 1.
		state().getPlayerSelectedHeroes().set(1, 4);
		state().heroStatForHero(4).lvl = 40;
		tap(tab(menuButtonTags.kTagMenuButtonPlaycoop));
		assertNotNull(GameHost.findLabel(scene(), "30"));
		host.touchLabel("Cancel");
		tap(tab(menuButtonTags.kTagMenuButtonPlay));
		host.waitSeconds(0.5f);
		assertEquals(1, state().getCurrentGameScene());
		assertEquals(1, state().getWave());
		assertFalse(state().isCoop());
	}

	// Rules: unlock prices, and too few sapphires
	@Test
	public void tooFewSapphiresOfferFreeOrBuyAndBuyOpensCoins() {
		host = GameHost.inLoadout();
		// The game has its sapphires as Tapjoy awards them.
		TapjoyWrapper.requestAwardPoints(10);
		CCNode view = character();
		for (int hero = 2; hero <= 4; hero++) {
			// Label tag 14 on each portrait holds its price: 20 for hero 3, 10 for heroes 2 and 4,
			// so 10 sapphires are too few for the Sorceress.
			assertEquals(hero == 3 ? "20" : "10", ((CCBitmapFontAtlas) portrait(view, hero).getChildByTag(14)).getString());
		}
		tap(portrait(view, 3));
		tap(button(view, 0));
		assertNotNull(GameHost.findLabel(scene(), "Sorceress is locked.\nGet more Sapphires to\nunlock character?"));
		host.touchLabel("BUY");
		assertTrue(loadout().subview instanceof CoinsSubView);
		assertEquals(0, state().getUnlockedHeroes() & ItemData.heroFlag(3));
		// Opening Coins spends nothing.
		assertEquals(10, state().getJewels(), 0);
	}

	// Rules: promotion needs level 40 and a rank below 7; otherwise the button only resets
	@Test
	public void atTheTopRankTheButtonOnlyResets() {
		host = GameHost.inLoadout();
		// Rank 7 is the top, so the button reads Reset instead of Promote.
		state().setRank(7);
		state().heroStatForHero(1).lvl = 40;
		CCNode view = character();
		assertEquals("Reset", text(button(view, 2)));
		tap(button(view, 2));
		host.touchLabel("RESET");
		assertEquals(7, state().getRank());
		assertEquals(1, state().heroStatForHero(1).lvl);
		assertEquals(loadout(), scene().getChildren().get(0));
		// Once the hero is back at level 1, the button is hidden.
		assertFalse(button(view, 2).getVisible());
	}

	// Rules: the blessing rune and its timer
	@Test
	public void blessingRuneShowsItsTimeLeftUntilItEnds() {
		host = GameHost.inLoadout();
		state().setBlessingBonusAmount(0.2);
		// Six minutes, the same unit as 1440 for a day; the label reads 00:05 or 00:06 depending
		// on when the first update runs.
		state().setBlessingDuration(6);
		state().setBlessingStarted(new Date());
		character();
		assertTrue(shows(scene(), "00:0[56]:\\d\\d"));
		// A start at time zero makes the blessing long over, and the next update within 1.1 s
		// removes every time label.
		state().setBlessingStarted(new Date(0));
		host.waitSeconds(1.1f);
		assertFalse(shows(scene(), ".*\\d:\\d\\d"));
	}
}
