package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.loadout.LoadoutLayer;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's own jobs: launch, leaving and returning, back and keys, reopening during a battle,
 * and the save and load round trip they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-port-hdpi")
public class AppJobsTest {

	/** The first node of the running scene that is of the given class, or null. */
	private static <T> T find(Class<T> type) {
		return find(CCDirector.sharedDirector().getRunningScene(), type);
	}

	private static <T> T find(CCNode node, Class<T> type) {
		if (node == null || type.isInstance(node)) {
			return type.cast(node);
		}
		for (CCNode child : node.getChildren()) {
			T found = find(child, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A first run, past the introduction and the first tutorial: the battle of wave 1 runs. */
	private static GameHost inBattle() {
		GameHost host = new GameHost();
		host.touchLabel("PLAY");
		host.touchLabel("OK");
		host.waitSeconds(0.1f);
		assertNotNull(host.describeScene(), find(GameLayer.class));
		return host;
	}

	private static Map readSave(String name) throws Exception {
		return new ObjectMapper().readValue(new File(GameState.saveDirectory(), name), Map.class);
	}

	// Job 1: a first launch goes straight to wave 1 behind the introduction.
	@Test
	public void firstLaunchStartsWaveOneBehindIntroduction() {
		GameHost host = new GameHost();
		assertNull(host.activity.loadingDialog);
		assertNotNull(host.describeScene(), GameHost.findLabel(CCDirector.sharedDirector().getRunningScene(), "INTRODUCTION"));
		assertEquals(1, GameState.sharedInstance().getWave());
		assertEquals(1, GameState.sharedInstance().getCurrentGameScene());
		assertNotNull(GameState.sharedInstance().getMainGameLayer());
		host.close();
	}

	// Job 1: a player who has seen the introduction and saved in the Loadout starts there.
	@Test
	public void launchWithSaveOpensLoadout() {
		GameHost host = GameHost.inLoadout();
		assertNotNull(host.describeScene(), find(LoadoutLayer.class));
		assertNull(GameState.sharedInstance().getMainGameLayer());
		host.close();
	}

	// Job 2: leaving saves both files and holds the game; returning plays on; quitting ends it.
	@Test
	public void leaveSavesAndHoldsReturnPlaysOnQuitEnds() throws Exception {
		GameHost host = inBattle();
		GameState state = GameState.sharedInstance();
		state.setCoins(1234);
		host.controller.pause();
		assertEquals(1234, ((Number) readSave("GameState.json").get("coins")).intValue());
		assertEquals(1, readSave("GameState.json").get("currentGameScene"));
		assertTrue(readSave("GameLayer.json").containsKey("player"));
		double played = state.getStats().timeMapPlayed;
		host.waitSeconds(3);
		assertEquals(played, state.getStats().timeMapPlayed, 0);
		host.controller.resume();
		host.waitSeconds(3);
		assertTrue(state.getStats().timeMapPlayed >= played + 2);
		host.controller.pause().stop();
		assertNull(CCDirector.sharedDirector().getRunningScene());
		assertNotSame(state, GameState.sharedInstance());
		// Coming back starts the game anew from the save: the battle, behind "Game Resumed".
		host.controller.restart().resume();
		for (int i = 0; i < 2000 && host.activity.loadingDialog != null; i++) {
			host.waitSeconds(0.01f);
			Thread.sleep(5);
		}
		host.waitSeconds(0.1f);
		assertNotNull(host.describeScene(), GameHost.findLabel(CCDirector.sharedDirector().getRunningScene(), "Game Resumed"));
		assertEquals(1234, GameState.sharedInstance().getCoins(), 0);
		host.close();
	}

	// Job 3: Back finishes the activity, as Chartboost does not take it.
	@Test
	public void backFinishesActivity() {
		GameHost host = GameHost.inLoadout();
		assertFalse(host.activity.isFinishing());
		host.back();
		assertTrue(host.activity.isFinishing());
		host.close();
	}

	// Job 3: a gamepad key reaches the scene's dialog; a volume key is left to the system.
	@Test
	public void keysGoToSceneVolumeToSystem() {
		GameHost host = new GameHost();
		View view = CCDirector.sharedDirector().getOpenGLView();
		assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		host.waitSeconds(0.1f);
		assertNotNull(GameHost.findLabel(CCDirector.sharedDirector().getRunningScene(), "INTRODUCTION"));
		host.key(KeyEvent.KEYCODE_BUTTON_A);
		host.waitSeconds(0.1f);
		assertNull(GameHost.findLabel(CCDirector.sharedDirector().getRunningScene(), "INTRODUCTION"));
		host.close();
	}

	/** A battle at wave 3, left and reopened: the "Game Resumed" dialog shows. */
	private static GameHost reopenedDuringBattle() {
		GameHost host = inBattle();
		GameState.sharedInstance().setWave(3);
		host.close();
		host = new GameHost();
		assertNotNull(host.describeScene(), GameHost.findLabel(CCDirector.sharedDirector().getRunningScene(), "Game Resumed"));
		assertEquals(3, GameState.sharedInstance().getWave());
		return host;
	}

	// Job 4: Exit on "Game Resumed" goes back to the Loadout.
	@Test
	public void reopenDuringBattleExitGoesToLoadout() {
		GameHost host = reopenedDuringBattle();
		host.touchLabel("Exit");
		host.waitSeconds(0.1f);
		// The Loadout opens behind its one-time "Leveling" tutorial.
		host.touchLabel("OK");
		assertNotNull(host.describeScene(), find(LoadoutLayer.class));
		assertEquals(0, GameState.sharedInstance().getCurrentGameScene());
		host.close();
	}

	// Job 4: Continue on "Game Resumed" plays the battle on.
	@Test
	public void reopenDuringBattleContinuePlaysOn() {
		GameHost host = reopenedDuringBattle();
		double played = GameState.sharedInstance().getStats().timeMapPlayed;
		host.touchLabel("Continue");
		host.waitSeconds(2);
		assertNotNull(host.describeScene(), find(GameLayer.class));
		assertTrue(GameState.sharedInstance().getStats().timeMapPlayed > played);
		host.close();
	}

	// GameState.json keeps quests, stats and hero stats, and GameLayer.json the hero's battle
	// values, across pause, stop and a new start.
	@Test
	public void saveAndLoadRoundTrip() {
		GameHost host = inBattle();
		GameState state = GameState.sharedInstance();
		Quest quest = (Quest) state.getActiveQuests().get(0);
		quest.count = 4;
		state.getStats().totalKills = 42;
		state.setBlessingStarted(new Date(1400000000000L));
		HeroStat hero = state.heroStatForSlot(0);
		hero.lvl = 5;
		hero.xp = 321;
		Player player = state.getMainGameLayer().getPlayer();
		player.receiveDamage(10);
		int health = player.health;
		player.setShotsFired(9);
		host.close();

		host = new GameHost();
		state = GameState.sharedInstance();
		Quest loaded = (Quest) state.getActiveQuests().get(0);
		assertEquals(quest.questName, loaded.questName);
		assertEquals(4, loaded.count);
		assertEquals(42, state.getStats().totalKills, 0);
		assertEquals(1400000000000L, state.getBlessingStarted().getTime());
		assertEquals(5, state.heroStatForSlot(0).lvl);
		assertEquals(321, state.heroStatForSlot(0).xp);
		assertEquals(hero.heroDoll, state.heroStatForSlot(0).heroDoll);
		player = state.getMainGameLayer().getPlayer();
		assertTrue(health < player.getMaxHealth());
		assertEquals(health, player.health);
		assertEquals(9, player.getShotsFired());
		host.close();
	}
}
