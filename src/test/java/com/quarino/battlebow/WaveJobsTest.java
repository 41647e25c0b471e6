package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.menu.GradeLayer;
import com.quarino.battlebow.menu.TreasureLayer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The waves of a battle (jobs 34 to 38: wave start and end, loot, XP and level-up, death and
 * revive, tutorial dialogs), then the wave setup, spawn and level-up rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-port-hdpi")
public class WaveJobsTest {
	private GameHost host;

	@After
	public void close() {
		host.close();
	}

	/** The music player outlives the activity; no test may resume another's track on a reset clock. */
	@Before
	@After
	public void releaseMusic() {
		MyMusicPlayer.sharedPlayer().release();
	}

	/** A first game, past the introduction and the aiming tutorial; wave 1 begins 3 s later. */
	private void battle() {
		host = new GameHost();
		host.touchLabel("PLAY");
		host.touchLabel("OK");
	}

	/** A battle started afresh at this wave, as the Loadout starts one. */
	private void battleAt(int wave, boolean coop) {
		battle();
		GameState.sharedInstance().setWave(wave);
		GameState.sharedInstance().setCoop(coop);
		CCDirector.sharedDirector().replaceScene(GameLayer.createScene());
	}

	private static GameLayer layer() {
		return GameState.sharedInstance().getMainGameLayer();
	}

	private void assertRunning(Class<?> layerClass) {
		CCNode layer = CCDirector.sharedDirector().getRunningScene().getChildren().get(0);
		assertTrue(host.describeScene(), layerClass.isInstance(layer));
	}

