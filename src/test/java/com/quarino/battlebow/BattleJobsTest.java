package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Entity;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.items.ItemData;
import com.quarino.battlebow.loadout.LoadoutLayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Battle jobs 30 to 33: aiming and shooting, melee swipes and gamepad keys, switching the attack,
 * pausing; then the rules they rest on: melee reach, and damage to a player with block and armour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-port-hdpi")
public class BattleJobsTest {
	private GameHost host;
	private GameLayer game;
	private Player player;

	/** A first run: PLAY on the introduction and OK on the first tutorial lead into wave 1. */
	private void startBattle() {
		host = new GameHost();
		host.touchLabel("PLAY");
		host.touchLabel("OK");
		game = GameState.sharedInstance().getMainGameLayer();
		player = game.getPlayer();
	}

	/** A fresh enemy of the wave, already on the ground and chasing, put at (x, y). */
	private Enemy enemyAt(float x, float y) {
		game.spawnEnemy(0);
		Enemy enemy = game.getEnemies().get(game.getEnemies().size() - 1);
		enemy.setEnemyState(3);
		enemy.behindGround = false;
		enemy.setPosition(CGPoint.ccp(x, y));
		enemy.copyValuesToSprite();
		return enemy;
	}

	/** One finger event at a point of the scene, delivered to the game's view. */
	private void finger(int action, CGPoint p) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, p.x, CCDirector.sharedDirector().winSize().height - p.y, 0);
		CCDirector.sharedDirector().getOpenGLView().dispatchTouchEvent(event);
		event.recycle();
	}

	/** A quick swipe from the middle of the screen by (dx, dy) view pixels. */
	private void swipe(float dx, float dy) {
		host.drag(240, 400, 240 + dx, 400 + dy);
	}

	private CGPoint middle(CCSprite sprite) {
		CGRect box = sprite.getBoundingBox();
		return CGPoint.ccp(box.origin.x + box.size.width / 2, box.origin.y + box.size.height / 2);
	}

	@After
	public void close() {
		host.close();
	}

	@Test
	public void holdAimsAndShootsAndAKillGivesXp() {
		startBattle();
		HeroStat hero = GameState.sharedInstance().heroStatForSlot(0);
		int xp = hero.xp;
		Enemy enemy = enemyAt(420, 140);
		// Two hits kill it.
		enemy.hitPoints = player.gun.damage + 1;
		finger(MotionEvent.ACTION_DOWN, CGPoint.ccp(60, 400));
		host.waitSeconds(0.1f);
		assertTrue(((CCSprite) player.getAimpoints().get(1)).getVisible());
		assertTrue(player.getAimVector().x < 0);
		// The finger follows the enemy; the held trigger keeps shooting.
		for (int i = 0; i < 120 && enemy.hitPoints > 0; i++) {
			finger(MotionEvent.ACTION_MOVE, enemy.sprite.getPosition());
			host.waitSeconds(1 / 30f);
		}
		assertTrue(player.getAimVector().x > 0);
		finger(MotionEvent.ACTION_UP, enemy.sprite.getPosition());
		assertTrue(enemy.hitPoints <= 0);
		assertTrue(player.getShotsFired() >= 2);
		assertEquals(1, player.getKills());
		assertTrue(hero.xp > xp);
	}

	// Player two's aim turns orange on every charge, not only on the first.
	@Test
	public void playerTwosAimColourFollowsEachCharge() {
		startBattle();
		GameState state = GameState.sharedInstance();
		state.setUnlockedHeroes(state.getUnlockedHeroes() | ItemData.heroFlag(2));
		state.getPlayerSelectedHeroes().set(1, 2);
		state.setCoop(true);
		CCDirector.sharedDirector().replaceScene(GameLayer.createScene());
		host.waitSeconds(3.1f);
		Player second = GameState.sharedInstance().getMainGameLayer().getPlayer2();
		for (int i = 0; i < 2; i++) {
			finger(MotionEvent.ACTION_DOWN, CGPoint.ccp(400, 400));
			host.waitSeconds(0.3f);
			assertTrue(GunnarExtensions.colorsEqual(GunnarExtensions.ORANGE, ((CCSprite) second.getAimpoints().get(1)).getColor()));
			finger(MotionEvent.ACTION_UP, CGPoint.ccp(400, 400));
			host.waitSeconds(0.3f);
		}
	}

	// A burning arrow that passes through two enemies in one frame sets each of them on fire.
	@Test
	public void aBurningArrowIgnitesEachEnemyItHits() {
		GameHost first = new GameHost();
		GameState state = GameState.sharedInstance();
		state.setUnlockedHeroes(state.getUnlockedHeroes() | ItemData.heroFlag(2));
		state.getPlayerSelectedHeroes().set(0, 2);
		state.heroStatForSlot(0).lvl = 10;
		state.setTutorialsShown(0);
		state.setCurrentGameScene(0);
		first.close();
		startBattle();
		host.touchScene(middle((CCSprite) game.ammoSprites.get(0)));
		assertEquals(GameLayer.WeaponTypes.kTagWeaponBowBurning.ordinal(), player.gun.weaponType);
		finger(MotionEvent.ACTION_DOWN, CGPoint.ccp(240, 400));
		host.waitSeconds(1);
		finger(MotionEvent.ACTION_UP, CGPoint.ccp(240, 400));
		host.waitSeconds(1 / 30f);
		// Two enemies stand where the arrow is as the collisions are checked.
		CGPoint at = ((Projectile) game.projectiles.get(0)).getPosition();
		Enemy[] pair = { enemyAt(at.x, at.y), enemyAt(at.x, at.y) };
		for (Enemy enemy : pair)
			enemy.hitPoints = 10000;
		game.checkProjectileCollisions();
		Set<Entity> burning = new HashSet<Entity>();
		for (Projectile p : (ArrayList<Projectile>) game.projectiles)
			if (p.typeTag == GameLayer.ProjectileTypes.kTagProjectileTypeFire.ordinal())
				burning.add(p.target);
		assertEquals(new HashSet<Entity>(Arrays.asList(pair)), burning);
	}

	@Test
	public void stickAimsAndShoots() {
		startBattle();
		long now = SystemClock.uptimeMillis();
		MotionEvent stick = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0.6f, -0.8f, 0);
		stick.setSource(InputDevice.SOURCE_JOYSTICK);
		CCDirector.sharedDirector().getOpenGLView().dispatchGenericMotionEvent(stick);
		host.waitSeconds(1.2f);
		assertTrue(player.isUsingGamepad());
		assertEquals(0.6f, player.getAimVector().x, 0.01f);
		assertTrue(player.getShotsFired() >= 1);
	}

	@Test
	public void swipesAndGamepadButtonsStartMeleeAndBlock() {
		startBattle();
		Enemy enemy = enemyAt(240, 140);
		int hitPoints = enemy.hitPoints;
		swipe(0, -200);
		host.waitSeconds(0.4f);
		assertEquals(hitPoints - player.meleeWeapon.damage, enemy.hitPoints);
		swipe(0, 200);
		assertEquals(3, player.getPlayerState());
		host.waitSeconds(0.7f);
		host.key(KeyEvent.KEYCODE_BUTTON_X);
		assertEquals(1, player.getPlayerState());
		assertEquals(3, player.getMeleeDirection());
		host.waitSeconds(0.4f);
		host.key(KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(3, player.getPlayerState());
	}

	@Test
	public void switchButtonAndR1CycleTheAttacks() {
		// A hero at level 10 has unlocked all three attacks; a run that has not seen the
		// introduction starts in the battle again.
		GameHost first = new GameHost();
		GameState state = GameState.sharedInstance();
		state.heroStatForSlot(0).lvl = 10;
		state.setTutorialsShown(0);
		state.setCurrentGameScene(0);
		first.close();
		startBattle();
		int hero = player.getHeroType();
		assertEquals(GameState.weaponTypeFor(hero, 0), player.gun.weaponType);
		host.touchScene(middle((CCSprite) game.ammoSprites.get(0)));
		assertEquals(GameState.weaponTypeFor(hero, 1), player.gun.weaponType);
		host.key(KeyEvent.KEYCODE_BUTTON_R1);
		assertEquals(GameState.weaponTypeFor(hero, 2), player.gun.weaponType);
		host.key(KeyEvent.KEYCODE_BUTTON_R1);
		assertEquals(GameState.weaponTypeFor(hero, 0), player.gun.weaponType);
	}

	@Test
	public void pauseByTapOrStartThenResumeOrExit() throws Exception {
		startBattle();
		host.waitSeconds(1.5f);
		host.touchScene(middle(game.pauseButton));
		assertNotNull(GameHost.findLabel(CCDirector.sharedDirector().getRunningScene(), "Game Paused"));
		host.touchLabel("Resume");
		assertEquals(game.getParent(), CCDirector.sharedDirector().getRunningScene());
		host.key(KeyEvent.KEYCODE_BUTTON_START);
		host.touchLabel("Exit");
		host.waitSeconds(0.1f);
		Map saved = new ObjectMapper().readValue(new File(GameState.saveDirectory(), "GameState.json"), Map.class);
		assertTrue(((Number) ((Map) saved.get("stats")).get("timePlayed")).intValue() >= 1);
		// The Loadout opens behind its one-time tutorial.
		host.touchLabel("OK");
		assertTrue(CCDirector.sharedDirector().getRunningScene().getChildren().get(0) instanceof LoadoutLayer);
	}

	@Test
	public void aSlashHitsItsSideUpToTheTargetLimitAndAPushHitsAll() {
		startBattle();
		Enemy[] left = { enemyAt(225, 135), enemyAt(220, 140), enemyAt(230, 140) };
		Enemy right = enemyAt(265, 135);
		for (Enemy enemy : game.getEnemies())
			enemy.hitPoints = 100;
		// X slashes to the left.
		host.key(KeyEvent.KEYCODE_BUTTON_X);
		host.waitSeconds(0.4f);
		int hit = 0;
		for (Enemy enemy : left)
			hit += 100 - enemy.hitPoints;
		assertEquals(player.meleeWeapon.maxTargets * player.meleeWeapon.damage, hit);
		assertEquals(100, right.hitPoints);
		// Y pushes upwards: every enemy in front is hit, however many.
		Enemy[] front = { enemyAt(235, 135), enemyAt(240, 140), enemyAt(245, 135) };
		for (Enemy enemy : front)
			enemy.hitPoints = 100;
		host.key(KeyEvent.KEYCODE_BUTTON_Y);
		host.waitSeconds(0.3f);
		for (Enemy enemy : front)
			assertEquals(100 - player.meleeWeapon.damage, enemy.hitPoints);
	}

	// A ring with a crit multiplier of 1.1 gives each hit a 15% chance of critical damage.
	@Test
	public void aCritChanceFromItemsMakesSomeHitsCritical() {
		GameHost first = new GameHost();
		GameState state = GameState.sharedInstance();
		state.heroStatForSlot(0).heroDoll.set(4, 54);
		state.setTutorialsShown(0);
		state.setCurrentGameScene(0);
		first.close();
		startBattle();
		Enemy enemy = enemyAt(240, 140);
		boolean critical = false;
		for (int i = 0; i < 100 && !critical; i++) {
			enemy.hitPoints = 10000;
			enemy.setPosition(CGPoint.ccp(240, 140));
			player.health = player.getMaxHealth();
			player.setRage(0);
			host.key(KeyEvent.KEYCODE_BUTTON_Y);
			host.waitSeconds(1);
			critical = 10000 - enemy.hitPoints > player.meleeWeapon.damage;
		}
		assertTrue(critical);
	}

	// A flying enemy sent to the right flies down to the right, not down to the left.
	@Test
	public void aFlyingEnemyMovingRightSteersRight() {
		startBattle();
		// The spawn roll of elite count 2 brings a harpy.
		game.eliteCount = 2;
		Enemy harpy = enemyAt(240, 600);
		harpy.moveDirection = 2;
		host.waitSeconds(0.1f);
		assertTrue(harpy.acceleration.x > 0);
	}

	@Test
	public void enemyHitsAreCutByArmourAndBlock() {
		startBattle();
		Enemy enemy = enemyAt(240, 135);
		enemy.attackDamage = 40;
		player.health = 100;
		assertEquals(40, healthLostToNextHit(enemy, false));
		GameState.sharedInstance().heroStatForSlot(0).itemStatsSum.armor = 100;
		assertEquals(20, healthLostToNextHit(enemy, false));
		assertEquals(2, healthLostToNextHit(enemy, true));
	}

	/**
	 * Waits for the enemy's next strike. To block, the player swipes down as a swing begins: the
	 * enemy's attack clock (heightOffset) starts again from 0.
	 */
	private int healthLostToNextHit(Enemy enemy, boolean block) {
		int health = player.health;
		float clock = enemy.heightOffset;
		for (int i = 0; i < 300 && player.health == health; i++) {
			if (block && enemy.getEnemyState() == 6 && enemy.heightOffset < clock)
				swipe(0, 200);
			clock = enemy.heightOffset;
			host.waitSeconds(1 / 60f);
		}
		return health - player.health;
	}
}
