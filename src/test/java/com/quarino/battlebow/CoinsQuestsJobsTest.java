/*
 * End-to-end Robolectric tests of the Loadout's Coins, Quests, Options and Social tabs, the daily
 * reward, the in-app store and the Tapjoy sapphire balance, driven through a GameHost and checked
 * against the GameState singleton and labels found in the running scene. Each test opens the app
 * with startInLoadout or a bare GameHost, then taps nodes and labels and waits a fraction of a
 * second so the scene that follows settles. Store answers arrive off the UI thread, so
 * finishStoreAnswers has to run before their effect on coins or sapphires is asserted. The host
 * field is shared between the helpers and is closed and nulled after each test, so a test may
 * close it early without a second close failing.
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
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarino.battlebow.ads.MyTapjoyDelegate;
import com.quarino.battlebow.ads.TapjoyWrapper;
import com.quarino.battlebow.hudelements.SegmentedSlider;
import com.quarino.battlebow.iap.InAppPurchaseManager;
import com.quarino.battlebow.loadout.LoadoutLayer.menuButtonTags;
import com.quarino.battlebow.loadout.coins.CoinsSubView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 20 to 29 (coins, sapphires, daily reward, ads, quests, options, social) and the rules they
 * rest on: quest progress and rewards, daily reward timing, the store's unpaid
 * answer, and a Tapjoy spend beyond the balance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-port-hdpi")
public class CoinsQuestsJobsTest {
	private GameHost host;

	@After
	public void close() {
		// A test that already closed the app through closeAndReadSave or close leaves host null,
		// so the teardown skips it.
		if (host != null) {
			host.close();
			host = null;
		}
	}

	private GameState startInLoadout() {
		host = GameHost.inLoadout();
		return GameState.sharedInstance();
	}

	private void tap(CCNode node) {
		// Taps the centre of the node: half its content size, converted to world space, so nested
		// and offset nodes are hit where they are drawn.
		host.touchScene(node.convertToWorldSpace(node.getContentSize().width / 2, node.getContentSize().height / 2));
		host.waitSeconds(0.2f);
	}

	/** Taps the label reading text, and lets the scene that follows settle. */
	private void press(String text) {
		host.touchLabel(text);
		host.waitSeconds(0.2f);
	}

	private CCBitmapFontAtlas label(String text) {
		return GameHost.findLabel(CCDirector.sharedDirector().getRunningScene(), text);
	}

	/** Taps a top-bar button of the Loadout. */
	private void tab(menuButtonTags tag) {
		// The Loadout's child tagged 0 holds the top bar, whose buttons are tagged with the
		// ordinal of their menuButtonTags value.
		tap(GameState.sharedInstance().loadoutLayer.getChildByTag(0).getChildByTag(tag.ordinal()));
	}

	/** Taps the button reading buttonText on the shelf titled title. */
	private void tapShelfButton(String title, String buttonText) {
		// Searches only under the title label's parent, so a "Buy" on another shelf cannot be
		// matched first.
		tap(GameHost.findLabel(label(title).getParent(), buttonText));
	}

	/** Lets the store's answers, handled off the UI thread, finish. */
	private void finishStoreAnswers() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in the order given, so once this marker
		// runs, every store answer queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The ten-second timeout makes a stuck store answer fail the test rather than hang it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Gives the scene time to show what the answers changed.
		host.waitSeconds(0.1f);
	}

	/** Closes the app and reads the state it saved. */
	private Map closeAndReadSave() throws Exception {
		// The path is taken before close(), which sets host to null.
		File saved = new File(host.activity.getFilesDir(), "GameState.json");
		close();
		return new ObjectMapper().readValue(saved, Map.class);
	}

	/**
	 * The Amazon build (platform 2): the store's observer is registered and all six packs are listed
	 * (a platform 1 Coins tab of an earlier test left the shared item count at 3).
	 */
	private void amazonBuild(GameState state) {
		state.setTargetPlatform(2);
		InAppPurchaseManager.getInstance().registerObserver();
		// The offset is static, so it is set here rather than left at whatever an earlier test's
		// Coins tab put there.
		CoinsSubView.itemTagOffset = 9;
	}

	@Test
	public void job20_coinPackBoughtButUnpaidGrantsNothing() throws Exception {
		GameState state = startInLoadout();
		amazonBuild(state);
		tab(menuButtonTags.kTagMenuButtonCoins);
		press("OK");
		double coins = state.getCoins();
		double jewels = state.getJewels();
		tapShelfButton("4000 Gold\n(Most Popular)", "Buy");
		finishStoreAnswers();
		// The request went to the store, which answered unpaid.
		assertTrue(host.activity.paused);
		assertEquals(coins, state.getCoins(), 0);
		assertEquals(jewels, state.getJewels(), 0);
	}

	// A store that lists none of the packs shows no price and takes no purchase request.
	@Test
	public void packsTheStoreDoesNotListAreNotSold() throws Exception {
		GameState state = startInLoadout();
		amazonBuild(state);
		InAppPurchaseManager store = InAppPurchaseManager.getInstance();
		// An empty SKU list stands for a store that lists none of the packs, so the shelf shows
		// "(Could not connect)" instead of a price.
		store.skus = new ArrayList();
		try {
			tab(menuButtonTags.kTagMenuButtonCoins);
			press("OK");
			assertNull(label("1.99"));
			tapShelfButton("(Could not connect)", "Buy");
			finishStoreAnswers();
			// With no listed SKU, Buy sends no request, so the activity is never paused.
			assertFalse(host.activity.paused);
		} finally {
			// The store is a shared singleton; reloading its SKUs in finally restores the list for
			// later tests even when an assertion fails.
			store.loadSkus();
		}
	}

	@Test
	public void job21_sapphiresExchangedForGold() {
		GameState state = startInLoadout();
		// Six sapphires in the Tapjoy account: buying 500 Gold for 5 leaves 6 - 5 = 1.
		TapjoyWrapper.requestAwardPoints(6);
		tab(menuButtonTags.kTagMenuButtonCoins);
		press("OK");
		double coins = state.getCoins();
		tapShelfButton("500 Gold", "Buy");
		assertNotNull(label("Really buy 500 Gold\nfor 5 Sapphires?"));
		press("YES");
		assertEquals(coins + 500, state.getCoins(), 0);
		assertEquals(1, state.getJewels(), 0);
		// The gold total is shown with no decimals, as "%.0f" formats it.
		assertNotNull(label(String.format("%.0f", coins + 500)));
	}

	@Test
	public void job22_freeSapphiresFromOfferWallAndDiscoverPage() {
		GameState state = startInLoadout();
		tab(menuButtonTags.kTagMenuButtonCoins);
		press("OK");
		tapShelfButton("FREE Sapphires", "Get");
		// The game pauses for the offer wall.
		assertTrue(host.activity.paused);
		CCNode dailyRewards = label("Daily Rewards").getParent();
		// The sibling at index 1 of the Daily Rewards button opens the discover page; Robolectric
		// records the started intent instead of launching it.
		tap(dailyRewards.getParent().getChildren().get(1));
		Intent discover = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, discover.getAction());
		assertEquals("https://www.tapjoy.com/discover", discover.getDataString());
		// Points earned on the wall reach the game through Tapjoy's award answer.
		TapjoyWrapper.requestAwardPoints(7);
		// The award answer sets the sapphire count to the account's 7 and the shown balance is
		// updated with it.
		assertEquals(7, state.getJewels(), 0);
		assertNotNull(label("7"));
	}

	@Test
	public void job23_dailyRewardCollected() {
		GameState state = startInLoadout();
		tab(menuButtonTags.kTagMenuButtonCoins);
		press("OK");
		press("Daily Rewards");
		double coins = state.getCoins();
		press("Collect");
		assertEquals(coins + 100, state.getCoins(), 0);
		assertEquals(1, state.getNextDailyReward());
		// A day is 86400 seconds; more than 86390 left means the next-reward timer started at the
		// collect, with ten seconds allowed for the test's own running.
		assertTrue(state.getDailyRewardRemainingTimeInSeconds() > 86390);
		// The Collect button stays but is disabled until the timer runs out.
		assertFalse(((CCMenuItem) label("Collect").getParent()).isEnabled());
	}

	@Test
	public void job24_tapjoyBannerFollowsTheTabs() {
		startInLoadout();
		// A banner arrives as Tapjoy delivers it, while the Daily Reward tab is open.
		WebView ad = new WebView(host.activity);
		ad.setLayoutParams(new ViewGroup.LayoutParams(640, 100));
		// The banner view is handed to the shared Tapjoy delegate the way a delivered ad would be.
		MyTapjoyDelegate.getSharedDelegate().a(ad);
		host.waitSeconds(0.1f);
		RelativeLayout main = host.activity.findViewById(R.id.layout_main);
		assertTrue(main.indexOfChild(ad) >= 0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ad.getLayoutParams();
		assertTrue(params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
		// The banner takes the main layout's measured width, not the 640 it was created with, and
		// sits on the bottom edge.
		assertEquals(main.getMeasuredWidth(), params.width);
		assertEquals(View.VISIBLE, ad.getVisibility());
		tab(menuButtonTags.kTagMenuButtonCoins);
		// Opening the Coins tab hides the banner, and switching to Options shows it again.
		assertEquals(View.GONE, ad.getVisibility());
		press("OK");
		tab(menuButtonTags.kTagMenuButtonOptions);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// A new game shows it, and the battle hides it again.
		tab(menuButtonTags.kTagMenuButtonPlay);
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void job25_questsTabListsActiveQuests() {
		GameState state = startInLoadout();
		tab(menuButtonTags.kTagMenuButtonQuests);
		assertNotNull(label("Tutorial"));
		press("OK");
		assertEquals(4, state.getActiveQuests().size());
		for (Quest q : (ArrayList<Quest>) state.getActiveQuests()) {
			// Every active quest must show its name and a progress line built from its count,
			// total, XP and gold; the name is the failure message.
			assertNotNull(q.questName, label(q.questName));
			assertNotNull(label(String.format("Progress:%d/%d    Reward: %d XP     %d", q.count, q.totalCount, q.xpReward, q.goldReward)));
		}
		tab(menuButtonTags.kTagMenuButtonOptions);
		tab(menuButtonTags.kTagMenuButtonQuests);
		// The Quests tutorial shows only the first time the tab opens; leaving and reopening the
		// tab must not bring it back.
		assertNull(label("Tutorial"));
	}

	@Test
	public void job26_reloadReplacesAllQuests() {
		GameState state = startInLoadout();
		// One sapphire in the account; the reload spends it, leaving 1 - 1 = 0.
		TapjoyWrapper.requestAwardPoints(1);
		tab(menuButtonTags.kTagMenuButtonQuests);
		press("OK");
		ArrayList before = new ArrayList(state.getActiveQuests());
		press("Reload");
		press("YES");
		host.waitSeconds(0.2f);
		assertEquals(0, state.getJewels(), 0);
		for (int i = 0; i < 4; i++) {
			Quest q = (Quest) state.getActiveQuests().get(i);
			// Each of the four slots must hold a new Quest object, whose name is now listed.
			assertNotSame(before.get(i), q);
			assertNotNull(label(q.questName));
		}
		// Out of sapphires, BUY leads to the Coins tab.
		press("Reload");
		// With 0 sapphires the reload offers BUY instead of YES, which switches the Loadout's
		// active subview to Coins.
		press("BUY");
		assertEquals(menuButtonTags.kTagMenuButtonCoins.ordinal(), state.getActiveSubview());
	}

	@Test
	public void job27_volumeSliderIsStoredAndSaved() throws Exception {
		GameState state = startInLoadout();
		tab(menuButtonTags.kTagMenuButtonOptions);
		SegmentedSlider music = null;
		// Several sliders can share the subview; only the one whose settingKey is the music volume
		// is used.
		for (CCNode n : state.loadoutLayer.subview.getChildren()) {
			if (n instanceof SegmentedSlider && ((SegmentedSlider) n).settingKey.equals("kSettingMusicVolume")) {
				music = (SegmentedSlider) n;
			}
		}
		float w = music.getContentSize().width * music.getScaleX();
		CGPoint origin = music.convertToWorldSpace(0, 0);
		// Scene y runs up from the bottom and view y runs down, so the slider's vertical middle is
		// subtracted from the window height.
		float y = CCDirector.sharedDirector().winSize().height - (origin.y + music.getContentSize().height * music.getScaleY() / 2);
		// Dragging from 90% to 30% of the scaled width; the 0.1 to 0.4 window allows for the
		// slider snapping to a segment near 0.3.
		host.drag(origin.x + w * 0.9f, y, origin.x + w * 0.3f, y);
		double volume = (Double) state.getSettings().get("kSettingMusicVolume");
		assertTrue(String.valueOf(volume), volume > 0.1 && volume < 0.4);
		// The same value must also be in the saved settings after the app closes.
		assertEquals(volume, (Double) ((Map) closeAndReadSave().get("settings")).get("kSettingMusicVolume"), 1e-6);
	}

	@Test
	public void job28_optionTogglesAndCredits() {
		GameState state = startInLoadout();
		tab(menuButtonTags.kTagMenuButtonOptions);
		// "ON" is the damage-numbers toggle; tapping it turns the setting off and its label to
		// "OFF".
		press("ON");
		assertEquals(false, state.getSettings().get("kSettingDisplayDamageNumbers"));
		assertNotNull(label("OFF"));
		press("Standard");
		// The "Standard" aiming button flips to inverse aiming and relabels itself.
		assertEquals(true, state.getSettings().get("kSettingInverseAiming"));
		assertNotNull(label("Inverse"));
		press("Credits");
		assertNotNull(label("CREDITS"));
		press("OK");
		press("Enable");
		assertNotNull(label("Tutorials are now enabled."));
		press("OK");
		// Enabling tutorials clears every shown-tutorial bit, the introduction's among them.
		assertEquals(0, state.getTutorialsShown());
		close();
		// Without the introduction bit the next launch goes straight to wave 1.
		host = new GameHost();
		assertEquals(1, GameState.sharedInstance().getCurrentGameScene());
		assertEquals(1, GameState.sharedInstance().getWave());
	}

	@Test
	public void job29_socialStatisticsTweetAndBack() {
		GameState state = startInLoadout();
		state.getStats().totalWaves = 12;
		tab(menuButtonTags.kTagMenuButtonSocial);
		press("Statistics");
		assertNotNull(label("STATISTICS"));
		// The scene description writes newlines as a backslash and n, hence the escaped "\\n"
		// after the 12 waves set above.
		assertTrue(host.describeScene().contains("Waves survived: 12\\n"));
		tap(state.loadoutLayer.subview.getChildByTag(6).getChildren().get(0));
		Intent chooser = shadowOf(host.activity).getNextStartedActivity();
		// The share goes through a chooser, which carries the actual text intent as its
		// EXTRA_INTENT.
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("My #Battlebow stats: 12 waves"));
		assertNotNull(label("Sharing..."));
		press("OK");
		press("Back");
		assertNotNull(label("SOCIAL"));
	}

	@Test
	public void questProgressCountsMatchingEventsAndRewardsCompletion() {
		host = new GameHost();
		GameState state = GameState.sharedInstance();
		// Slot 0 is asserted to be Survivor; slot 2 is taken as the second wave quest, which the
		// wave event below must also advance.
		Quest survivor = (Quest) state.getActiveQuests().get(0);
		Quest veteran = (Quest) state.getActiveQuests().get(2);
		assertEquals("Survivor", survivor.questName);
		// One short of its total, so a single wave event completes it.
		survivor.count = survivor.totalCount - 1;
		double coins = state.getCoins();
		int xp = state.heroStatForSlot(0).xp;
		// A wave survived counts for both wave quests and completes the first.
		state.progressQuests(1, -1, -1, state.getPlayer1Hero());
		assertEquals(coins + 60, state.getCoins(), 0);
		assertEquals(xp + 100, state.heroStatForSlot(0).xp);
		assertEquals(1, state.getStats().questsFinished, 0);
		assertTrue(state.getAccomplishedQuests().contains(survivor));
		Quest next = (Quest) state.getActiveQuests().get(0);
		assertEquals(0, next.questCategory);
		// The finished quest is replaced in the same slot by a category 0 quest with a different
		// index.
		assertFalse(next.questIndex == survivor.questIndex);
		assertNotNull(GameHost.findLabel(state.getMainGameLayer(), "Quest Accomplished\nSurvivor\n\nRewards:\n100 XP\n60 Gold"));
		assertEquals(1, veteran.count);
		// A kill does not count for a wave quest.
		state.progressQuests(0, 1, 0, state.getPlayer1Hero());
		assertEquals(1, veteran.count);
		// In co-op each hero gets three quarters of the XP.
		state.setCoop(true);
		state.getPlayerSelectedHeroes().set(1, GameState.HeroTypes.kTagHeroArcheress.ordinal());
		int xp2 = state.heroStatForSlot(1).xp;
		xp = state.heroStatForSlot(0).xp;
		veteran.count = veteran.totalCount - 1;
		state.progressQuests(1, -1, -1, state.getPlayer1Hero());
		// Both slots get the same 337, the equal co-op share of Veteran's XP, with any fraction
		// dropped.
		assertEquals(xp + 337, state.heroStatForSlot(0).xp);
		assertEquals(xp2 + 337, state.heroStatForSlot(1).xp);
	}

	@Test
	public void dailyRewardCyclesAndWaitsADay() {
		GameState state = startInLoadout();
		// Day index 4 is the last of the cycle: collecting it wraps the index to 0, as asserted
		// below.
		state.setNextDailyReward(4);
		// The fifth day's sapphires need Tapjoy: unreachable, nothing is granted and the day stays.
		state.setTapjoyIsReachable(false);
		press("Collect");
		assertEquals("Cannot Award Sapphires!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// With Tapjoy unreachable an alert shows and the day index stays at 4, so the reward can
		// be collected again.
		assertEquals(4, state.getNextDailyReward());
		state.setTapjoyIsReachable(true);
		press("Collect");
		assertEquals(5, state.getJewels(), 0);
		assertEquals(0, state.getNextDailyReward());
		assertFalse(((CCMenuItem) label("Collect").getParent()).isEnabled());
		// A day after collecting, the tab opens itself with the next reward ready.
		state.dailyRewardStarted = new Date(System.currentTimeMillis() - 86400000L);
		host.waitSeconds(1.1f);
		assertTrue(((CCMenuItem) label("Collect").getParent()).isEnabled());
	}

	@Test
	public void onlyAPaidStoreAnswerGrantsPackContent() throws Exception {
		GameState state = startInLoadout();
		amazonBuild(state);
		InAppPurchaseManager store = InAppPurchaseManager.getInstance();
		store.loadSkus();
		double coins = state.getCoins();
		for (Object sku : store.skus) {
			// Every pack is requested; without answerPaid the store answers unpaid, so nothing may
			// be granted.
			store.requestPurchase((String) sku);
		}
		finishStoreAnswers();
		assertEquals(coins, state.getCoins(), 0);
		assertEquals(0, state.getJewels(), 0);
		PurchasingManager.answerPaid("com.example.battlebow.CoinPackTwo");
		PurchasingManager.answerPaid("com.example.battlebow.JewelPackTwo");
		finishStoreAnswers();
		// Only the two packs marked paid count: together they give 2200 gold and 40 sapphires, and
		// the save file holds the same totals.
		assertEquals(coins + 2200, state.getCoins(), 0);
		assertEquals(40, state.getJewels(), 0);
		Map saved = closeAndReadSave();
		assertEquals(coins + 2200, ((Number) saved.get("coins")).doubleValue(), 0);
		assertEquals(40, ((Number) saved.get("jewels")).doubleValue(), 0);
	}

	@Test
	public void spendingMoreSapphiresThanTheAccountHoldsAlertsAndGrantsNothing() {
		GameState state = startInLoadout();
		// The game counts 5 sapphires that the Tapjoy account does not hold.
		state.setJewels(5);
		tab(menuButtonTags.kTagMenuButtonCoins);
		press("OK");
		double coins = state.getCoins();
		tapShelfButton("500 Gold", "Buy");
		press("YES");
		host.waitSeconds(0.2f);
		assertEquals("Could Not Spend Sapphires!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(coins, state.getCoins(), 0);
		// The failed spend marks Tapjoy unreachable, as well as raising the alert and leaving the
		// gold unchanged.
		assertFalse(state.getTapjoyIsReachable());
	}
}