	/** Calls one of GameLayer's own private routines on the running battle. */
	private static void call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = GameLayer.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(layer(), args);
	}

	/** The visible label of the running scene whose text begins with prefix. */
	private CCBitmapFontAtlas label(String prefix) {
		CCBitmapFontAtlas found = find(CCDirector.sharedDirector().getRunningScene(), prefix);
		assertNotNull("no label \"" + prefix + "\" in\n" + host.describeScene(), found);
		return found;
	}

	private static CCBitmapFontAtlas find(CCNode node, String prefix) {
		if (!node.getVisible()) {
			return null;
		}
		if (node instanceof CCBitmapFontAtlas && ((CCBitmapFontAtlas) node).getString().startsWith(prefix)) {
			return (CCBitmapFontAtlas) node;
		}
		for (CCNode child : node.getChildren()) {
			CCBitmapFontAtlas found = find(child, prefix);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Kills each enemy through its own damage path until the wave is over and the next one counted. */
	private void clearWave() {
		int wave = GameState.sharedInstance().getWave();
		for (int i = 0; i < 80 && GameState.sharedInstance().getWave() == wave; i++) {
			for (Enemy e : new ArrayList<Enemy>(layer().getEnemies())) {
				e.takeDamage(e.hitPoints, 0);
			}
			host.waitSeconds(0.25f);
		}
		assertEquals(wave + 1, GameState.sharedInstance().getWave());
	}

	/** Lets the end-of-wave loot roll (1 s after the wave) come, and takes whatever it brings. */
	private void takeLoot() {
		host.waitSeconds(1.2f);
		for (int i = 0; i < 10 && !(CCDirector.sharedDirector().getRunningScene().getChildren().get(0) instanceof GameLayer); i++) {
			host.key(KeyEvent.KEYCODE_BUTTON_A);
			host.waitSeconds(0.3f);
		}
	}

	private static Map savedState() throws Exception {
		return GameState.sharedInstance().objectMapper.readValue(new File(GameState.saveDirectory(), "GameState.json"), Map.class);
	}

	// Job 34: the intro of a wave.
	@Test
	public void waveIntroAnnouncesWaveAndEnemyLevel() {
		battle();
		host.waitSeconds(0.3f);
		label("GET READY");
		host.waitSeconds(2.8f);
		label("WAVE 1");
		label("ENEMY LEVEL 1");
		host.waitSeconds(2.5f);
		assertTrue(layer().getEnemies().size() > 0);
	}

	// Job 34: a cleared wave counts the next one, progresses quests and stats, saves, and teaches melee.
	@Test
	public void clearedWaveAdvancesSavesAndShowsMeleeTutorial() throws Exception {
		battle();
		GameState state = GameState.sharedInstance();
		Quest survivor = Quest.questWithIndex(4, 0);
		state.getActiveQuests().set(0, survivor);
		host.waitSeconds(3.1f);
		clearWave();
		host.waitSeconds(0.1f);
		assertEquals(1, survivor.count);
		assertEquals(1.0, state.getStats().mapWaves, 0);
		assertEquals(2, savedState().get("wave"));
		assertTrue(new File(GameState.saveDirectory(), "GameLayer.json").exists());
		label("Melee Combat");
		assertTrue((state.getTutorialsShown() & 0x80) != 0);
	}

	// Job 34: at wave 40 the screen fades, the retreat dialog shows and the battle goes on in the castle.
	@Test
	public void wave40RetreatsToTheCastle() {
		battle();
		GameState.sharedInstance().setWave(40);
		host.waitSeconds(4.7f);
		label("\"They are too many!");
		assertEquals("castle", GameState.sharedInstance().getMapName());
		host.touchLabel("Retreat");
		host.waitSeconds(0.1f);
		assertRunning(GameLayer.class);
		assertEquals("castle", layer().currentMapName);
		host.waitSeconds(5f);
		label("WAVE 40");
	}

	// Job 34: wave 66 brings the Demonlord.
	@Test
	public void wave66SpawnsTheDemonlord() {
		battleAt(66, false);
		host.waitSeconds(3.1f);
		label("WAVE 66");
		boolean demonlord = false;
		for (Enemy e : layer().getEnemies()) {
			demonlord |= e.enemyType == 5;
		}
		assertTrue(demonlord);
	}

	// Job 34: past wave 66 the game-over screen shows, and Continue goes back to the Loadout.
	@Test
	public void pastWave66GameOverContinuesToLoadout() throws Exception {
		battleAt(67, false);
		GameState.sharedInstance().addTutorialShown(0x400); // the Loadout's own tutorial was seen
		host.waitSeconds(3.1f);
		label("GLORIOUS DEFENDER");
		host.touchLabel("Continue");
		host.waitSeconds(0.1f);
		assertRunning(LoadoutLayer.class);
		double played = GameState.sharedInstance().getStats().timePlayed;
		assertTrue(played > 0);
		assertEquals(played, ((Map) savedState().get("stats")).get("timePlayed"));
	}

	// Job 35: after the Demonlord's wave the roll always finds an item; tap to open, tap to continue.
	@Test
	public void lootChestOpensByTapAndItemGoesToTheBag() {
		battle();
		GameState state = GameState.sharedInstance();
		state.addTutorialShown(0x80 | 0x100 | 0x2000);
		host.waitSeconds(3.1f);
		state.setWave(66);
		List<Object> before = new ArrayList<Object>(state.getOwnedItems());
		before.addAll(state.getOverflowItems());
		clearWave();
		host.waitSeconds(1.5f);
		assertRunning(TreasureLayer.class);
		label("Treasure Found");
		label("(Tap to open)");
		host.touch(240, 400);
		host.waitSeconds(0.3f);
		label("(Tap to continue)");
		List<Object> after = new ArrayList<Object>(state.getOwnedItems());
		after.addAll(state.getOverflowItems());
		for (Object id : before) {
			after.remove(id);
		}
		assertEquals(1, after.size());
		assertTrue(state.getItemData().itemById((Integer) after.get(0)).rarity >= 2);
		host.touch(240, 400);
		host.waitSeconds(0.1f);
		assertRunning(GameLayer.class);
	}

	// Job 36: the XP bars show the wave's gain, then the hero levels up, unlocks an attack and is taught to switch.
	@Test
	public void xpBarsFillThenLevelUpUnlocksAnAttack() {
		battle();
		GameState state = GameState.sharedInstance();
		state.addTutorialShown(0x80 | 0x100 | 0x2000);
		HeroStat hero = state.heroStatForSlot(0);
		hero.lvl = 4;
		hero.xp = (int) (GunnarExtensions.sigmoidDamping(4) * 1000) + 1;
		host.waitSeconds(3.1f);
		clearWave();
		String gain = "+" + hero.xp + " XP";
		takeLoot();
		host.waitSeconds(0.5f);
		label(gain);
		host.waitSeconds(2f);
		label("LEVEL UP!");
		assertEquals(5, hero.lvl);
		assertEquals(2, hero.unlockedAmmo);
		assertEquals(2, layer().getPlayer().getInventory().size());
		host.waitSeconds(2.2f);
		label("Change Attack");
		host.touchLabel("OK");
		host.waitSeconds(0.1f);
		assertRunning(GameLayer.class);
	}

	// Job 37: death, "YOU ARE DEAD", a tap to the grade screen, whose OK opens after 2 s and leads to the Loadout.
	@Test
	public void deathLeadsThroughGradeScreenToLoadout() throws Exception {
		battle();
		GameState.sharedInstance().addTutorialShown(0x400); // the Loadout's own tutorial was seen
		host.waitSeconds(3.1f);
		call("damagePlayer", new Class[] { Player.class, int.class }, layer().getPlayer(), 100000);
		host.waitSeconds(5f); // past the XP bars, which show and hide 1.5 s and 3.5 s after death
		label("YOU ARE DEAD");
		label("(Tap to continue)");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		host.touch(240, 300);
		host.waitSeconds(0.1f);
		assertRunning(GradeLayer.class);
		label("Time survived: ");
		label("Accuracy: ");
		label("Grade:");
		double played = GameState.sharedInstance().getStats().timePlayed;
		assertTrue(played > 0);
		assertEquals(played, ((Map) savedState().get("stats")).get("timePlayed"));
		host.touchLabel("OK");
		host.waitSeconds(0.1f);
		assertRunning(GradeLayer.class);
		host.waitSeconds(2f);
		host.touchLabel("OK");
		host.waitSeconds(0.1f);
		assertRunning(LoadoutLayer.class);
	}

	// Job 37: in co-op a fallen hero's tap after the countdown revives with 30% HP and halves the partner's.
	@Test
	public void coopReviveAfterCountdown() throws Exception {
		battleAt(1, true);
		host.waitSeconds(3.1f);
		Player fallen = layer().getPlayer();
		Player partner = layer().getPlayer2();
		call("damagePlayer", new Class[] { Player.class, int.class }, fallen, 100000);
		assertEquals(12, layer().countdown);
		layer().countdown = 1;
		host.waitSeconds(1.05f);
		label("(Tap to\nRespawn)");
		int partnerHealth = partner.health;
		host.touch(100, 400);
		assertEquals((int) (fallen.getMaxHealth() * 0.3f), fallen.health);
		assertEquals(partnerHealth / 2, partner.health);
		assertEquals(0, fallen.getPlayerState());
	}

	// Job 38: the health bar tutorial's More leads to the action bar tutorial, whose OK returns to the battle.
	@Test
	public void tutorialMoreThenOk() {
		battle();
		GameState.sharedInstance().addTutorialShown(0x80);
		host.waitSeconds(3.1f);
		clearWave();
		host.waitSeconds(0.1f);
		label("Health Bar");
		int dimmed = 0;
		for (CCNode node : CCDirector.sharedDirector().getRunningScene().getChildren().get(0).getChildren()) {
			dimmed += node instanceof CCColorLayer ? 1 : 0;
		}
		assertEquals(4, dimmed);
		host.touchLabel("More");
		host.waitSeconds(0.1f);
		label("Action Bar");
		host.touchLabel("OK");
		host.waitSeconds(0.1f);
		assertRunning(GameLayer.class);
	}

	// Rule: randomizeWave's elite cap, pickups, pattern interval and enemy count by wave and co-op.
	@Test
	public void waveSetupFollowsWaveAndPattern() throws Exception {
		battle();
		GameLayer game = layer();
		GameState state = GameState.sharedInstance();
		float[] interval = { 2f, 0.5f, 0.5f, 0.3f, 0.2f, 0.2f };
		// wave, co-op, counts before the pattern's factor, highest elite count
		int[][] cases = { { 1, 0, 3, 4, 5, 0 }, { 7, 0, 10, 11, 12, 1 }, { 30, 0, 20, 21, 22, 5 }, { 30, 1, 28, 29, 31, 5 } };
		for (int[] c : cases) {
			state.setWave(c[0]);
			state.setCoop(c[1] == 1);
			Set<Integer> patterns = new HashSet<Integer>();
			int elites = 0;
			for (int i = 0; i < 300; i++) {
				call("randomizeWave", new Class[0]);
				int p = game.spawnPattern;
				patterns.add(p);
				elites = Math.max(elites, game.eliteCount);
				assertEquals(interval[p], game.spawnInterval, 0);
				Set<Integer> counts = new HashSet<Integer>();
				for (int k = 2; k <= 4; k++) {
					counts.add(p == 4 ? c[k] * 2 : p == 0 ? c[k] / 2 : c[k]);
				}
				assertTrue(c[0] + ": " + game.enemyCount, counts.contains(game.enemyCount));
				for (Object pickup : game.pickups) {
					assertTrue((Integer) pickup <= (c[0] < 10 ? 0 : 4));
				}
			}
			assertEquals(6, patterns.size());
			assertEquals(c[5], elites);
		}
		state.setCoop(false);
		state.setWave(66);
		call("randomizeWave", new Class[0]);
		assertEquals(2, game.spawnPattern);
		assertEquals(6, game.eliteCount);
		assertTrue(game.enemyCount == 10 || game.enemyCount == 11);
	}

	// Rule: the enemies a spawn brings by elite count, boss waves, and a wave stopping after its enemy count.
	@Test
	public void spawnCountsAndWaveLength() throws Exception {
		battle();
		GameLayer game = layer();
		GameState state = GameState.sharedInstance();
		List<List<Integer>> allowed = Arrays.asList(Arrays.asList(1), Arrays.asList(1, 2), Arrays.asList(2),
				Arrays.asList(2, 3), Arrays.asList(3), Arrays.asList(1, 3), Arrays.asList(1, 2, 3));
		for (int index = 0; index < allowed.size(); index++) {
			Set<Integer> seen = new HashSet<Integer>();
			for (int i = 0; i < 200; i++) {
				state.setWave(1);
				seen.add(game.rollEnemyType(index));
				state.setWave(4);
				assertEquals(4, game.rollEnemyType(index));
			}
			assertEquals(new HashSet<Integer>(allowed.get(index)), seen);
		}
		state.setWave(1);
		call("randomizeWave", new Class[0]);
		int before = game.getEnemies().size();
		game.spawnedCount = 0;
		for (int i = 0; i < 50 && !game.loadingLevel; i++) {
			game.spawnEnemy(0);
		}
		assertEquals(game.enemyCount, game.getEnemies().size() - before);
	}

	// Rule: a level needs more XP than the threshold, keeps the surplus, gains one level a call, and stops at 40.
	@Test
	public void levelUpRule() {
		battle();
		HeroStat hero = GameState.sharedInstance().heroStatForSlot(0);
		float threshold = GunnarExtensions.sigmoidDamping(9) * 1000;
		hero.lvl = 9;
		hero.xp = (int) threshold;
		layer().checkLevelUp(0);
		assertEquals(9, hero.lvl);
		double gains = GameState.sharedInstance().getStats().levelGains;
		int xp = (int) (threshold * 3);
		hero.xp = xp;
		layer().checkLevelUp(0);
		assertEquals(10, hero.lvl);
		assertEquals((int) (xp - threshold), hero.xp);
		assertEquals(gains + 1, GameState.sharedInstance().getStats().levelGains, 0);
		assertEquals(3, hero.unlockedAmmo);
		hero.lvl = 40;
		hero.xp = 100000;
		layer().checkLevelUp(0);
		assertEquals(40, hero.lvl);
		assertEquals(0, hero.xp);
	}
}
