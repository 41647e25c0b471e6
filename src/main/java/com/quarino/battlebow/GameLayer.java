/*
 * Runs one battle screen of a wave-based defence game: waves of enemies spawn on a ground strip,
 * one or two players aim and fire by touch or gamepad and swipe for melee, and hits become damage,
 * kills, XP, rage, quest progress and loot. setupLayer builds everything and schedules tick every
 * 0.01 s, which runs player, projectile, enemy, collision, debris and HUD updates in that order.
 * gameLogic runs each second and calls startNextWave once spawning ends and no enemy counts as
 * alive. Many per-player lists are read by the same player index and must stay aligned. Dialogs
 * are pushed scenes that answer through onConfirm by index.
 */
package com.quarino.battlebow;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.entity.AlphaSprite;
import com.quarino.battlebow.entity.AlphaSpriteBatchNode;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Entity;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.DamageLabel;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.utils.GunnarShareUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;
import com.quarino.battlebow.entity.Debris;
import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCAnimation;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.cocos2d.types.CGRect;
import com.quarino.battlebow.menu.TutorialLayer;
import javax.microedition.khronos.opengles.GL10;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCTintTo;
import org.cocos2d.types.ccBlendFunc;
import com.quarino.battlebow.hudelements.XPHudElement;
import com.quarino.battlebow.labels.AnnounceLabel;
import com.quarino.battlebow.labels.QuestUpdateLabel;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.instant.CCCallFuncBT;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCPropertyAction;
import static org.cocos2d.types.CGPoint.ccp;
import static org.cocos2d.types.CGPoint.ccpAdd;
import static org.cocos2d.types.CGPoint.ccpLength;
import static org.cocos2d.types.CGPoint.ccpMult;
import static org.cocos2d.types.CGPoint.ccpSub;
import static org.cocos2d.utils.javolution.MathLib.CCRANDOM_0_1;
import static org.cocos2d.utils.javolution.MathLib.CCRANDOM_MINUS1_1;
import android.view.KeyEvent;
import com.quarino.battlebow.ads.MyChartboostDelegate;
import com.quarino.battlebow.hudelements.HudNode;
import com.quarino.battlebow.labels.FlyingLabel;
import com.quarino.battlebow.ads.TapjoyWrapper;
import com.quarino.battlebow.loadout.LoadoutLayer;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import com.badlogic.gdx.math.MathUtils;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.ItemData;
import com.quarino.battlebow.menu.GradeLayer;
import com.quarino.battlebow.menu.TreasureLayer;
import java.util.Date;

/**
 * A colour layer that also receives the answers of the dialogs it pushes, through onConfirm. The
 * constructor is protected and runs the whole setup, so a battle starts as soon as createScene
 * builds one.
 */
public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {
	private static final String logTag = GameLayer.class.getSimpleName();

	/**
	 * Projectile and death types. The switch codes of getProjectileTypeCodes are ordinal + 1.
	 */
	public static enum ProjectileTypes {
		/**
		 * Projectile.typeTag and gun.projectileType hold these ordinals, and
		 * checkProjectileCollisions, updateProjectiles and applyDamage compare against them, so
		 * reordering the constants changes which branch a projectile takes.
		 */
		kTagProjectileTypeArrow, kTagProjectileTypeBurningArrow, kTagProjectileTypeSpreadArrow,
		kTagProjectileTypeCannonball, kTagProjectileTypeGrenade, kTagProjectileTypeBuckshot,
		kTagProjectileTypeBolt, kTagProjectileTypeStickyBolt, kTagProjectileTypeHeavyBolt,
		kTagProjectileTypeLightning, kTagProjectileTypeFireball, kTagProjectileTypePsychoBolt,
		kTagProjectileTypeLightningBall, kTagProjectileTypeFire, kTagProjectileTypeRock,
		kTagDeathTypeFall, kTagDeathTypeMelee
	}

	/**
	 * Ranged weapons up to ordinal 12, then the melee weapons. The switch codes are ordinal + 1.
	 * kTagWeaponUnused is given to no hero; it keeps the melee weapons at codes 14 to 17.
	 */
	public static enum WeaponTypes {
		/**
		 * gun.weaponType and meleeWeapon.weaponType hold these ordinals; selectWeapon scans
		 * ordinals 0 to 12 as the ranged set, and fireWeapon checks the three bow ordinals to
		 * scale damage by charge.
		 */
		kTagWeaponCrossbow, kTagWeaponCrossbowSticky, kTagWeaponCrossbowHeavy,
		kTagWeaponBow, kTagWeaponBowBurning, kTagWeaponBowSpread,
		kTagWeaponCannon, kTagWeaponCannonGrenade, kTagWeaponCannonBuckshot,
		kTagWeaponStaffLightning, kTagWeaponStaffFireball, kTagWeaponStaffPsychoBolt,
		kTagWeaponUnused, kTagWeaponSwordCrossbowman, kTagWeaponAxeArtilleryman,
		kTagWeaponSwordArcheress, kTagWeaponSwordSorceress
	}

	/**
	 * fireWeapon indexes this with a stored ordinal and takes .ordinal() again, which gives back
	 * the same number; an ordinal outside the enum throws ArrayIndexOutOfBoundsException here.
	 */
	public static final ProjectileTypes[] projectileTypes = GameLayer.ProjectileTypes.values();

	/**
	 * Filled on the first call of getProjectileTypeCodes and reused by every later call.
	 */
	private static int[] projectileTypeCodes;
	public static final WeaponTypes[] weaponTypes = GameLayer.WeaponTypes.values();

	private static int[] levelTable;

	/**
	 * Fill colour of the health bars; flashHealthBar tints each bar back to it after a hit.
	 */
	public static final ccColor3B crimsonColor = new ccColor3B(200, 0, 55);

	/**
	 * Holds the XP bars. It stays hidden except between updateXPBars showing it and
	 * finishedXPBarAnimation or resetBattle hiding it again.
	 */
	protected CCLayer sceneLayer;
	/**
	 * Regular enemy sprites share this batch built on demons.png; type 4 and the boss go into
	 * batch nodes of their own instead.
	 */
	protected AlphaSpriteBatchNode enemyBatch;
	/**
	 * Debris from spawnDebris and spawnEnemyGibs is drawn here, from the same sheet as the
	 * enemies.
	 */
	protected AlphaSpriteBatchNode gibBatch;
	protected AlphaSpriteBatchNode groundBatch;
	protected AlphaSpriteBatchNode aimpointBatch;
	protected AlphaSpriteBatchNode explosionBatch;

	/**
	 * Set at the end of setupLayer; until then handleTouchDown ignores every touch.
	 */
	protected boolean isSpawning;
	protected boolean bossActive;
	/**
	 * Counts spawns of the current wave, the boss included; spawnEnemy stops scheduling itself
	 * when this reaches a multiple of enemyCount.
	 */
	protected int spawnedCount;
	/**
	 * Seconds between spawnEnemy calls. configureEnemy also multiplies regular enemies' hit points
	 * by twice this value.
	 */
	protected float spawnInterval;
	/**
	 * Time since the last depth refresh in updateDebris, which resorts debris once it passes 0.2
	 * s.
	 */
	protected float frameTimer;
	protected int currentWave;
	/**
	 * Passed to rollEnemyType as its index, which decides which enemy types the wave can contain;
	 * 0 gives only type 1, and wave 66 forces 6.
	 */
	protected int eliteCount;
	/**
	 * Chosen in randomizeWave from 0 to 5; it sets spawnInterval and scales both enemyCount and
	 * enemy hit points.
	 */
	protected int spawnPattern;
	/**
	 * Spawns per wave. spawnEnemy uses it as a modulus, and configureEnemy overwrites it with 1 to
	 * 3 on boss waves.
	 */
	protected int enemyCount;
	/**
	 * Coop respawn countdown in seconds. -1 hides the respawn label, 0 lets the dead player tap to
	 * respawn, and positive values count down in gameLogic.
	 */
	protected int countdown;
	/**
	 * True after the wave's last spawn; gameLogic then waits for countAliveEnemies to reach 0
	 * before starting the next wave.
	 */
	protected boolean loadingLevel;
	/**
	 * Set when no player is left standing; gameLogic then runs the death sequence once, and taps
	 * on the dead player lead to the stats screen.
	 */
	protected boolean gameEnded;
	/**
	 * Set by showActiveQuests, so announceGetReady lists the quests only the first time.
	 */
	protected boolean questsShown;
	/**
	 * Set by createContinueLabel 1.5 s after the death sequence starts; a tap leaves for the stats
	 * screen only once it is true.
	 */
	protected boolean canRestart;
	protected CGPoint aimPoint;

	/**
	 * Scale shared by the health, action and XP bars: half the device scale, times 0.8 in coop.
	 */
	protected float hudScale;
	/**
	 * Distance of 80 device-scaled units, handed out through getPlayerEnemyWall.
	 */
	protected int playerEnemyWall;

	protected boolean slowMotion;
	/**
	 * Fraction of blessing XP not yet paid out; grantKillXp carries it from kill to kill.
	 */
	protected float blessingXpRemainder;
	/**
	 * Read from settings in onEnter; selects the pull-back aiming branch of computeAimPoint.
	 */
	protected boolean inverseAiming;
	/**
	 * Read from settings in onEnter. When false, applyDamage still shows ABSORBED labels while
	 * damagePlayer shows no labels at all.
	 */
	protected boolean displayDamageNumbers;
	/**
	 * Keeps the share prompt to one showing per run, whether from the pause menu, updateXPBars or
	 * the death sequence; resetBattle clears it.
	 */
	protected boolean sharePromptShown;

	/**
	 * Enemy list walked by updateEnemies, collisions, splash damage and melee; each walk collects
	 * removals and applies them after the loop.
	 */
	protected ArrayList enemies;
	protected ArrayList projectiles;
	/**
	 * Holds Debris objects: updateDebris casts each entry to Debris.
	 */
	protected ArrayList effects;
	protected ArrayList players;
	/**
	 * Four pickup type numbers per wave, written by randomizeWave; configureEnemy reads entry
	 * enemyType - 1 as an enemy's variant.
	 */
	protected ArrayList pickups;

	protected CCLayer hudLayer;
	protected CCColorLayer fadeLayer;
	protected CCBitmapFontAtlas scoreLabel;
	/**
	 * Created on first use by updateRespawnLabel and kept for the rest of the run.
	 */
	protected CCBitmapFontAtlas respawnLabel;
	/**
	 * Its bounding box, enlarged by half, is the touch target that arms and then opens the pause
	 * menu.
	 */
	protected CCSprite pauseButton;

	/**
	 * The GameState singleton, cached in setupLayer.
	 */
	protected GameState gameState;
	protected GameState game_state;
	protected String currentTrack;

	/**
	 * One weapon switch button per player index, filled by createHud.
	 */
	protected ArrayList ammoSprites;
	/**
	 * One action bar fill per player; its x scale shows charge progress.
	 */
	protected ArrayList actionBars;
	protected ArrayList ammoPlates;
	/**
	 * One XP HUD element per player; its items are fill, preview, background and gain label, in
	 * that order.
	 */
	protected ArrayList xpElements;

	/**
	 * One HudNode per player; its timeLeft controls how long the weapon plate and icon stay on
	 * screen.
	 */
	protected ArrayList hudNodes;
	/**
	 * Per player, the six rune sprites created by createHud.
	 */
	protected ArrayList rageRunes;
	protected ArrayList deathEffects;
	/**
	 * Per player, the weapon plate and icon added by addWeaponHud.
	 */
	protected ArrayList effectSprites;
	protected ArrayList groundSprites;

	/**
	 * Makes recordRunStats add the run's numbers to the totals only once; resetBattle clears it
	 * for the next run.
	 */
	private boolean statsRecorded = false;

	/**
	 * The super call builds the colour layer before setupLayer adds children to it, so all game
	 * state is ready when construction returns.
	 */
	protected GameLayer(ccColor4B color) {
		super(color);
		setupLayer();
	}

	/**
	 * Rolls the wave's enemy selector, four pickup variants, spawn pattern and interval, then
	 * derives the enemy count. MathUtils.random(1.0F) lies in [0, 1), so floor(r * 6) gives 0 to 5
	 * before the per-wave caps. beginNextWave calls this for every wave and setupLayer once at
	 * start.
	 */
	private void randomizeWave() {
		// Build enemy variables for wave
		eliteCount = MathUtils.floor(MathUtils.random(1.0F) * 6);

		// Elite variety goes up with more waves
		int wave = GameState.sharedInstance().getWave();
		// Caps by wave: below 5 none, then at most 1, 2, 3 and 4 for each later block of five
		// waves; from wave 25 the raw 0 to 5 stays. A roll of 4 at wave 12 becomes 2.
		if (wave<5) {
			eliteCount = 0;
		} else if (wave<10) {
			eliteCount = MathUtils.clamp(eliteCount, 0, 1);
		} else if (wave<15) {
			eliteCount = MathUtils.clamp(eliteCount, 0, 2);
		} else if (wave<20) {
			eliteCount = MathUtils.clamp(eliteCount, 0, 3);
		} else if (wave<25) {
			eliteCount = MathUtils.clamp(eliteCount, 0, 4);
		}

		for (int i=0; i<4; i++) {
			// Rolls 0 to 6 and caps it by wave: 0 below wave 10, at most 3 until 19, 4 until 39,
			// then 5, so a 6 never survives. A roll of 0.95 gives 6, which becomes 4 at wave 30.
			int pickupType = MathUtils.floor(7.0F*MathUtils.random(1.0F));
			if (wave<10) {
				pickupType = 0;
			} else if (wave<20) {
				pickupType = MathUtils.clamp(pickupType, 0, 3);
			} else if (wave<40) {
				pickupType = MathUtils.clamp(pickupType, 0, 4);
			} else {
				pickupType = MathUtils.clamp(pickupType, 0, 5);
			}
			// The list grows on the first call and is overwritten afterwards, so it holds exactly
			// four entries once this loop ends.
			if (pickups.size()<=i) {
				pickups.add(pickupType);
			} else {
				pickups.set(i, pickupType);
			}
		}

		spawnPattern = MathUtils.floor(6.0F * MathUtils.random(1.0F));
		// The clamp keeps the pattern within 0 to 5 for any roll.
		spawnPattern = (int) MathUtils.clamp((float)spawnPattern, 0.0F, 5.0F);
		// Wave 66 uses pattern 2 and selector 6, which lets rollEnemyType choose from its widest
		// set.
		if (GameState.sharedInstance().getWave()==66) {
			spawnPattern = 2;
			eliteCount = 6;
		}
		// Intervals by pattern: 0 waits 2 s, 1 and 2 wait 0.5 s, 3 waits 0.3 s, and 4 and 5 wait
		// 0.2 s.
		switch(spawnPattern) {
            case 0:
                spawnInterval = 2.0F;
                break;
            case 1:
            case 2:
                spawnInterval = 0.5F;
                break;
            case 3:
                spawnInterval = 0.3F;
                break;
            case 4:
                spawnInterval = 0.2F;
			case 5:
				spawnInterval = 0.2F;
				break;
			default:
				spawnInterval = 0.5F;
				break;
		}
		// Must follow the pattern choice, since computeEnemyCount reads spawnPattern.
		computeEnemyCount();
	}

	/**
	 * Sets enemyCount from the wave, coop mode and spawnPattern; randomizeWave calls it after
	 * choosing the pattern, and configureEnemy may still overwrite the result on boss waves.
	 */
	private void computeEnemyCount() {
		// Base is round(min(15, reverseScale(wave)) + 5 + r * 2) with r in [0, 1): reverseScale 10
		// and r 0.5 give 16. Each step below is a compound assignment on an int, so every result
		// truncates.
		enemyCount = MathLib.round(MathLib.min(15.0F, GunnarExtensions.reverseScale(GameState.sharedInstance().getWave())) + 5.0F + (MathUtils.random(1.0F) * 2.0F));

		// slight reduction in early waves
		if (GameState.sharedInstance().getWave()<5) {
			// Waves below 5 lose three spawns from the base count.
			enemyCount -= 3;
		}

		// more enemies in coop
		if (gameState.isCoop()) {
			// The int is multiplied as a double and truncated, so 16 becomes 22.
			enemyCount *= 1.414;
		}

		// Pattern 4 spawns fastest and doubles the count; pattern 0 spawns slowest and halves it,
		// so 16 becomes 8. Wave 66 halves once more.
		if (spawnPattern==4) {
			enemyCount *= 2.0F;
		} else if (spawnPattern==0) {
			enemyCount *= 0.5F;
		}
		if (GameState.sharedInstance().getWave()==66) {
			enemyCount *= 0.5F;
		}
	}

	/**
	 * Creates player1, and player2 in coop, as children with z order 2015 and tag 1, then rebuilds
	 * players so index 0 is player1 and index 1 player2, the order every per-player list expects.
	 */
	private void addPlayers() {
		player1 = Player.playerWithIndex(0);

		addChild(player1, 2015, 1);
		// Vertex depth 801 keeps the players just in front of the aim dots at 800.
		player1.sprite.setVertexZ(801.0F);

		// add second player in coop
		if (gameState.isCoop()) {
			player2 = Player.playerWithIndex(1);
			addChild(player2, 2015, 1);
			player2.sprite.setVertexZ(801.0F);
		}

		// players already exists after setupLayer, so resetBattle's later call clears and refills
		// the same list.
		if (players==null) {
			players = new ArrayList(2);
		} else {
			players.clear();
		}
		players.add(player1);
		if (gameState.isCoop()) {
			players.add(player2);
		}
	}

	/**
	 * Builds the ground strip for the current map, stores its screen height in groundHeight and
	 * appends it to backgroundNodes after the background.
	 */
	private void addGroundSprite() {
		CGSize winSize = CCDirector.sharedDirector().winSize();

		AlphaSprite groundSprite = AlphaSprite.create("Environment/" + gameState.getMapName() + "_ground" + gameState.getHdSuffix() + ".png");
		groundSprite.setScale(GameState.sharedInstance().getScale() * 0.5F);
		// setScale set both axes; this overrides y so the strip follows screen height, 768 pixels
		// giving 0.75.
		groundSprite.setScaleY((float)(winSize.height / 1024.0) * 1.0F);
		groundSprite.setAnchorPoint(CGPoint.ccp(0.5F, 0.0F));
		groundSprite.setPosition(CGPoint.ccp(winSize.width / 2.0F, 0.0F));
		// Tag 5 is how spawnEnemy and spawnBoss find the ground to place new enemies relative to
		// its top edge.
		addChild(groundSprite, 10, 5);
		groundSprite.setVertexZ(10.0F);

		// Height of the ground's top edge in screen units; updateEnemies hides shadows of enemies
		// above it minus 20 device-scaled units.
		groundHeight = (int)(groundSprite.getContentSize().getHeight()*groundSprite.getScaleY());
		backgroundNodes.add(groundSprite);
	}

	// Show game over screen after beating the Demonlord.
	private void showGameOverScreen() {
		// One button; the dialog is created with index 3, and onConfirm answers index 3 by
		// restarting the game.
		final ArrayList l = new ArrayList();
		l.add("Continue");

		// Show appropriate text
		String text;
		String headingText;
		// One player gets the singular wording and heading, two the plural.
		if (players.size()==1) {
			text = "You have beaten the Demonlord and\nhis foul army of abominations.\nThe lands are once again free\nfrom chaos and death.\nYou are a true HERO!\nTales will be told of your\nmighty deeds.\n\nBut you sense a new evil...\nDeep underneath, something is\nrecovering his strength...";
			headingText = "GLORIOUS DEFENDER";
		} else {
			text = "You have beaten the Demonlord and\nhis foul army of abominations.\nThe lands are once again free\nfrom chaos and death.\nYou are true HEROES!\nTales will be told of your\nmighty deeds.\n\nBut you sense a new evil...\nDeep underneath, something is\nrecovering his strength...";
			headingText = "GLORIOUS DEFENDERS";
		}

		// Setup and show dialog
		BakedScreenScene confirmScene = InfoLayer.createInfoScene(text, this, 3, this);
		((InfoLayer) confirmScene.layer).addHeading(headingText);

		// Portrait file name built from the hero type name; the sprite is flipped and tinted
		// golden.
		String pictureName = "CharacterSubview/" + NSString.stringWithFormat("%s%s", "portrait_", GameState.heroTypeName(player1.getHeroType())) + ".png";
		CCNode picNode = CCNode.node();
		CCSprite characterSprite = CCSprite.sprite(pictureName);
		characterSprite.setAnchorPoint(CGPoint.ccp(0.0F, 0.0F));
		characterSprite.setFlipX(true);
		characterSprite.setColor(GunnarExtensions.GOLDEN);
		picNode.addChild(characterSprite);
		picNode.setContentSize(characterSprite.contentSize());

		// In coop the second portrait sits right of the first and the node's content size doubles
		// in width so the dialog lays both out.
		if (players.size()>1) {
			pictureName = "CharacterSubview/" + NSString.stringWithFormat("%s%s", "portrait_", GameState.heroTypeName(player2.getHeroType())) + ".png";
			CCSprite character2Sprite = CCSprite.sprite(pictureName);
			picNode.addChild(character2Sprite);
			character2Sprite.setAnchorPoint(CGPoint.ccp(0.0F, 0.0F));
			character2Sprite.setFlipX(true);
			character2Sprite.setColor(GunnarExtensions.GOLDEN);
			character2Sprite.setPosition(CGPoint.ccp(characterSprite.contentSize().width, 0));
			picNode.setContentSize(CGSize.make(characterSprite.contentSize().width*2.0F, characterSprite.contentSize().height));
		}
		picNode.setScale(0.5F * GameState.sharedInstance().getScaleForDevice());
		((InfoLayer) confirmScene.layer).setInfoNode(picNode);
		((InfoLayer) confirmScene.layer).addButtons(l);

		CCDirector.sharedDirector().pushScene(confirmScene);

		// Logs an analytics event with the hero type, slot 0's level and the coop flag.
		final Map stats = new HashMap<String,String>();
		stats.put("Hero info", NSString.stringWithFormat("Hero %s at level %d. Coop: %s", GameState.heroTypeName(player1.getHeroType()), GameState.sharedInstance().heroStatForSlot(0).lvl, Boolean.toString(GameState.sharedInstance().isCoop())));
		FlurryWrapper.logEvent("Game - Beaten Demonlord", stats);
	}

	private void resetLevel() {
		// The old ground (tag 5) is removed before addGroundSprite adds a new one. This keeps only
		// one ground child with that tag, and backgroundNodes is cleared to match.
		this.removeChildByTag(3, true);
		this.removeChildByTag(5, true);  // Remove ground
		// Tag 3 is the background from addBackgroundNode, removed together with the ground above;
		// the list is cleared to match before both are added again.
		backgroundNodes.clear();
		// Background goes in before ground, so backgroundNodes holds the background at 0 and the
		// ground at 1, the positions resetBattle reads.
		addBackgroundNode();
		addGroundSprite();
		// During setupLayer this can run before the entity lists are created, so enemies may still
		// be null.
		if (enemies!=null) {
			removeAllEnemies();
		}
	}

	/**
	 * Empties the battlefield: each enemy, projectile and effect node and its sprite is removed,
	 * then rage glows and weapon HUD sprites, then the batches, and only then the lists, since the
	 * loops read them.
	 */
	private void removeAllEnemies() {
		for (int i=0;i<enemies.size();i++) {  // remove all enemies
			Enemy enemyToRemove = (Enemy)enemies.get(i);
			// Enemy sprites live in a batch node rather than under the enemy, so the sprite is
			// removed separately from the entity.
			removeChild(enemyToRemove, true);
			enemyToRemove.sprite.removeFromParentAndCleanup(true);
		}

		for (int i=0;i<projectiles.size();i++) {  // remove all projectiles
			Entity projectileToRemove = (Entity)projectiles.get(i);
			removeChild(projectileToRemove, true);
			projectileToRemove.sprite.removeFromParentAndCleanup(true);
		}

		for (int i=0;i<effects.size();i++) {  // remove all effects
			Entity effectToRemove = (Entity)effects.get(i);
			removeChild(effectToRemove, true);
			effectToRemove.sprite.removeFromParentAndCleanup(true);
		}

		for (Iterator i=rageEffects.iterator();i.hasNext();) {  // also remove all rage effect sprites
			ArrayList rageEffectsPerPlayer = (ArrayList)i.next();
			for (Iterator i2=rageEffectsPerPlayer.iterator();i2.hasNext();) {
				CCSprite effect = (CCSprite)i2.next();
				effect.removeFromParentAndCleanup(true);
			}
			// Only the per-player inner lists are emptied. The outer lists keep their slots.
			rageEffectsPerPlayer.clear();
		}

		for (Iterator i=effectSprites.iterator();i.hasNext();) {  // also remove all effect sprites
			ArrayList effectSprites = (ArrayList)i.next();
			for (Iterator i2=effectSprites.iterator();i2.hasNext();) {
				CCSprite effect = (CCSprite)i2.next();
				effect.removeFromParentAndCleanup(true);
			}
			effectSprites.clear();
		}

		enemyBatch.removeAllChildren(true);  // update batches
		gibBatch.removeAllChildren(true);
		explosionBatch.removeAllChildren(true);
		groundBatch.removeAllChildren(true);
		gibBatch.removeAllChildren(true);

		enemies.clear();  // don't forget to clean up
		projectiles.clear();
		effects.clear();
	}

	/**
	 * Keeps the respawn label above the dead player and shows the countdown number, the tap prompt
	 * at 0, or nothing below 0. damagePlayer sets 12 and gameLogic lowers it once a second in
	 * coop, so the prompt appears after 12 seconds.
	 */
	private void updateRespawnLabel() {
		if (respawnLabel==null) {
			respawnLabel = CCBitmapFontAtlas.bitmapFontAtlas("0", "GentiumGunnarShadow30.fnt");
			respawnLabel.setScale(0.8F * GameState.sharedInstance().getScaleForDevice());
			respawnLabel.setColor(GunnarExtensions.YELLOW);
			respawnLabel.setOpacity(230);
			hudLayer.addChild(respawnLabel, 100);
			respawnLabel.setVertexZ(900.0F);
		}

		for (Iterator i=players.iterator();i.hasNext();){
			Player player = (Player)i.next();

			// The label follows a player in state 5, 40 device-scaled units above its position.
			if (player.getPlayerState() == 5) {
				respawnLabel.setPosition(CGPoint.ccp(player.getPosition().x, player.getPosition().y + 40.0F * GameState.sharedInstance().getScaleForDevice()));
			}
		}

		if (countdown<0) {
			respawnLabel.setVisible(false);
		} else if (countdown==0) {  // allow player to respawn by tap
			respawnLabel.setString("(Tap to\nRespawn)");
			respawnLabel.setScale(0.5F * GameState.sharedInstance().getScaleForDevice());
			respawnLabel.setVisible(true);
		} else {
			// Numbers show at full device scale, the tap prompt at half.
			respawnLabel.setString(CCFormatter.format("%d", countdown));
			respawnLabel.setScale(1.0F * GameState.sharedInstance().getScaleForDevice());
			respawnLabel.setVisible(true);
		}
	}

	/**
	 * Spawns enemy type 5 at a random x with its own batch on the demonlord sheet, applies wave
	 * scaling through scaleEnemyStats and switches music. It skips configureEnemy, so no variant
	 * or boss-wave multipliers apply, and the spawn counts toward spawnedCount.
	 */
	private void spawnBoss() {
		CGSize winSize = CCDirector.sharedDirector().winSize();

		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("demonlord.plist");
		AlphaSpriteBatchNode bossBatch = AlphaSpriteBatchNode.batchNode("demonlord.png");
		addChild(bossBatch, 2000, 9);

		Enemy enemy = new Enemy(5);
		enemies.add(enemy);

		enemy.setScale(1.2F * gameState.getScale());
		// Scale 1.2 and a separation radius 2.4 times the default make it larger and keep other
		// enemies further away.
		enemy.separationRadius *= 2.4F;

		CCSprite groundSprite = (CCSprite)getChildByTag(5);
		float randomX = MathLib.CCRANDOM_0_1();
		float spawnX = winSize.width * randomX;

		float groundSpriteHeight = groundSprite.contentSize().height;
		// y is the ground's top edge minus 0.8 of the sprite height at the enemy's y scale.
		enemy.setPosition(CGPoint.ccp(spawnX, groundSprite.scaleY() * groundSpriteHeight - (0.8F * enemy.sprite.contentSize().height) * enemy.scaleY()));
		addChild(enemy, 15, 2);

		enemy.copyValuesToSprite();
		bossBatch.addChild(enemy.sprite);
		enemy.sprite.setVertexZ(9.0F);

		if (MathLib.CCRANDOM_0_1() < 0.5F) {
			enemy.sprite.setFlipX(true);
		}

		scaleEnemyStats(enemy);

		// The shadow starts hidden; updateEnemies shows it whenever the boss stands low enough.
		enemy.shadowSprite = CCSprite.sprite("shadow.png");
		enemy.addChild(enemy.shadowSprite);
		enemy.shadowSprite.setVertexZ(9.0F);
		enemy.shadowSprite.setPosition(CGPoint.ccp(0.0F, enemy.spriteOffsetX * enemy.sprite.contentSize().height));
		enemy.shadowSprite.setOpacity(126);
		enemy.shadowSprite.setScale(4.0F);
		enemy.shadowSprite.setVisible(false);

		spawnedCount++;

		// The boss track replaces the battle music, and the hum effect starts with it.
		MyMusicPlayer.sharedPlayer().playMusic(R.raw.endbossingame);
		MyAudioEngine.sharedEngine().playEffect("SoundFX/EndbossHumm.wav", 0);
	}

	/**
	 * Pushes a two-button dialog with index 0; onConfirm restarts the game when answer 0 comes
	 * back and otherwise the battle resumes.
	 */
	private void showPauseMenu() {
		// only on the first pause
		if (!sharePromptShown) {
			GunnarShareUtils.showSharePrompt();
			sharePromptShown = true;
		}

		// Build and show dialog
		final ArrayList l = new ArrayList();
		l.add("Exit");
		l.add("Resume");

		String pauseQuestion = CCFormatter.format("You will keep all loot\nand XP on exit.");
		BakedScreenScene confirmScene = ConfirmLayer.createScene(pauseQuestion, this, 0, this);
		((ConfirmLayer) confirmScene.layer).addHeading("Game Paused");
		((ConfirmLayer) confirmScene.layer).addButtons(l);
		CCDirector.sharedDirector().pushScene(confirmScene);
	}

	/**
	 * Adds this run's kills, accuracy, shots, time and waves to the persistent totals. Both
	 * restartGame and the tap after death call it, and statsRecorded keeps a second call from
	 * counting twice.
	 */
	private void recordRunStats() {
		if (!statsRecorded) {
			statsRecorded = true;

			// Update stats
			gameState.getStats().accuracy = 0.0F;

			double temp;
			double temp2;
			temp = 0.0;
			temp2 = 0.0;
			for(Iterator i = players.iterator(); i.hasNext();) {
				Player thisPlayer = (Player)i.next();

				gameState.getStats().kills+=thisPlayer.getKills();
				// Each player's ratio divides by at least 1, so a player who never fired adds 0.
				// With 5 hits of 10 and 0 of 0 the average is (0.5 + 0) / 2 = 0.25.
				gameState.getStats().accuracy+=(float)thisPlayer.getShotsHit() / MathLib.max((float)thisPlayer.getShotsFired(), 1.0);
				temp+=thisPlayer.getShotsFired();
				temp2+=thisPlayer.getShotsHit();
			}

			gameState.getStats().accuracy /= (float)players.size();

			// Copy over stuff to persisted stats total
			gameState.getStats().totalKills += gameState.getStats().kills;
			// Shot counts are clamped at 0 before being added to the totals.
			temp = MathLib.max(temp, 0.0);
			temp2 = MathLib.max(temp2, 0.0);
			gameState.getStats().totalShotsFired += temp;
			gameState.getStats().totalShotsHit += temp2;
			// timeMapPlayed grows by one each gameLogic second, so timePlayed totals seconds.
			gameState.getStats().timePlayed += gameState.getStats().timeMapPlayed;
			gameState.getStats().totalWaves += gameState.getStats().mapWaves;
		}
	}

	// Records the run's stats, stores the game state and goes back to the loadout.
	private void restartGame () {
		// Loaded sound effects are released before the scene goes away.
		MyAudioEngine.sharedEngine().releaseAllEffects();

		// Update kills and stuff
		FlurryWrapper.endTimedEvent("startNewGame");
		// Stats are recorded before the state is stored, so the stored totals include this run.
		recordRunStats();
		// The scene swap below is scheduled 0.01 s later instead of happening inside the current
		// callback.
		GameState.sharedInstance().storeGameState();

		// Go to the loadout
		schedule("replaceSceneWithLoadout", 0.01F);
	}


	/**
	 * Keys match those loadSavedState reads back; player2 is null outside coop.
	 */
	private Map buildPlayerMap() {
		Map map = new HashMap<String,Player>();
		map.put("player", player1);
		map.put("player2", player2);
		return map;
	}

	/**
	 * Restores players from GameLayer.json when a saved in-game scene is resumed. Any read or
	 * parse exception is printed and leaves the map empty, so the battle simply starts without
	 * restored values.
	 */
	private void loadSavedState() {
		Map previousGameLayerMap = new HashMap<String,String>();
		try {
			File file = new File(GameState.saveDirectory(), "GameLayer.json");
			previousGameLayerMap = GameState.sharedInstance().objectMapper.readValue(file, Map.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (previousGameLayerMap.size()>0) {
			// Both entries are wrapped in Player objects before any check.
			Player player1_from = new Player((Map)previousGameLayerMap.get("player"));
			Player player2_from = new Player((Map)previousGameLayerMap.get("player2"));

			// Check for valid values: Has HP?
			if (player1_from.getMaxHealth()>0) {
				player1.loadRestoreValuesFrom(player1_from);
				// player2 is restored only when both the saved and the live second player exist.
				if (player2_from!=null && player2!=null) {
					player2.loadRestoreValuesFrom(player2_from);
				}

				// HUD and map are refreshed from the restored values; the map check without fade
				// rebuilds the level at once if the wave now maps elsewhere.
				updateHud();
				updateMapIfChanged(false);
			}
		}
	}

	// Apply damage
	private int applyDamage(Enemy enemyToCheck, int damage, int indexPlayerWithProjectile, float critChance, final int typeTagWithObtainedDeathType) {
		int damageDone;

		if (damage==0) {
			damageDone = 0;
		} else if (enemyToCheck.hitPoints<=0) {
			damageDone = 0;
		} else if (enemyToCheck.getEnemyState() == 10) {
			damageDone = 0;
		} else {
			Player attacker = (Player) players.get(indexPlayerWithProjectile);

			// Check crit or rage
			boolean isCrit = false;
			boolean isRage = false;
			// An active rage timer turns every hit into a crit; otherwise a crit needs a chance
			// above 1 and a successful rollChance.
			if (attacker.getRageTimer()>0) {
				isCrit = true;
				isRage = true;
			} else if (critChance>1 && rollChance(critChance)) {
				isCrit = true;
			}

			// Add some randomness to this
			if (isRage) {
				// Rage multiplies by 2.2 to 2.3, a crit by 1.66 to 1.71, truncated: 100 damage in
				// rage with a random 0.5 becomes 225.
				damage = (int) (damage * 2.2F + damage * 0.1F * MathLib.CCRANDOM_0_1());
			} else if (isCrit) {
				damage = (int) (damage * 1.66F + damage * 0.05F * MathLib.CCRANDOM_0_1());
			}

			// Apply the damage
			damageDone = enemyToCheck.takeDamage(damage, indexPlayerWithProjectile);

			final HeroStat heroStat = GameState.sharedInstance().heroStatForSlot(indexPlayerWithProjectile);

			// Melee and psycho bolt hits drain life
			boolean doesLifeSteal = false;
			if (typeTagWithObtainedDeathType==ProjectileTypes.kTagDeathTypeMelee.ordinal() || typeTagWithObtainedDeathType==ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
				doesLifeSteal = true;
			}

			// no life steal from enemy type 5 (the boss)
			if (enemyToCheck.enemyType==5) {
				doesLifeSteal = false;
			}

			if (doesLifeSteal) {
				// Drain works only above 1.0: heal is round(damageDone * 0.03 * (lifeDrain - 1)),
				// so 200 damage at 1.5 gives 3 HP, capped at max health. A player already at full
				// health gains nothing.
				if (heroStat.itemStatsSum.lifeDrain > 1.0F) {
					if (attacker.health < attacker.getMaxHealth()) {  // check max HP
						int addHp = MathLib.round(damageDone * 0.03F * (heroStat.itemStatsSum.lifeDrain - 1.0F));
						attacker.health += addHp;
						attacker.health = MathLib.min(attacker.health, attacker.getMaxHealth());
						updateHud();

						if (addHp>0) {
							// The green heal label appears about 30 device-scaled units right of
							// the attacker, jittered by up to 10 in each direction.
							CGPoint healLabelOffset = CGPoint.ccpAdd(
							attacker.getPosition(),
							CGPoint.ccpMult(CGPoint.ccp(30.0F + 10.0F * MathLib.CCRANDOM_MINUS1_1(), 10.0F * MathLib.CCRANDOM_MINUS1_1()), GameState.sharedInstance().getScaleForDevice()));
							CCNode healLabel = DamageLabel.labelWithString(CCFormatter.format("+%d", addHp), "GentiumGunnar20.fnt", GunnarExtensions.GREEN, healLabelOffset, 0.5F);
							addChild(healLabel, 3000);
						}
					}
				}
			}

			if (enemyToCheck.hitPoints <= 0) {
				killEnemy(enemyToCheck);
				// Type 1 enemies get their shadow moved to a fifth of the usual offset after
				// death.
				if (enemyToCheck.enemyType == 1) {
					enemyToCheck.shadowSprite.setPosition(CGPoint.ccp(0.0F, 0.2F*enemyToCheck.spriteOffsetX*enemyToCheck.sprite.getContentSize().height));
				}

				int deathTypeIndex = -1;
				// An enemy killed while off the ground reports death type index 0 to the kill
				// quests; a grounded one reports -1.
				if (enemyToCheck.positionZ>0) {
					deathTypeIndex = 0;
				}
				// Update kill quests
				GameState.sharedInstance().progressQuestsWithTag(0, enemyToCheck.enemyType, typeTagWithObtainedDeathType, attacker.getHeroType(), deathTypeIndex);
			}


			// Display damage numbers; absorbed hits are always shown.
			if (displayDamageNumbers || damageDone<=0) {
				// Labels jitter by up to 10 device-scaled units around the enemy sprite.
				CGPoint newLabelPosition =
				CGPoint.ccpAdd(
				enemyToCheck.sprite.getPosition(),
				CGPoint.ccpMult(CGPoint.ccp(10.0F*MathLib.CCRANDOM_MINUS1_1(),
				10.0F*MathLib.CCRANDOM_MINUS1_1()), GameState.sharedInstance().getScaleForDevice()));

				if (damageDone<=0) {
					CCNode damageLabel = DamageLabel.labelWithString(CCFormatter.format("ABSORBED"), "GentiumGunnar20.fnt", GunnarExtensions.WHITE, newLabelPosition, 0.5F);
					addChild(damageLabel, 3000);
				} else if (isCrit) {  // show crit label
					final ccColor3B color = isRage ? GunnarExtensions.RAGE_ACTIVE_COLOR : GunnarExtensions.YELLOW;
					CCNode damageLabel;

					damageLabel = DamageLabel.labelWithString("CRIT", "GentiumGunnar20.fnt", color, CGPoint.ccpAdd(newLabelPosition, CGPoint.ccp(0, 16.0F*GameState.sharedInstance().getScale())), 0.3F);
					addChild(damageLabel, 3000);

					// The label shows the damage after the crit multiplier, not the value
					// takeDamage returned.
					damageLabel = DamageLabel.labelWithString(CCFormatter.format("%d", damage), "GentiumGunnar20.fnt", color, newLabelPosition, 0.5F);
					addChild(damageLabel, 3000);
				} else {
					CCNode damageLabel = DamageLabel.labelWithString(CCFormatter.format("%d", damage), "GentiumGunnar20.fnt", GunnarExtensions.WHITE, newLabelPosition, 0.5F);
					addChild(damageLabel, 3000);
				}
			}
		}

		return damageDone;
	}

	// Apply projectile damage (wrapper)
	private int applyProjectileDamage(Enemy enemyToCheck, Projectile projectile) {
		return applyDamage(enemyToCheck, projectile.damage, projectile.playerIndex, projectile.critChance, projectile.typeTag);
	}

	/**
	 * Creates a tumbling gib from sprite frame <spriteName>_0.png in gibBatch and registers it in
	 * effects, where updateDebris moves it and removes it after 50 to 55 s or once it falls a
	 * screen height below zero.
	 */
	private Entity spawnDebris(CGPoint position, CGPoint velocity,
			int zOrder, int frameIndex, String sheetName,
			String spriteName) {
		Debris debris = Debris.create();
		debris.spriteName = spriteName;
		debris.sprite = AlphaSprite.spriteWithFrameName(NSString.stringWithFormat("%s_%d.png",
				new Object[] { debris.spriteName, Integer.valueOf(0) }),
				true);
		this.gibBatch.addChild(debris.sprite);
		this.effects.add(debris);
		debris.setScale(0.5F * this.gameState.getScale());
		debris.setPosition(position);
		addChild(debris, zOrder, 6);
		if (MathLib.CCRANDOM_0_1() < 0.5F)
			debris.sprite.setFlipX(true);
		// The chosen frame index goes to displayFrame as the _n suffix.
		debris.displayFrame(NSString.stringWithFormat("_%d", new Object[] { Integer
				.valueOf(frameIndex) }));
		debris.velocity = CGPoint.ccpMult(velocity, GameState
				.sharedInstance().getScale());
		debris.isNewVelocity = true;
		debris.maxVelocity = (500.0F * GameState.sharedInstance()
				.getScale());
		// Spin is 200 to 600 degrees per second with a random sign.
		debris.rotVelocity = MathLib.max(200.0F,
				600.0F * MathLib.CCRANDOM_0_1());
		if (MathLib.CCRANDOM_0_1() > 0.5F)
			debris.rotVelocity *= -1.0F;
		debris.rotDamping = 0.8F;
		debris.positionZ = 10.0F;
		// Vertical speed is 100 plus up to ±400 scaled, so a piece can start moving down: a roll
		// of -0.5 at scale 1 gives -100.
		debris.velocityZ = (400.0F * MathLib.CCRANDOM_MINUS1_1() * GameState
				.sharedInstance().getScale() + 100.0F);
		debris.accelerationZ = debris.gravityAcceleration;
		debris.friction = 0.005F;
		debris.maxLife = (50.0F + 5.0F * MathLib.CCRANDOM_0_1());
		updateDepth(debris, 0, 13, 100);
		return debris;
	}

	/**
	 * Plays a five-frame explosion from the explosion batch at position. At 1/15 s per frame the
	 * animation lasts 0.33 s, and maxLife 0.4 s lets updateDebris remove it just after.
	 */
	private Entity spawnExplosion(CGPoint position,
			CGPoint velocity, int zOrder, String sheetName,
			String spriteName) {
		Debris debris = Debris.create();
		debris.spriteName = spriteName;
		debris.sprite = AlphaSprite.spriteWithFrameName(NSString.stringWithFormat("%s_%d.png",
				new Object[] { debris.spriteName, Integer.valueOf(0) }),
				true);
		this.explosionBatch.addChild(debris.sprite);
		this.effects.add(debris);
		debris.setScale(0.8F * this.gameState.getScale());
		debris.setPosition(position);
		addChild(debris, zOrder, 8);
		if (MathLib.CCRANDOM_0_1() < 0.5F)
			debris.sprite.setFlipX(true);
		ArrayList frames = new ArrayList();
		for (int i = 0; i < 5; i++)
			frames.add(CCSpriteFrameCache.sharedSpriteFrameCache()
					.spriteFrameByName(
							NSString.stringWithFormat("%s_%d.png", new Object[] { spriteName,
									Integer.valueOf(i) })));
		CCAnimation animation = CCAnimation.animation("explode",
				0.066666670F, frames);
		debris.sprite.runAction(CCAnimate.action(animation, false));
		debris.velocity = velocity;
		debris.isNewVelocity = true;
		debris.maxVelocity = 500.0F;
		// Random starting rotation within one turn either way.
		debris.setRotation(360.0F * MathLib.CCRANDOM_MINUS1_1());
		debris.rotDamping = 0.8F;
		debris.positionZ = 10.0F;
		debris.velocityZ = (GameState.sharedInstance().getScale() * (50.0F * MathLib
				.CCRANDOM_MINUS1_1() + 25.0F));
		// No vertical acceleration, so the small vertical drift of 25 ± 50 scaled keeps its
		// direction.
		debris.accelerationZ = 0.0F;
		debris.friction = 0.005F;
		debris.maxLife = 0.4F;
		// A skew of one full screen height adds 100 to the depth updateDepth would give it at skew
		// 0.
		updateDepth(debris,
				(int) (CCDirector.sharedDirector().winSize().height * 1.0F), 13,
				100);
		return debris;
	}

	/**
	 * Forward-playing frame explosion with the default 1/15 s per frame.
	 */
	private Entity spawnFrameExplosion(CGPoint position,
			CGPoint velocity, int zOrder, String sheetName,
			String spriteName, int frameCount, float scale) {
		return spawnFrameExplosion(position, velocity, zOrder,
				sheetName, spriteName, frameCount, scale,
				0.06666667F, false);
	}

	/**
	 * General frame explosion: frameCount frames named <spriteName>_<i>.png, forward or reversed,
	 * scaled relative to game scale. maxLife equals the animation length, so 3 frames at 1/15 s
	 * give 0.2 s.
	 */
	private Entity spawnFrameExplosion(CGPoint position,
			CGPoint velocity, int zOrder, String sheetName,
			String spriteName, int frameCount, float scale,
			float frameDelay, boolean reversed) {
		Debris debris = Debris.create();
		debris.spriteName = spriteName;
		debris.sprite = AlphaSprite.spriteWithFrameName(CCFormatter.format("%s_%d.png",
				new Object[] { debris.spriteName, Integer.valueOf(0) }),
				true);
		this.explosionBatch.addChild(debris.sprite);
		this.effects.add(debris);
		debris.setScale(scale * this.gameState.getScale());
		debris.setPosition(position);
		addChild(debris, zOrder, 8);
		if (ccMacros.CCRANDOM_0_1() < 0.5F)
			debris.sprite.setFlipX(true);
		ArrayList frames = new ArrayList();
		int i;
		// Reversed plays from frameCount - 1 down to 0.
		if (!reversed)
			for (i = 0; i < frameCount; i++)
				frames
						.add(CCSpriteFrameCache.sharedSpriteFrameCache()
								.spriteFrameByName(
										CCFormatter
												.format("%s_%d.png",
														new Object[] {
																spriteName,
																Integer
																		.valueOf(i) })));
		else
			for (i = -1 + frameCount; i >= 0; i--)
				frames
						.add(CCSpriteFrameCache.sharedSpriteFrameCache()
								.spriteFrameByName(
										CCFormatter
												.format("%s_%d.png",
														new Object[] {
																spriteName,
																Integer
																		.valueOf(i) })));
		CCAnimation animation = CCAnimation.animation("explode",
				frameDelay, frames);
		debris.sprite.runAction(CCAnimate.action(animation, false));
		debris.velocity = velocity;
		debris.isNewVelocity = true;
		debris.maxVelocity = 500.0F;
		debris.setRotation(360.0F * ccMacros.CCRANDOM_MINUS1_1());
		debris.rotDamping = 0.8F;
		debris.positionZ = 10.0F;
		debris.friction = 0.005F;
		debris.maxLife = (frameDelay * frameCount);
		updateDepth(debris,
				(int) (CCDirector.sharedDirector().winSize().height * 1.0F), 13,
				100);
		return debris;
	}

	/**
	 * Wraps a new layer with an opaque black colour in a fresh scene; setupLayer runs during
	 * construction.
	 */
	public static CCScene createScene() {
		CCScene scene = CCScene.node();
		GameLayer layer = new GameLayer(
				ccColor4B.ccc4(0, 0, 0, 255));
		scene.addChild(layer);
		return scene;
	}

	// Returns the unit aiming direction for the given touch point, clamped to 5..175 degrees.
	private CGPoint computeAimPoint(CGPoint touchPoint, int playerIndex,
			float angleOffset) {
		Player player = (Player) this.players.get(playerIndex);
		// The two thresholds 60 device-scaled units apart form a hysteresis: bottom aiming starts
		// when the touch goes 30 below the gun and ends only when it goes 30 above, so small moves
		// near gun height do not flip the mode.
		if (!player.isUsingBottomAiming()) {
			if (touchPoint.y < player.getGunPosition().y
					- 30.0F * GameState.sharedInstance().getScaleForDevice())
				player.setUsingBottomAiming(true);
		} else if (touchPoint.y > player.getGunPosition().y + 30.0F
				* GameState.sharedInstance().getScaleForDevice())
			player.setUsingBottomAiming(false);
		CGPoint direction;
		// angleOffset is added after the clamp in every branch, so the final angle is not held
		// to the 5 to 175 range.
		if (player.isUsingBottomAiming())
			if (!this.inverseAiming) {
				// The lift bends low touches near the gun upward: lift = max(0, 30s -
				// dx²/falloff), with falloff 100 in coop and 300 alone. At s = 1 alone, dx 60
				// gives 30 - 12 = 18, and from dx of about 95 there is none.
				float falloff;
				if (this.gameState.isCoop())
					falloff = 100.0F;
				else
					falloff = 300.0F;
				float lift = (float) MathLib.max(0.0D, -1.0D
						* (MathLib.pow(
								touchPoint.x - player.getGunPosition().x,
								2.0D) / falloff)
						+ 30.0F * GameState.sharedInstance()
								.getScaleForDevice());
				// The angle is measured from a point 10 units up at the gun's x to the lifted
				// touch, whose y is held at least 10 units, so a touch under the gun still gives
				// an upward angle.
				CGPoint offset = CGPoint.ccpSub(CGPoint.ccp(
						touchPoint.x,
						MathLib.max(lift + touchPoint.y,
								10.0F * GameState.sharedInstance()
										.getScaleForDevice())), CGPoint
						.ccp(player.getGunPosition().x,
								10.0F * GameState.sharedInstance()
										.getScaleForDevice()));
				float angle = MathUtils.clamp(
						(float) (1.0D * MathLib.toDegrees(CGPoint
								.ccpToAngle(offset))), 5.0F, 175.0F)
						+ angleOffset;
				direction = CGPoint.ccpForAngle((float) MathLib
						.toRadians(angle));
			} else {
				// Inverse aiming measures from the touch to the gun, with the touch held no higher
				// than the gun, so dragging down and left aims up and right.
				CGPoint target = CGPoint.ccp(touchPoint.x,
						MathLib.min(player.getGunPosition().y,
								touchPoint.y));
				float degrees = (float) (1.0D * MathLib
						.toDegrees(CGPoint.ccpToAngle(CGPoint.ccpSub(
								player.getGunPosition(), target))));
				float angle = MathUtils.clamp(degrees, 5.0F, 175.0F) + angleOffset;
				direction = CGPoint.ccpForAngle((float) MathLib
						.toRadians(angle));
			}
		else {
			// The touch is raised to at least gun height, so the raw angle stays in the upper half
			// before the clamp.
			CGPoint target = CGPoint.ccp(touchPoint.x,
					MathLib.max(player.getGunPosition().y,
							touchPoint.y));
			CGPoint offset = CGPoint.ccpSub(target,
					player.getGunPosition());
			float degrees = (float) (1.0D * MathLib.toDegrees(CGPoint
					.ccpToAngle(offset)));
			float angle = MathUtils.clamp(degrees, 5.0F, 175.0F) + angleOffset;
			direction = CGPoint
					.ccpForAngle((float) MathLib.toRadians(angle));
		}
		return direction;
	}

	/**
	 * Moves, sorts and retires each Debris in effects every tick. Removals are gathered in removed
	 * and applied after the loop, since removing inside the enhanced for would throw
	 * ConcurrentModificationException.
	 */
	private void updateDebris(float delta) {
		ArrayList removed = new ArrayList();
		CGSize winSize = CCDirector.sharedDirector().winSize();
		this.frameTimer += delta;
		// depth sorting is refreshed only every 0.2 seconds
		boolean refreshDepth;
		if (this.frameTimer > 0.2D) {
			refreshDepth = true;
			this.frameTimer = 0.0F;
		} else {
			refreshDepth = false;
		}
		for (Debris debris : (ArrayList<Debris>) this.effects) {
			debris.lifetime += delta;
			// Expired debris leaves both its batch and this layer, and state 1 marks it gone.
			if (debris.lifetime > debris.maxLife) {
				removed.add(debris);
				debris.sprite.removeFromParentAndCleanup(true);
				removeChild(debris, true);
				debris.entityState = 1;
			}
			if (debris.entityState != 2) {
				debris.applyPhysics(delta);
				debris.copyValuesToSprite();
				if (refreshDepth) {
					// Only exact Debris instances go through the behind-ground test; other classes
					// are depth-sorted directly.
					if (debris.getClass() == Debris.class) {
						if (!debris.behindGround) {
							if (debris.entityState != 2)
								updateDepth(debris, 0, 13, 100);
						} else {
							debris.setVertexZ(9.0F);
						}
					} else if (debris.entityState != 2) {
						updateDepth(debris, 0, 13, 100);
					}
				}
				// Debris resting within 1 unit above the ground with vertical and planar speeds
				// under 10 scaled units enters state 2 and is no longer simulated.
				float restThreshold = 10.0F * GameState.sharedInstance().getScale();
				if ((debris.positionZ >= 0.0F)
						&& (debris.positionZ < 1.0F)
						&& (MathLib.abs(debris.velocityZ) < restThreshold)
						&& (CGPoint.ccpLength(debris.velocity) < restThreshold))
					debris.entityState = 2;
				// Anything that falls more than a screen height below zero is removed.
				if (debris.positionZ < -1.0F * winSize.height) {
					removed.add(debris);
					debris.sprite.removeFromParentAndCleanup(true);
					removeChild(debris, true);
					debris.entityState = 1;
				}
			}
		}
		this.effects.removeAll(removed);
	}

	private void damageEnemiesNear(float damage, CGPoint center,
			float radius, float pushStrength, float critChance,
			int playerIndex, int typeTag) {
		// Overload whose killed enemies go through killEnemy.
		damageEnemiesNear(damage, center, radius, pushStrength,
				critChance, playerIndex, typeTag, true);
	}

	/**
	 * Hits each enemy not in state 10 or 1 strictly inside radius of center: state 3 enemies are
	 * stunned into state 5 for 0.2 s, each gets a random upward push of up to 250, takes damage
	 * and is knocked away by pushStrength. killNormally false removes killed enemies at once
	 * instead of gibbing them.
	 */
	private void damageEnemiesNear(float damage, CGPoint center,
			float radius, float pushStrength, float critChance,
			int playerIndex, int typeTag, boolean killNormally) {
		for (int i = 0; i < this.enemies.size(); i++) {
			Enemy enemy = (Enemy) this.enemies.get(i);
			if ((enemy.getEnemyState() != 10)
					&& (enemy.getEnemyState() != 1)
					&& (CGPoint.ccpDistance(center,
							enemy.getPosition()) < radius)) {
				if (enemy.getEnemyState() == 3) {
					enemy.setEnemyState(5);
					enemy.recoveryTimer = 0.2F;
				}
				enemy.setPushVelocityZ(250.0F * ccMacros
						.CCRANDOM_0_1());
				applyDamage(enemy, (int) damage, playerIndex,
						critChance, typeTag);
				if (enemy.hitPoints <= 0) {
					if (killNormally)
						killEnemy(enemy);
					else
						removeEnemy(enemy);
				}
				// The away direction is normalised, so the knockback adds exactly pushStrength in
				// that direction to the enemy's current velocity.
				CGPoint away = CGPoint.ccpSub(
						enemy.getPosition(), center);
				enemy.setPushVelocity(CGPoint.ccpAdd(
						enemy.velocity,
						CGPoint.ccpMult(CGPoint.ccpNormalize(away),
								pushStrength)));
				enemy.isNewVelocity = true;
				// Enemies with behavior 3 keep their own vertical acceleration.
				if (enemy.behavior != 3)
					enemy.accelerationZ = enemy.gravityAcceleration;
			}
		}
	}

	/**
	 * Called when a melee, block or hurt animation ends: a finger still on the screen rearms the
	 * trigger and restarts the fire timer, so updatePlayers resumes firing from a fresh interval.
	 */
	private void fireGunIfTouched(Player player) {
		if (player.isTouched()) {
			player.gun.triggerDown = true;
			player.gun.timeSinceFire = 0.0F;
		}
	}

	/**
	 * Hurts a player: at least a fortieth of max health lands, rage grows from that amount, HUD
	 * and health bar react, and death ends the game or, in coop with one survivor, starts the 12 s
	 * respawn countdown.
	 */
	private void damagePlayer(Player player, int damage) {
		// A hit taken while blocking in state 3 advances quest tag 6 with variant 2.
		if (player.getPlayerState() == 3)
			GameState.sharedInstance().progressQuestsWithTag(6, -1, -1,
					player.getHeroType(), 2);
		// Minimum damage is max health / 40: 5 damage on a 400 HP player becomes 10.
		int appliedDamage = (int) MathLib.max(damage, player.getMaxHealth() / 40.0F);
		int damageTaken = player.receiveDamage(appliedDamage);
		if (this.displayDamageNumbers) {
			CGPoint jitter = CGPoint.ccp(
					10.0F * ccMacros.CCRANDOM_MINUS1_1(),
					10.0F * ccMacros.CCRANDOM_MINUS1_1());
			jitter = CGPoint.ccpMult(jitter, GameState
					.sharedInstance().getScale());
			CGPoint labelPosition = CGPoint.ccpAdd(player.getPosition(),
					jitter);
			// The label shows what receiveDamage reports, while the rage gain below uses the
			// damage before receiveDamage.
			if (damageTaken > 0) {
				String damageText = CCFormatter.format("%d", new Object[] { Integer
						.valueOf(damageTaken) });
				String fontName = "GentiumGunnar20.fnt";
				ccColor3B damageColor = GunnarExtensions.RED;
				addChild(DamageLabel.labelWithString(damageText, fontName, damageColor,
						labelPosition, 0.5F), 3000);
			}
			// BLOCKED is drawn above the number whenever the player is in state 3.
			if (player.getPlayerState() == 3) {
				String blockedText = "BLOCKED";
				String fontName = "GentiumGunnar20.fnt";
				ccColor3B blockedColor = GunnarExtensions.WHITE;
				CGPoint blockedPosition = CGPoint.ccpAdd(labelPosition, CGPoint
						.ccp(0.0F, 16.0F * GameState.sharedInstance()
								.getScale()));
				addChild(DamageLabel.labelWithString(blockedText, fontName, blockedColor,
						blockedPosition, 0.3F), 3000);
			}
		}
		updateRage(appliedDamage, player.playerIndex);
		updateHud();
		flashHealthBar(player.playerIndex);
		if (player.health <= 0) {
			onPlayerDeath(player.playerIndex);
			if (GameState.sharedInstance().isCoop()) {
				if ((this.player1.health <= 0) && (this.player2.health <= 0)) {
					this.gameEnded = true;
				} else {
					this.countdown = 12;
					updateRespawnLabel();
				}
			} else {
				this.gameEnded = true;
			}
		}
		// Once gameEnded is set, the XP bars come up 1.5 s later.
		if (this.gameEnded)
			schedule("updateXPBars", 1.5F);
	}

	// State 5 is the dead state that the respawn label, the enemies and the fire and melee guards
	// test; a tap on the respawn prompt undoes it.
	private void onPlayerDeath(int index) {
		Player player = (Player) this.players.get(index);
		player.setPlayerState(5);
		// Half opacity marks the dead player; the respawn tap sets it back to 255.
		player.sprite.setOpacity(127);
	}

	/**
	 * Decides by melee direction whether the enemy is horizontally in reach; distance is checked
	 * by the caller. Up (0) needs |dx| < width/3, right (1) accepts enemies right of x - width/8,
	 * left (3) those left of x + width/8, and block (2) or any other value gives false. With width
	 * 120, an up swing reaches 40 either side.
	 */
	private boolean isInMeleeRange(Player player, Enemy enemy) {
		boolean inRange = true;
		float width = player.sprite.getContentSize().width
				* player.getScaleX();
		switch (player.getMeleeDirection()) {
		default:
			inRange = false;
		case 0:
			break;
		case 1:
			return (player.getPosition().x - width / 8.0F < enemy
					.getPosition().x) ? inRange : false;
		case 2:
			return false;
		case 3:
			return (width / 8.0F + player.getPosition().x > enemy
					.getPosition().x) ? inRange : false;
		}
		return (MathLib.abs(player.getPosition().x
				- enemy.getPosition().x) < width / 3.0F) ? inRange : false;
	}

	/**
	 * True only for arrows, spread arrows, bolts and heavy bolts whose target is this enemy and
	 * whose position is above the target sprite's position.
	 */
	private boolean isArrowHitting(Projectile projectile,
			Enemy enemy) {
		boolean hitting = false;
		if ((projectile.target == enemy)
				&& ((projectile.typeTag == ProjectileTypes.kTagProjectileTypeArrow
						.ordinal())
						|| (projectile.typeTag == ProjectileTypes.kTagProjectileTypeSpreadArrow
								.ordinal())
						|| (projectile.typeTag == ProjectileTypes.kTagProjectileTypeBolt
								.ordinal()) || (projectile.typeTag == ProjectileTypes.kTagProjectileTypeHeavyBolt
						.ordinal())))
			if (projectile.getPosition().y > projectile.target.sprite
					.getPosition().y)
				hitting = true;
		return hitting;
	}

	// Samples ten points along the segment from start to end.
	private boolean isNearTrajectory(CGPoint start,
			CGPoint end, CGPoint target, float radius) {
		boolean near = false;
		// Steps are a tenth of the segment and samples run k = 0 to 9, so the end point itself is
		// never tested: a 200-unit beam is checked every 20 units up to 180.
		CGPoint step = CGPoint.ccpMult(CGPoint.ccpSub(end,
				start), 0.1F);
		CGPoint sample = CGPoint.ccp(start.x, start.y);
		for (int i = 0;; i++) {
			if (i >= 10)
				return near;
			if (CGPoint.ccpDistance(target, sample) < radius) {
				near = true;
				break;
			}
			sample = CGPoint.ccpAdd(sample, step);
		}
		return near;
	}

	/**
	 * Asks GameState for the map of the current wave and reacts if its name changed: with fade it
	 * fades to black over 1.5 s, runs doFadeUpdateMap at full black and fades back over 2 s;
	 * without fade it rebuilds the level at once. Returns whether the map changed, and
	 * beginNextWave then retries 5 s later.
	 */
	private boolean updateMapIfChanged(boolean fade) {
		boolean changed = true;
		GameState.sharedInstance().updateMapForWave();
		if (!this.currentMapName.equalsIgnoreCase(GameState.sharedInstance()
				.currentMapName())) {
			this.currentMapName = GameState.sharedInstance().currentMapName();
			if (this.currentMapName.equalsIgnoreCase("castle"))
				;
			if (fade) {
				this.fadeLayer.setVisible(true);
				// Opacity starts at 1 so the fade to 255 begins from nearly clear.
				this.fadeLayer.setOpacity(1);
				this.fadeLayer.setColor(GunnarExtensions.BLACK);
				CCSequence sequence = CCSequence
						.actions(CCFadeTo.action(1.5F, 255), CCCallFuncN
								.action(this, "doFadeUpdateMap"), CCFadeTo
								.action(2.0F, 0));
				this.fadeLayer.runAction(sequence);
			} else
				resetLevel();
		} else {
			changed = false;
		}
		return changed;
	}

	/**
	 * Throws one gib frame from the enemy's <spriteName>_gib frames sideways at up to 300 and
	 * upward at up to 75, tinted and scaled like the enemy and started at a random height within a
	 * quarter of its sprite height.
	 */
	private Entity spawnEnemyGibs(Enemy enemy, int frameIndex) {
		String gibName = NSString.stringWithFormat("%s_gib",
				new Object[] { enemy.spriteName });
		Entity gib = spawnDebris(
				enemy.getPosition(),
				CGPoint.ccp(300.0F * MathLib.CCRANDOM_MINUS1_1(), 25.0F
						+ 50.0F * MathLib.CCRANDOM_MINUS1_1()),
				enemy.getZOrder(), frameIndex, "demons", gibName);
		gib.sprite.setColor(enemy.sprite.getColor());
		gib.setScale(enemy.scaleX());
		gib.positionZ = (MathLib.CCRANDOM_0_1()
				* (enemy.sprite.contentSize().height) / 4.0F);
		updateDepth(gib, 0, 13, 100);
		return gib;
	}

    protected CCLayer contentLayer;
    /**
     * Bewegt und animiert die Gegner, löst ihre Nahkampfangriffe aus
     * und blendet tote Gegner aus.
     */
    private void updateEnemies(float deltaTime) {
        // Removals are gathered here and applied after the loop, so the list is not changed during
        // the enhanced for.
        ArrayList<Enemy> removeSet = new ArrayList<Enemy>();
        for (final Enemy enemy : (ArrayList<Enemy>) enemies) {
            enemy.lifetime += deltaTime;
            // heightOffset advances like a timer; it is reset to 0 when an attack starts and
            // compared with animation frame times and the attack delay below.
            enemy.heightOffset += deltaTime;

            enemy.move(deltaTime);

            enemy.applyPhysics(deltaTime);

            enemy.updateColors(deltaTime);

            if (enemy.getEnemyState() == 6) {
                // anims holds, per animation, the time at which each frame ends; the attack moves
                // one frame each time the timer passes the current entry. With times [0.1, 0.2,
                // 0.3], a timer of 0.25 moves to frame 2, the last-but-one step, where the hit
                // check runs.
                ArrayList anim = (ArrayList) enemy.anims.get(enemy.playingAnim);
                if (enemy.heightOffset > (Float)anim.get(enemy.animFrame)) {
                    enemy.animFrame++;
                    if (enemy.animFrame < anim.size()) {
                        String attackAnim = "";

                        if (enemy.playingAnim == 0)
                            attackAnim = "_slash_";
                        String spriteFrameName = CCFormatter.format("%s%d", attackAnim, enemy.animFrame);
                        enemy.displayFrame(spriteFrameName);
                    }
                    if (enemy.animFrame >= anim.size()) {
                        // Afterwards the boss rests in state 9 for 1.5 to 3.5 s; other enemies go
                        // back to state 3 and their looping animation.
                        if (enemy.enemyType == 5) {
                            enemy.setEnemyState(9);
                            enemy.recoveryTimer = 1.5f + 2.0f * MathUtils.random(1.0f);
                            enemy.displayFrame("_rest_0");
                        } else {
                            enemy.setEnemyState(3);
                            enemy.playAnimation(enemy.animation1, true);
                        }
                    } else if (enemy.animFrame + 1 >= anim.size()) {
                        // Damage lands when the target is within attackRange of a point a quarter
                        // of the enemy's scaled height below its sprite position.
                        if (CGPoint.ccpDistance(enemy.targetPlayer.getPosition(), CGPoint.ccp(enemy.sprite.getPosition().x, (float)(enemy.sprite.getPosition().y - enemy.contentSize.height * 0.25 * enemy.getScale()))) < enemy.attackRange) {
                            damagePlayer(enemy.targetPlayer, enemy.attackDamage);
                            updateSpriteScales();

                            if (MathUtils.random(1.0f) > 0.6f) {

                                switch (enemy.enemyType) {
                                    case 1:
                                        MyAudioEngine.sharedEngine().playEffect("SoundFX/FiendHurt2.wav", 0);
                                        break;
                                    case 2:
                                        MyAudioEngine.sharedEngine().playEffect("SoundFX/HarpyAttack2.wav", 0, 0.5f);
                                        break;
                                    case 3:
                                    case 4:
                                        float roll = MathUtils.random(1.0f);
                                        if (roll < 0.3f)
                                            MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonAttack.wav",0);
                                        else if (roll < 0.3f)
                                            MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonRun.wav",0);
                                        else
                                            MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonRun2.wav",0);
                                        break;
                                }
                            }

                            if (enemy.enemyType == 3 || enemy.enemyType == 4) {
                                if (MathUtils.random(1.0f) < 0.5f)
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonHit.wav", 3);
                                else
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonHit2.wav", 3);
                            } else if (enemy.enemyType == 5) {
                                MyAudioEngine.sharedEngine().playEffect("SoundFX/EndbossPunch.wav", 3);
                            } else {
                                float roll = MathUtils.random(1.0f);
                                if (roll < 0.2f)
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/MeleeAttackEcho.wav", 3);
                                else if (roll < 0.4f)
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/Bite1.wav", 3);
                                else if (roll < 0.6f)
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/Bite2.wav", 3);
                                else if (roll < 0.8f)
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/FiendHit.wav", 3);
                                else
                                    MyAudioEngine.sharedEngine().playEffect("SoundFX/FiendHit2.wav", 3);
                            }
                        }
                    }
                }
            }

            // A new attack needs a living target in range and the timer past scaleFactor +
            // spawnTimer. spawnTimer is rerolled within ±30% of scaleFactor each swing, so with
            // scaleFactor 2 the next swing comes 1.4 to 2.6 s later.
            if (enemy.getEnemyState() != 10 && enemy.getEnemyState() != 5
                    && enemy.targetPlayer != null && enemy.targetPlayer.getPlayerState() != 5
                    && CGPoint.ccpDistance(enemy.targetPlayer.getPosition(), CGPoint.ccp(enemy.sprite.getPosition().x, (float)(enemy.sprite.getPosition().y - enemy.contentSize.height * 0.25 * enemy.getScale())))
                    < enemy.attackRange) {
                if (enemy.heightOffset > enemy.scaleFactor + enemy.spawnTimer) {
                    enemy.setEnemyState(6);
                    enemy.displayFrame("_slash_0");
                    enemy.animFrame = 0;
                    enemy.playingAnim = 0;
                    enemy.heightOffset = 0.0f;
                    enemy.spawnTimer = enemy.scaleFactor * 0.3f * MathLib.CCRANDOM_MINUS1_1();
                }
            }


            if (enemy.getEnemyState() == 10) {
                // A corpse in physicsState 1 follows lastCollider at its saved offset.
                if (enemy.physicsState == 1 && enemy.lastCollider != null)
                    enemy.setPosition(CGPoint.ccpAdd(enemy.lastCollider.getPosition(), enemy.lastPosition));

                if (enemy.lastCollider != null && enemy.lastCollider.entityState == 1) {
                    removeSet.add(enemy);
                    removeChild(enemy , true);
                    enemy.sprite.removeFromParentAndCleanup(true);
                }

                if (enemy.lifetime > enemy.maxLife ) {
                    removeSet.add(enemy);
                    removeChild(enemy, true);
                    enemy.sprite.removeFromParentAndCleanup(true);
                    enemy.entityState = 1;
                } else if (enemy.lifetime > enemy.maxLife - 5.0f) {
                    // During the last 5 s of maxLife the corpse fades: with 2.5 s left fadeTime is
                    // 128, opacity 135 + 64 = 199, and red is 0.3 + 0.7 * 0.5 = 0.65 of the tint.
                    // Opacity stays between 135 and 255.
                    int fadeTime = (int) (256.0f * ((enemy.maxLife - enemy.lifetime) / 5.0f));
                    float invFadeTime = fadeTime / 256.f;
                    enemy.sprite.setOpacity((int) (135.0 + MathLib.min(fadeTime * 0.5, 120.0)));
                    enemy.sprite.setColor(new ccColor3B((int) (0.3f * enemy.tintColor.r + 0.7 * invFadeTime * enemy.tintColor.r),
                            (int) (0.5f * enemy.tintColor.g + 0.5 * invFadeTime * enemy.tintColor.g),
                            (int) (0.5f * enemy.tintColor.b + 0.5 * invFadeTime * enemy.tintColor.b)
                    ));

                }
            }

            enemy.copyValuesToSprite();
            if (enemy.getEnemyState() != 1 && !enemy.behindGround) {
                // Living enemies sort with a skew of half their scaled height and state 10 with
                // none; state 1 or behind-ground enemies sit at depth 9.
                updateDepth(enemy, MathUtils.floor(enemy.getEnemyState() == 10 ? 0.0f : 0.5f * enemy.contentSize.height * enemy.getScale()), 13, 100);
            } else
                enemy.setVertexZ(9.0f);

            if (enemy.shadowSprite != null) {
                // The shadow shows only when the enemy is not above groundHeight minus 20
                // device-scaled units and not behind the ground.
                if (enemy.behindGround || enemy.isAboveGround((int) (groundHeight - 20.0f * GameState.sharedInstance().getScaleForDevice())) ) {
                    enemy.shadowSprite.setVisible(false);
                } else {
                    enemy.shadowSprite.setVisible(true);
                }
                // The shadow shrinks with height: 2 - 0.01 * z * device scale, held in 1.25 to 2,
                // so z 50 at scale 1 gives 1.5; type 1 uses 80% of that.
                enemy.shadowSprite.setScale(MathUtils.clamp(2.0f - 0.01f * enemy.positionZ * GameState.sharedInstance().getScaleForDevice(), 1.25f, 2.0f));
                if (enemy.enemyType == 1) {
                    enemy.shadowSprite.setScale(enemy.shadowSprite.getScale() * 0.8f);
                }
            }
        }

        enemies.removeAll(removeSet);

        projectiles.removeAll(removeSet);
    }


    /**
     * Nahkampfangriff des Spielers gegen die Gegner in Reichweite.
     */

    private void attackWithMelee(int attackType, int playerIndex)
    {
        boolean isHit = false;
        Player player = (Player)players.get(playerIndex);
        int numHits = 0;
        // Walks enemies in list order and skips those in states 10, 5 or 1.
        for (final Enemy enemy : (ArrayList<Enemy>) enemies) {

            if (enemy.getEnemyState() == 10 || enemy.getEnemyState() == 5
                    || enemy.getEnemyState() == 1)
                continue;

            float dist = CGPoint.ccpDistance(player.getPosition(), enemy.sprite.getPosition());
            // Types 4 and 5 have their distance reduced by 1.1 times their attack range, so large
            // enemies can be hit from further away.
            if (enemy.enemyType == 5 || enemy.enemyType == 4) {
                dist -= enemy.attackRange * 1.1f;
            }

            if (dist < player.meleeWeapon.range && isInMeleeRange(player, enemy)) {
                isHit = true;
                // A hit flash appears halfway between enemy and player.
                spawnFrameExplosion(CGPoint.ccpMult(CGPoint.ccpAdd(enemy.getPosition(), player.getPosition()), 0.5f ),
                        CGPoint.ccp(0, 0),
                        (int) enemy.positionZ,  "explosion", "elliptichit",
                        3, 1.5f).sprite.setColor(ccColor3B.ccc3(255, 255, 100));

                // Non-boss enemies are stunned into state 5 for 0.3 s.
                if (enemy.enemyType != 5) {
                    enemy.setEnemyState(5);
                    enemy.recoveryTimer = 0.3f;
                }

                HeroStat heroStat = GameState.sharedInstance().heroStatForSlot(playerIndex);
                // The up swing (0) lifts enemies hard, 300 up and 250 in z, for normal damage;
                // other swings push 150 and 50. A sorceress gets 1.8 times damage only on the
                // right swing (1).
                if (attackType == 0) {
                    enemy.setPushVelocity(CGPoint.ccpAdd(enemy.velocity, CGPoint.ccp(0, 300 * GameState.sharedInstance().getScale())));
                    enemy.setPushVelocityZ(250 * GameState.sharedInstance().getScale());

                    applyDamage(enemy, player.meleeWeapon.damage, playerIndex, heroStat.itemStatsSum.meleeCritChance, ProjectileTypes.kTagDeathTypeMelee.ordinal());
                } else {
                    enemy.setPushVelocity(CGPoint.ccpAdd(enemy.velocity, CGPoint.ccp(0, 150 * GameState.sharedInstance().getScale())));
                    enemy.setPushVelocityZ(50 * GameState.sharedInstance().getScale());
                    float dmgMod = 1.0f;
                    if (attackType == 1 && player.getHeroType() == GameState.HeroTypes.kTagHeroSorceress.ordinal())
                        dmgMod = 1.8f;
                    applyDamage(enemy, (int)(player.meleeWeapon.damage *dmgMod), playerIndex, heroStat.itemStatsSum.meleeCritChance, ProjectileTypes.kTagDeathTypeMelee.ordinal());
                }

                enemy.isNewVelocity = true;
                if (enemy.behavior != 3)
                    enemy.accelerationZ = enemy.gravityAcceleration;
                if (enemy.hitPoints <= 0) {
                    killEnemy(enemy);
                }


                numHits++;

                // Schlagtyp 0 trifft alle Gegner in Reichweite
                if (numHits >= player.meleeWeapon.maxTargets && attackType != 0)
                    break;

            }
        }

        if (isHit) {
            if (attackType == 0) {
                // A connecting up swing advances quest tag 6 with variant 1.
                GameState.sharedInstance().progressQuestsWithTag(6, -1, -1, player.getHeroType(), 1);
            }


            // The code is the weapon ordinal + 1: 14 and 16 are the crossbowman and archeress
            // swords, 15 the axe, and 17 the sorceress weapon, which plays the staff sounds.
            switch (getWeaponTypeCodes()[weaponTypes[(player.meleeWeapon.weaponType)].ordinal()]) {
                case 14:
                case 16:
                    if (ccMacros.CCRANDOM_0_1() < 0.5f)
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/SwordSlice.wav", 1);
                    else
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/SwordSlice2.wav", 1);
                    break;
                case 15:
                    if (ccMacros.CCRANDOM_0_1() < 0.5f)
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/AxeHit.wav", 1);
                    else
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/AxeHit2.wav", 1);
                    break;
                case 17:
                    if (ccMacros.CCRANDOM_0_1() < 0.5f)
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/StaffHit.wav", 1);
                    else
                        MyAudioEngine.sharedEngine().playEffect("SoundFX/StaffHit3.wav", 1);
                    break;
                default:
                    break;
            }

        }
        else {
            // With no hit, a MISSED label rises about 40 scaled units above the player and a miss
            // sound plays.
            CGPoint labelPos = CGPoint.ccpAdd(player.getPosition(),
                    CGPoint.ccpMult(CGPoint.ccp(10.0f * ccMacros.CCRANDOM_MINUS1_1(), 40.0f
                    + 10.0f * ccMacros.CCRANDOM_MINUS1_1()), GameState.sharedInstance().getScale()));
            DamageLabel missedLabel =
                    DamageLabel.labelWithString("MISSED", "GentiumGunnar20.fnt",
                            GunnarExtensions.WHITE, labelPos, 0.3f);
            addChild(missedLabel, 3000);
            switch (getWeaponTypeCodes()[weaponTypes[(player.meleeWeapon.weaponType)].ordinal()]) {
                case 14:
                case 16:
                    MyAudioEngine.sharedEngine().playEffect("SoundFX/SwordSmallMiss.wav",1);
                    break;
                case 15:
                    MyAudioEngine.sharedEngine().playEffect("SoundFX/AxeMiss.wav",1);
                    break;
                case 17:
                    MyAudioEngine.sharedEngine().playEffect("SoundFX/StaffMiss.wav",1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Spawns gun.projectileCount projectiles from the gun toward aimPoint, spread evenly over ±15°
     * when there is more than one, with speed and, for bows, damage scaled by charge. Each
     * projectile joins projectiles and this layer with tag 4 and z order 2000.
     */
    private void fireWeapon(CGPoint aimPoint, int playerIndex)
    {
        Player player = (Player)players.get(playerIndex);


        float speedFactor = 1.0f;

        if (player.gun.chargeable)
            speedFactor = MathLib.min((player.gun.timeSinceFire / player.gun.minChargeTime), 1.0f);

        String spriteName = "Projectiles/" + GameState.projectileSpriteName(player.gun.projectileType);
        int rotVelocity = 0;
        // Codes are ordinal + 1: 1 arrow and 3 spread arrow switch to fast sprites when fully
        // charged; 4 cannonball spins 1500 to 2300, 5 grenade and 6 buckshot 2000 to 3000 degrees
        // per second, each with a random sign.
        switch (getProjectileTypeCodes()[projectileTypes[(player.gun.projectileType)].ordinal()]) {
            case 1:
                if (speedFactor == 1)
                    spriteName = "Projectiles/arrow_fast";
                break;
            case 3:
                if (speedFactor == 1)
                    spriteName = "Projectiles/arrow_metal_fast";
                break;
            case 4:
                rotVelocity = (int) (1500 + 800 * MathLib.CCRANDOM_0_1());
                if (MathLib.CCRANDOM_0_1() < 0.5)
                    rotVelocity *= -1;
                break;
            case 5:

                rotVelocity = (int) (2000 + 1000 * MathLib.CCRANDOM_0_1());
                if (MathLib.CCRANDOM_0_1() < 0.5)
                    rotVelocity *= -1;
                break;
            case 6:
                rotVelocity = (int) (2000 + 1000 * MathLib.CCRANDOM_0_1());
                if (MathLib.CCRANDOM_0_1() < 0.5)
                    rotVelocity *= -1;
                break;
            default:
                break;
        }

        for (int i = 0; i < player.gun.projectileCount; i++) {
            Projectile shot = Projectile.create(player.gun.projectileType);
            // Both lightning types skip this sprite setup.
            if (shot.typeTag != ProjectileTypes.kTagProjectileTypeLightning.ordinal() &&
                    shot.typeTag != ProjectileTypes.kTagProjectileTypeLightningBall.ordinal()) {
                shot.sprite = CCSprite.sprite(  CCFormatter.format("%s.png", spriteName));
                shot.addChild(shot.sprite);
            }
            projectiles.add(shot);
            shot.setScale(shot.scale);
            shot.setPosition(player.getGunPosition());
            addChild(shot, 2000, 4);
            float rotOff = 0.0f;

            if (player.gun.projectileCount > 1) {
                // Spread offsets: with 3 projectiles, i = 0, 1, 2 give -10°, 0° and +10°.
                rotOff = (-1.0f + 2.0f * ((i + 0.5f) / (float)player.gun.projectileCount)) * 15.0f;
            }
            CGPoint vec = computeAimPoint(aimPoint, player.playerIndex, rotOff);
            float speedMod = player.gun.speed;
            float damageMod = player.gun.damage;

            if (player.gun.chargeable) {
                speedMod = speedMod * speedFactor;
                // Bows also scale damage by charge and lose another 20% unless full: 50 damage at
                // half charge becomes 25 * 0.8 = 20, truncated when stored.
                if (player.gun.weaponType == WeaponTypes.kTagWeaponBow.ordinal() || player.gun.weaponType == WeaponTypes.kTagWeaponBowSpread.ordinal() || player.gun.weaponType == WeaponTypes.kTagWeaponBowBurning.ordinal()) {
                    damageMod = damageMod * speedFactor;
                    if (speedFactor != 1) {
                        damageMod *= 0.8f;
                    }
                }
            }
            shot.burnDamage = player.gun.burnDamage;
            shot.burnSeconds = player.gun.burnSeconds;
            shot.playerIndex = playerIndex;


            shot.velocity = CGPoint.ccpMult(vec, speedMod);
            shot.isNewVelocity = true;
            shot.setRotation(GunnarExtensions.toSpriteRotation(vec));
            shot.rotVelocity = rotVelocity;
            shot.damage = (int)damageMod;
            shot.splashDamage = player.gun.splashDamage;
            shot.splashRadius = player.gun.splashRadius;
            // typeTag is set from the gun after create, so the collision code sees the gun's
            // projectile type.
            shot.typeTag = player.gun.projectileType;



            shot.critChance = GameState.sharedInstance().heroStatForSlot(playerIndex).itemStatsSum.rangedCritChance;
            if (shot.typeTag == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {

                // Lightning is anchored at its bottom centre so it extends from the gun along vec.
                // beamEnd is its far end, and it counts as exploded at once.
                shot.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
                shot.sprite.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
                shot.setScaleX(0.8f * gameState.getScaleForDevice());
                shot.beamEnd = CGPoint.ccpAdd(shot.getPosition(),
                        CGPoint.ccpMult(vec, shot.sprite.getContentSize().height * shot.getScaleY()));
                shot.exploded = true;
            } else if (shot.typeTag == ProjectileTypes.kTagProjectileTypeBuckshot.ordinal()) {
                // Buckshot pellets near the middle fly faster: the middle of three gets 0.8 to 1.2
                // times speed, the outer ones about 0.67 to 0.8.
                float rotOff2 = 1.0f - MathLib.abs((-1.0f + 2.0f * ((i + 0.5f) / (float)player.gun.projectileCount)));
                shot.velocity = CGPoint.ccpMult(shot.velocity, 0.6f + 0.2f *rotOff2  + 0.4f * rotOff2 * MathLib.CCRANDOM_0_1());
            } else if (shot.typeTag == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
                // Psycho bolts fly at a third of gun speed times device scale.
                shot.velocity = CGPoint.ccpMult(shot.velocity, 1.0f / 3.0f * GameState.sharedInstance().getScaleForDevice());
            }

            // Only when splashDamage > 0 is critChance turned into a 2.0 or 0.0 result from the crit
            // roll. Otherwise it keeps the raw rangedCritChance set above.
            if (shot.splashDamage > 0.0f){
                // rollChance(2.0) is 105% and critChance 0 fails applyDamage's above-1 test, so
                // the stored 2.0 is a certain crit and 0.0 none for every splash hit.
                if (rollChance(shot.critChance))
                    shot.critChance = 2.0f;
                else
                    shot.critChance = 0.0f;
            }
        }
    }

    /**
     * Handles a new pointer: the weapon button switches weapons, the pause button only arms
     * pauseButtonPressed, a dead player's tap restarts or respawns, and a living player's first
     * finger starts aiming and may fire. Nothing happens before isSpawning is set.
     */
    private boolean handleTouchDown(MotionEvent event)
    {

        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);
        if (isSpawning) {
            CGPoint touchPoint = CGPoint.ccp(event.getX(index), event.getY(index));
            CGPoint touchPoint2 = CCDirector.sharedDirector().convertToGL(touchPoint);
            Player player = player1;
            // In coop the right half of the screen belongs to player2, both for firing and for the
            // weapon button.
            if (gameState.isCoop() && touchPoint2.x > (CCDirector.sharedDirector().winSize().width / 2.0f))
                player = player2;

            CCSprite ammoSprite = (CCSprite)ammoSprites.get(0);
            int slot = 0;
            if (gameState.isCoop() && touchPoint2.x > (CCDirector.sharedDirector().winSize().width / 2.0f)) {
                ammoSprite = (CCSprite)ammoSprites.get(1);
                slot = 1;
            }
            CGRect ammoBox = ammoSprite.getBoundingBox();

            if (ammoSprite.getVisible() && CGRect.containsPoint(ammoBox, touchPoint2)) {
                //Waffe wechseln
                selectWeapon(slot);
            } else {
                CGRect pauseRect = pauseButton.getBoundingBox();
                // Only the size grows, so the enlarged target extends right and up from the
                // button's origin.
                pauseRect.size.width *= 1.5;
                pauseRect.size.height *= 1.5;
                if (CGRect.containsPoint(pauseRect, touchPoint2)) {
                    // Release decides: ccTouchesEnded opens the menu only if the finger lifts
                    // inside the same area.
                    pauseButtonPressed = true;
                } else {
                    pauseButtonPressed = false;
                    if (player.health <= 0) {

                        if (gameEnded) {
                            // After death, taps count only once canRestart is set; they record
                            // stats, store the state and push the stats screen, whose confirm
                            // restarts the game.
                            if (canRestart) {
                                //Verarbeite Spiel beenden
                                recordRunStats();
                                GameState.sharedInstance().storeGameState();
                                showStats();
                            }
                        } else if (countdown <= 0) {
                            if (respawnLabel != null)
                                respawnLabel.setVisible(false);
                            // Respawn costs the partner half their current health and brings the
                            // dead player back at 30% of max: 300 max gives 90, and a partner at
                            // 200 drops to 100.
                            countdown = -1;
                            Player otherPlayer = player1;
                            if (gameState.isCoop() && otherPlayer == player)
                                otherPlayer = player2;
                            otherPlayer.health = (int) (otherPlayer.health * 0.5f);
                            player.health = (int) (player.getMaxHealth() * 0.3f);
                            player.setPlayerState(0);
                            player.sprite.setOpacity(255);
                            player.sprite.setVertexZ(801.0f);
                            player.gun.timeSinceFire = 0.0f;
                            player.meleeWeapon.timeSinceFire = 0.0f;
                            player.displayFrame("_stand");
                            updateHud();

                        }
                    } else {
                        // Only the first finger per player is tracked; tapTouch stores its pointer
                        // id so move and end events can be matched to it.
                        if (!player.isTouched()) {
                            player.tapTouch = pointerId;
                            player.setTouched(true);
                            player.setUsingGamepad(false);
                            if (!player.gun.triggerDown)
                                player.gun.timeSinceFire = 0.0f;
                            player.setTapPosition(touchPoint2);
                            player.setTapBeganPosition(touchPoint2);
                            // The initial aiming mode comes from where the finger lands, 30
                            // device-scaled units above the gun being the boundary.
                            if (player.getTapPosition().y < player.getGunPosition().y + 30.0f * GameState.sharedInstance().getScaleForDevice())
                                player.setUsingBottomAiming(true);
                            else
                                player.setUsingBottomAiming(false);

                            CGPoint aimVector = computeAimPoint(touchPoint2, player.playerIndex, 0.0f);
                            player.setAimVector(aimVector);
                            showAimpoints(player.playerIndex);

                            player.touchBeganTimestamp = SystemClock.uptimeMillis();
                            player.gun.triggerDown = true;
                            // Non-chargeable guns fire at once if the interval has passed;
                            // chargeable guns only start filling the action bar and fire later
                            // from updatePlayers.
                            if (!player.gun.chargeable) {
                                if (player.gun.timeSinceFire > player.gun.fireInterval)
                                    shootPlayer(touchPoint2, player.playerIndex);
                                else
                                    updateSpriteScales();
                            } else {
                                updateSpriteScales();
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

	public static final ProjectileTypes[] projectileTypeValues = ProjectileTypes.values();
	public static final WeaponTypes[] weaponTypeValues = WeaponTypes.values();
	protected CCSprite backgroundSprite;
	protected String labelText;

	/**
	 * Adds rage from damage taken while rage is not running and starts rage when the meter reaches
	 * 100.
	 */
	private void updateRage(int pRage, int index) {
		Player player = (Player) players.get(index);
		if (player.getRageTimer() <= 0) {
			HeroStat hs = GameState.sharedInstance().heroStatForSlot(index);
			// Gain is damage / sigmoidScale(level), at least 3, then times rageFactor and at least
			// 3 again: 20 damage at scale 4 gives 5, times 1.2 gives 6.
			float newRage = 1f * pRage / GunnarExtensions.sigmoidScale(hs.lvl);
			final float lowerLimit = 3f;
			newRage = MathLib.max(lowerLimit, newRage);
			float rageWeight = hs.itemStatsSum.rageFactor;
			newRage *= rageWeight;
			newRage = MathLib.max(lowerLimit, newRage);
			// The new total is truncated to int.
			int nRage = (int) (newRage + player.getRage());
			player.setRage(nRage);
		}

		// The glows centre 0.3 sprite heights below the head.
		CGPoint effectPos = CGPoint.ccp(player.getHeadPosition().x, player.getHeadPosition().y - player.sprite.getContentSize().height
				* 0.3f * player.getScaleY());

		if (player.getRage() >= 100 && player.getRageTimer() <= 0) {
			// Rage lasts 18 gameLogic ticks, one per second, and the meter restarts at 0; the
			// three glow sprites below go into rageEffects so clearRageEffects can remove them
			// when the timer ends.
			player.setRageTimer(18);
			player.setRage(0);
			// rage burst effect: two counter-rotating radial lights and a highlight
			ccBlendFunc blendAdditive = new ccBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			float startAlpha = 220;
			for (int i = 0; i < 2; i++) {

				String imgName = "Effects/radial_light.png";
				if (i == 1) imgName = "Effects/radial_light_fill.png";
				CCSprite effectSprite = CCSprite.sprite(imgName);
				effectSprite.setScale(GameState.sharedInstance().getScale() * 0.8f);
				effectSprite.setPosition(effectPos);
				addChild(effectSprite, 2900, 10);
				effectSprite.setVertexZ(900f);
				effectSprite.setBlendFunc(blendAdditive);
				effectSprite.setOpacity((int) startAlpha);

				// rotation

				int degrees = 360;
				if (i == 1) {
					degrees = -360;
					effectSprite.setFlipX(true);
				}
				CCRepeatForever ccAction = CCRepeatForever.action(CCRotateBy.action(12f, degrees));
				effectSprite.runAction(ccAction);

				ArrayList<CCSprite> playerRageEffects = (ArrayList) rageEffects.get(index);
				playerRageEffects.add(effectSprite);
			}

			CCSprite effectSprite = CCSprite.sprite("Effects/radial_highlight.png");
			effectSprite.setScale(GameState.sharedInstance().getScale() * 0.8f);
			effectSprite.setPosition(effectPos);
			addChild(effectSprite, 2900, 10);
			effectSprite.setVertexZ(900f);
			CCRepeatForever ccAction = CCRepeatForever.action(CCRotateBy.action(26f, -360f));
			effectSprite.runAction(ccAction);
			effectSprite.setBlendFunc(blendAdditive);
			effectSprite.setOpacity((int) startAlpha);
			ArrayList<CCSprite> playerRageEffects = (ArrayList) rageEffects.get(index);
			playerRageEffects.add(effectSprite);
		}
	}

	/**
	 * Applies the wave's variant and scaling to a freshly spawned enemy of type 1 to 4, then the
	 * wave-level stat scaling. Must run after the sprite exists, since variants recolour it.
	 */
	private void configureEnemy(Enemy enemy) {
		ArrayList jumpList = pickups;
		int index = enemy.enemyType - 1;
		// pickups has four entries, so enemyType - 1 must be 0 to 3; pattern 0 waves force variant
		// 6.
		int jumpCount = (Integer) jumpList.get(index);
		if (spawnPattern == 0) jumpCount = 6;
		enemy.jumpCount = jumpCount;

		if (enemy.enemyType == 1) {
			switch (jumpCount) {
			case 0:
			case 1:
			case 2:
				enemy.sprite.setColor(GunnarExtensions.WHITE);
				break;
			case 3:
				enemy.sprite.setColor(GunnarExtensions.GOLD);
				enemy.cruiseSpeed *= 0.8f;
				enemy.hitPoints *= 1.2f;
				break;
			case 4:
				enemy.sprite.setColor(GunnarExtensions.MINT);
				enemy.cruiseSpeed *= 1.2f;
				enemy.hitPoints *= 0.9f;
				enemy.attackDamage *= 0.9f;
				break;
			case 5:
				enemy.sprite.setColor(GunnarExtensions.LIGHT_PINK);
				enemy.cruiseSpeed *= 1.5f;
				enemy.scaleFactor *= 0.7f;
				enemy.attackDamage *= 0.7f;
				break;
			case 6:
				enemy.sprite.setColor(GunnarExtensions.ROSE);
				break;
			}
		}

		else if (enemy.enemyType == 2) {
			switch (jumpCount) {
			case 0:
			case 1:
			case 2:
				enemy.sprite.setColor(GunnarExtensions.WHITE);
				break;
			case 3:
				enemy.sprite.setColor(GunnarExtensions.LIGHT_PURPLE);
				enemy.cruiseSpeed *= 0.8f;
				enemy.hitPoints *= 1.2f;
				break;
			case 4:
				enemy.sprite.setColor(GunnarExtensions.CREAM);
				enemy.cruiseSpeed *= 1.2f;
				enemy.attackDamage *= 0.8f;
				enemy.hitPoints *= 0.8f;
				enemy.setScale(enemy.getScale() * 0.8f);
				enemy.receivePushFactor *= 1.5f;

				break;
			case 5:
				enemy.sprite.setColor(GunnarExtensions.SILVER);
				enemy.cruiseSpeed *= 1.5f;
				enemy.hitPoints *= 0.6f;
				enemy.scaleFactor *= 0.7f;
				enemy.attackDamage *= 0.7f;
				break;
			case 6:
				enemy.sprite.setColor(GunnarExtensions.BROWN);
				break;
			}
		}

		else if (enemy.enemyType == 3) {
			switch (jumpCount) {
			case 0:
			case 1:
			case 2:
				enemy.sprite.setColor(GunnarExtensions.WHITE);
				break;
			case 3:
				enemy.sprite.setColor(GunnarExtensions.CREAM);
				break;
			case 4:
				enemy.sprite.setColor(GunnarExtensions.LIGHT_LAVENDER);
				enemy.cruiseSpeed *= 0.5f;
				enemy.hitPoints *= 1.5f;
				break;
			case 5:
				enemy.sprite.setColor(GunnarExtensions.LIGHT_PINK);
				enemy.cruiseSpeed *= 1.5f;
				enemy.hitPoints *= 0.8f;
				break;
			case 6:
				enemy.sprite.setColor(GunnarExtensions.LIGHT_MAGENTA_2);
				break;
			}
		}

		// The colour after the variant is kept as tintColor, which updateEnemies fades from after
		// death.
		enemy.tintColor = enemy.sprite.getColor();

		// Boss-wave enemies are 1.5 times larger, slower, harder to push, worth 10 times the
		// score, and hold 20 times the hit points, brought down to 10 times after wave 10 and
		// about 6.6 times after wave 20.
		if (isBossWave()) {
			enemy.setScale(enemy.getScale() * 1.5f);
			enemy.separationRadius *= 1.25f;
			enemy.attackRange *= 1.8f;
			enemy.cruiseSpeed *= 0.7f;
			enemy.scaleFactor *= 2.5f;
			enemy.attackDamage *= 1.5f;
			enemy.receivePushFactor *= 0.2f;
			enemy.receivePushZFactor = 0f;
			enemy.scoreValue *= 10;
			enemy.hitPoints *= 20;

			if (GameState.sharedInstance().getWave() > 20) {
				// Setting enemyCount here caps how many spawn this wave, because spawnEnemy stops
				// when spawnedCount reaches a multiple of it: 3, 2 or 1 by wave.
				enemyCount = 3;
				enemy.hitPoints *= 0.33f;
			} else if (GameState.sharedInstance().getWave() > 10) {
				enemyCount = 2;
				enemy.hitPoints *= 0.5f;
			} else {
				enemyCount = 1;
			}
		} else {
			// regular wave: scale hit points by the spawn interval
			int oldHp = enemy.hitPoints;
			// Hit points scale with twice the spawn interval: 2 s gives 4 times, 0.5 s none, 0.2 s
			// 0.4 times, truncated to int.
			enemy.hitPoints *= spawnInterval * (1.0f / 0.5f);

			if (spawnPattern == 4) enemy.hitPoints *= 0.5f;
			else if (spawnPattern == 0) {
				enemy.setScale(enemy.getScale() * 1.1f);
				enemy.separationRadius *= 1.05f;
				enemy.hitPoints *= 0.5f;
			}

			// adjust score value to the change in hit points
			float oldScore = enemy.scoreValue;
			// Score follows a third of the hit point change: 100 HP cut to 40 turns a score of 10
			// into (2 + 0.4) / 3 * 10 = 8.
			float newScore = (2.0f + ((float) enemy.hitPoints / (float) oldHp)) / 3.0f * oldScore;
			enemy.scoreValue = (int) newScore;
		}
		// Wave scaling comes last and multiplies the values set above.
		scaleEnemyStats(enemy);
	}

	/**
	 * Chance in percent is 5 + (multiplier - 1) * 100: 1.0 gives 5%, 1.1 gives 15%, and 2.0 gives
	 * 105%, which always succeeds.
	 */
	private boolean rollChance(float multiplier) {
		float random = ccMacros.CCRANDOM_0_1() * 100f;
		float chance = 5f + (multiplier - 1f) * 100f;
		boolean result = random < chance;
		return result;
	}

	/**
	 * Starts a melee swing or block unless the player is already in melee (state 1) or dead (5).
	 * updatePlayers then plays the frames and calls attackWithMelee near the end.
	 */
	private void startMelee(int pDirection, int index) {
		Player player = (Player) players.get(index);
		if (player.getPlayerState() == 1 || player.getPlayerState() == 5) return;

		// The trigger is released so the gun stops while swinging.
		player.gun.triggerDown = false;
		player.setTimeSinceMeleeAttack(0);
		player.meleeWeapon.timeSinceFire = 0f;
		player.setPlayerState(1);
		player.setMeleeDirection(pDirection);
		player.meleeState = 1;
		// directions: 1 right, 3 left, 0 up, anything else blocks
		if (pDirection == 1) player.displayFrame("_slash_r_0");
		else if (pDirection == 3) player.displayFrame("_slash_l_0");
		else if (pDirection == 0) player.displayFrame("_slash_u_0");
		else {
			player.displayFrame("_block_0");
			player.setPlayerState(3);
			player.meleeState = 0;
		}
		player.animFrame = 0;
	}

	private void playEnemyDeath(Enemy enemy) {
		enemy.playDeathSound();
	}

	/**
	 * Setting maxLife 0 lets updateProjectiles drop each hidden projectile on its next pass.
	 */
	private void damageByProjectiles(Enemy e) {
		// hide and expire every projectile that hits this enemy
		for (Projectile p : (ArrayList<Projectile>) projectiles) {
			boolean hit = isArrowHitting(p, e);
			if (hit) {
				p.sprite.setOpacity(0);
				p.maxLife = 0;
			}
		}
	}

	/**
	 * Pushes the tutorial or info dialog for one chapter, using the chapter as the dialog index;
	 * onConfirm follows chapter 12 with 13. Chapters 12 to 14 first put the HUD element they point
	 * at into a full, visible state.
	 */
	private void showTutorial(int chapter) {
		switch (chapter) {
	
		case 10: {
			CGSize s = CCDirector.sharedDirector().winSize();
			ArrayList buttons = new ArrayList();
			buttons.add("OK");
			BakedScreenScene tutScene = TutorialLayer.createTutorialScene(CCFormatter
					.format("Ranged Combat\n\nTap and hold in this area to aim and shoot.\n"
							+ "You can also tap anywhere on the screen to shoot.\n"), this, 10, this);
			((TutorialLayer) tutScene.layer).addHeading("Tutorial");
			((TutorialLayer) tutScene.layer).addButtons(buttons);
			float border = 10 * GameState.sharedInstance().getScale();
			// Highlights the strip from the bottom edge up to gun height, where tapping aims.
			CGRect dimRect = CGRect.make(border, border, s.width - border * 2, player1.getGunPosition().y - border * 2);
			((TutorialLayer) tutScene.layer).dimAroundRect(dimRect, ccColor4B.ccc4(255, 144, 0, 90));
			CCDirector.sharedDirector().pushScene(tutScene);
			updateHud();
		}
			break;
		case 11: {
			ArrayList buttons = new ArrayList();
			buttons.add("OK");
			BakedScreenScene infoScene = InfoLayer.createInfoScene(
					CCFormatter.format("Melee Combat\n\nSwipe quickly into one of four directions to perform\n"
							+ "different attacks and to block.\n\n" + "Up: Pushes enemies away and causes minor damage.\n\n"
							+ "Left/Right: Inflicts massive damage on your enemies.\n\n"
							+ "Down: Blocks enemy attacks and absorbs\n90%% of the damage."), this, 11, this);
			float heroScale = 1.0f + GameState.sharedInstance().getScale();
			((InfoLayer) infoScene.layer).setInfoImage("Tutorial/crossbowman_meleecombat.png", 0.4f * heroScale);
			((InfoLayer) infoScene.layer).addHeading("Tutorial");
			((InfoLayer) infoScene.layer).addButtons(buttons);
			CCDirector.sharedDirector().pushScene(infoScene);
			updateHud();
		}
			break;
		case 12: {
			CCSprite ammoPlate = (CCSprite) healthBars.get(0);
			// The health bar is shown full while the dialog highlights it.
			ammoPlate.setScaleY(0.93f * hudScale);
			ArrayList buttons = new ArrayList();
			buttons.add("More");
			BakedScreenScene tutScene = TutorialLayer.createTutorialScene(CCFormatter.format("Health Bar\n\n"
					+ "When this bar reaches zero, you die.\n"), this, 12, this);
			((InfoLayer) tutScene.layer).addHeading("Tutorial");
			((TutorialLayer) tutScene.layer).addButtons(buttons);
			float border = 25 * GameState.sharedInstance().getScale();
			float x = ammoPlate.getPosition().x - border;
			float y = ammoPlate.getPosition().y - border;
			float width = ammoPlate.getContentSize().width * ammoPlate.getScaleX() + border * 2;
			float height = ammoPlate.getContentSize().getHeight() * ammoPlate.getScaleY() + border * 2;
			CGRect dimRect = CGRect.make(x, y, width, height);
			((TutorialLayer) tutScene.layer).dimAroundRect(dimRect);
			CCDirector.sharedDirector().pushScene(tutScene);
			updateHud();
		}
			break;
		case 13: {
			CCSprite actionBar = (CCSprite) actionBars.get(0);
			// The action bar is shown full width for the highlight.
			actionBar.setScaleX(hudScale * 1.0f);
			ArrayList buttons = new ArrayList();
			buttons.add("OK");
			BakedScreenScene tutScene = TutorialLayer.createTutorialScene(CCFormatter
					.format("Action Bar\n\nThe action bar displays the\n"
							+ "progress of the current attack.\n"
							+ "Below the bar are the Runes of Rage,\n"
							+ "which charge up when taking damage.\n"
							+ "When they are fully charged, your character will\n"
							+ "go into a frenzy and inflict critical damage."), this, 13, this);
			((InfoLayer) tutScene.layer).addHeading("Tutorial");
			((TutorialLayer) tutScene.layer).addButtons(buttons);

			actionBar = (CCSprite) actionBars.get(0);
			float border = 20 * GameState.sharedInstance().getScale();
			float x = actionBar.getPosition().x - border;
			float y = actionBar.getPosition().y - border;
			float width = actionBar.getContentSize().width * actionBar.getScaleX() + border * 2;
			float height = actionBar.getContentSize().height * actionBar.getScaleY() + border * 2;
			CGRect dimRect = CGRect.make(x, y, width, height);
			((TutorialLayer) tutScene.layer).dimAroundRect(dimRect);
			CCDirector.sharedDirector().pushScene(tutScene);
			updateSpriteScales();
		}
			break;
		case 14: {
			CCSprite ammoSprite = (CCSprite) ammoSprites.get(0);
			// The button is forced visible for the highlight; updateAmmoVisibility afterwards sets
			// it back from the unlock state.
			ammoSprite.setVisible(true);
			ArrayList buttons = new ArrayList();
			buttons.add("OK");
			BakedScreenScene tutScene = TutorialLayer.createTutorialScene(
					CCFormatter.format("Change Attack\n\nThis button cycles through all attacks.\n"
							+ "Each character can unlock a total of 3 attacks."), this, 14, this);
			((InfoLayer) tutScene.layer).addHeading("Tutorial");
			((TutorialLayer) tutScene.layer).addButtons(buttons);

			ammoSprite = (CCSprite) ammoSprites.get(0);
			float border = 1.5f * GameState.sharedInstance().getScale();
			float x = ammoSprite.getPosition().x - border;
			float y = ammoSprite.getPosition().y - border;
			float width = ammoSprite.getContentSize().width * ammoSprite.getScaleX() + border * 2;
			float height = ammoSprite.getContentSize().height * ammoSprite.getScaleY() + border * 2;
			CGRect dimRect = CGRect.make(x, y, width, height);
			((TutorialLayer) tutScene.layer).dimAroundRect(dimRect);
			CCDirector.sharedDirector().pushScene(tutScene);
			updateAmmoVisibility();
		}
			break;
		case 15: {
			ArrayList buttons = new ArrayList();
			buttons.add("OK");
			BakedScreenScene infoScene = InfoLayer.createInfoScene(
					CCFormatter.format("Melee Combat\n\nBlocking attacks increases your rage\n"
							+ "just as fast as when not blocking an attack.\n"
							+ "Use this to your advantage and wait with your\n"
							+ "counterattack until you are enraged.\n\n"
							+ "Hint: If you wear items with life-leech attributes,\n"
							+ "you can recover health by attacking in\n"
							+ "melee combat."), this, 15, this);
			CCSprite infoImage = CCSprite.sprite("Tutorial/crossbowman_meleecombat.png");
			infoImage.setTextureRect(CGRect.make(312, 0, 97, 200)); // crop one region of the image sheet
			float heroScale = 1.0f + GameState.sharedInstance().getScale();
			infoImage.setScale(0.4f * heroScale);
			((InfoLayer) infoScene.layer).setInfoNode(infoImage);
			((InfoLayer) infoScene.layer).addHeading("Tutorial");
			((InfoLayer) infoScene.layer).addButtons(buttons);
			CCDirector.sharedDirector().pushScene(infoScene);
			updateHud();
		}
			break;
		case 16: {
			ArrayList buttons = new ArrayList();
			buttons.add("PLAY");
			BakedScreenScene infoScene = InfoLayer.createInfoScene(CCFormatter.format("A gate to hell has opened. Devilish creatures\n"
					+ "are rising from the abyss, looking to clear\n" + "off all life from our world.\n"
					+ "Savaging armies of fiends are wreaking\n" + "havoc on countless villages.\n"
					+ "Will you be able to defend against the\n" + "neverending rush of demons and slay\n"
					+ "their leader, the Demonlord?"), this, 16, this);
			CCSprite infoImage = CCSprite.sprite("Environment/canyon_background_anims-ipad.png");
			infoImage.setTextureRect(CGRect.make(0, 0, 360, 140)); // crop one region of the image sheet
			float heroScale = MathLib.min(1.2f, 0.7f * GameState.sharedInstance().getScale());
			infoImage.setScale(heroScale);
			infoImage.setColor(GunnarExtensions.LIGHT_RED);
			((InfoLayer) infoScene.layer).setInfoNode(infoImage);
			((InfoLayer) infoScene.layer).addHeading("INTRODUCTION");
			((InfoLayer) infoScene.layer).addButtons(buttons);
			CCDirector.sharedDirector().pushScene(infoScene);
			updateHud();
		}
			break;
		}
	}

	/**
	 * Cycles a player's ranged weapon to the next higher ordinal in their inventory, wrapping to
	 * the lowest owned one, then redraws the weapon plate and resumes firing if the finger is
	 * still down. With [0, 1, 2] owned, 1 goes to 2 and 2 wraps to 0.
	 */
	private void selectWeapon(int slot) {
		MyAudioEngine.sharedEngine().playEffect("SoundFX/ButtonPressed.wav", 1, 1);
		CCSprite ammoSprite = (CCSprite) ammoSprites.get(slot);
		Player player = (Player) players.get(slot);

		// The button flashes blue and tints back to white over 0.2 s.
		ammoSprite.setColor(ccColor3B.ccc3(127, 127, 255));
		ammoSprite.runAction(CCTintTo.action(0.2f, ccColor3B.ccc3(255, 255, 255)));

		// The old plate and icon and the aim dots go before the new weapon is shown.
		clearEffectSprites(slot);
		hideAimpoints(player.playerIndex);

		player.gun.timeSinceFire = 0;
		boolean weaponFound = false;

		// search inventory for stronger weapon
		for (int weaponType = WeaponTypes.kTagWeaponCrossbow.ordinal(); weaponType <= 12;) {

			for (Integer i : (ArrayList<Integer>) player.getInventory()) {
				if (weaponType == i.intValue() && i.intValue() > player.gun.weaponType) {
					player.gun = player.giveWeaponOfType(i);
					weaponFound = true;
					break;
				}
			}
			if (weaponFound) break;
			weaponType++;
		}

		// stronger weapon not found in inventory, start from first weapon
		if (!weaponFound) {
			for (int weaponType = WeaponTypes.kTagWeaponCrossbow.ordinal(); weaponType <= 12;) {

				for (Integer i : (ArrayList<Integer>) player.getInventory()) {
					if (weaponType == i.intValue()) {
						player.gun = player.giveWeaponOfType(i);
						weaponFound = true;
						break;
					}
				}
				if (weaponFound) break;
				weaponType++;
			}
		}

		addWeaponHud(slot);

		fireGunIfTouched(player);
	}
	protected ArrayList overlaySprites;
	/**
	 * The weapon button shows only for heroes with more than one unlocked ammo.
	 */
	private void updateAmmoVisibility()
	{
		GameState gs = GameState.sharedInstance();
		for ( int i = 0; i < players.size(); i++ )
		{
			HeroStat hs = gs.heroStatForSlot(i);
			CCSprite ammoSprite = (CCSprite) ammoSprites.get(i);
			ammoSprite.setVisible(hs.unlockedAmmo > 1);
		}
	}
	/**
	 * Sets each XP element's baseline to the current XP, so the next updateXPBars reports only
	 * what is gained from now on.
	 */
	private void updateXpHud() {
        
        for (Player player : (ArrayList<Player>) players) {
            HeroStat hs = GameState.sharedInstance().heroStatForSlot(players.indexOf(player));
            XPHudElement xp = (XPHudElement) xpElements.get(players.indexOf(player));
            xp.lastXp = hs.xp;
            xp.extraXp = 0;
        }

		
	}

	/**
	 * Lays a player's 15 aim dots along the aim vector at steps of a fifteenth of the screen
	 * height, the first on the gun: at 768 pixels they are 51.2 apart. Dead players get none.
	 */
	public void showAimpoints(int index) {
		Player player = (Player)players.get(index);
		if (player.health > 0)
		{
			CGSize winSize = CCDirector.sharedDirector().winSize();
			for (CCSprite node : (ArrayList<CCSprite>) player.getAimpoints()) {
				node.setVisible(true);
				float factor = 15;
				CGPoint pos = ccpAdd(player.getGunPosition(), ccpMult(player.getAimVector(), winSize.height * ((float)player.getAimpoints().indexOf(node))/factor));
				node.setPosition(pos);
				node.setRotation(GunnarExtensions.toSpriteRotation(player.getAimVector()));
			}
		}
	}

    /**
     * Counts a kill for the player and, below level 40, grants XP scaled by the gap between enemy
     * level and hero level plus any blessing bonus. The level-up itself is decided later in
     * checkLevelUp.
     */
    public void grantKillXp(int playerIndex, int xpReward)
    {
            Player player = (Player)players.get(playerIndex);
            player.setKills(player.getKills() + 1) ;

            updateHud();
            GameState gs = GameState.sharedInstance();
            HeroStat hs = gs.heroStatForSlot(playerIndex);
            if (hs.lvl < 40) {					
                int wave = gs.getWave();
                // delta is enemy level minus hero level; the first factor is 1 + 0.1 * delta held
                // in 0.1 to 2, so 5 levels above gives 1.5 and 5 below 0.5.
                int delta =  GunnarExtensions.reverseScale(wave) - hs.lvl;

                // The first factor comes from the clamp; the second is min(1, reverseScale(wave)/40) +
                // 1, which is at most 2. For example, reverseScale returning 20 gives 1.5, so a
                // reward of 10 becomes 15 times the first factor, truncated to int.
                int newXP = (int) (MathUtils.clamp(1+0.1f * delta ,0.1f, 2) * (MathLib.min(1,((float)GunnarExtensions.reverseScale(wave))/40) + 1) * xpReward);
                // Every kill is worth at least 1 XP.
                newXP = MathLib.max(newXP, 1);

                if (gs.isBlessingActive()) {
                    // Fractional blessing bonus carries over between kills in blessingXpRemainder and is
                    // paid only once it reaches 1, rounded, then reset. For example, 3 XP at 0.2
                    // adds 0.6 and pays nothing; the next 3 XP kill brings it to 1.2, which pays 1
                    // and drops the 0.2.
                    blessingXpRemainder = (float) (blessingXpRemainder + newXP * gs.getBlessingBonusAmount());
                    if (blessingXpRemainder >= 1) {
                        blessingXpRemainder = MathLib.round(blessingXpRemainder);
                        newXP = (int) (newXP + blessingXpRemainder);
                        XPHudElement xp = (XPHudElement) xpElements.get(playerIndex);
                        xp.extraXp = (int) (xp.extraXp + blessingXpRemainder);
                        blessingXpRemainder = 0;
                    }				
                }
                hs.xp = hs.xp + newXP;
            }
    }





    /**
     * Moves the aim of tracked fingers: a pointer matching player2's tapTouch in coop belongs to
     * player2, any other to player1, and only the finger that began the player's touch updates tap
     * position and aim.
     */
    public void handleTouchMove(MotionEvent event) {
        {
            int count = event.getPointerCount();
            for (int i = 0; i < count; i++) {
                CGPoint pos = CGPoint.ccp(event.getX(i), event.getY(i));
                CGPoint posGL = CCDirector.sharedDirector().convertToGL(pos);
                Player player = player1;

                if (gameState.isCoop()) {

                    if ((player2.tapTouch == event.getPointerId(i))) {
                        player = player2;
                    }			
                }

                if ((player.isTouched()) && (player.tapTouch == event.getPointerId(i))) {
                    // tapPosition is the point updatePlayers later fires toward.
                    player.setTapPosition(posGL);
                    CGPoint aimPoint = computeAimPoint(CCDirector.sharedDirector().convertToGL(pos), player.playerIndex, 0);

                    player.setAimVector(aimPoint);
                    showAimpoints(player.playerIndex);
                }
            }
        }
    }	




/**
 * Plays the level-up effect for one player: two announce labels at the player's x, a light beam
 * that stretches sixfold in 0.5 s and is removed 1.6 s later, and two counter-rotating radial
 * lights that grow, fade in and out and remove themselves after 1 s.
 */
public void showLevelUp(HeroStat hs, Player player)
{
	CGSize winSize = CCDirector.sharedDirector().winSize();
	String name = "GentiumGunnarShadow30.fnt";
	CGPoint position = ccp(player.getPosition().x, winSize.height/2);
	CCNode label = AnnounceLabel.announceAt ( CCFormatter.format("LEVEL UP!"), name, GunnarExtensions.GREEN, position, 1); 
	addChild(label, 3000);
	CGPoint position2 = ccp(position.x, winSize.height*0.4f);
	CCNode label2 = AnnounceLabel.announceAt ( CCFormatter.format("%d", hs.lvl),name, GunnarExtensions.GREEN, position2, 1); 
	addChild(label2, 3000);
	
	CGPoint headPos = ccp(player.getHeadPosition().x, player.getPosition().y-0.4f*player.sprite.getContentSize().height * player.getScaleY());
	ccBlendFunc blendFunc = new ccBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
	CCAction action;
	CCSprite node = CCSprite.sprite("Effects/levelup_light.png");
	node.setScale(GameState.sharedInstance().getScale() * 1f);
	node.setAnchorPoint(ccp(0.5f, 0));
	node.setPosition(headPos);
	addChild(node, 2900);
	node.setVertexZ(900);
	action = CCSequence.actions(CCPropertyAction.action(0.5f,"setScaleY", node.getScaleY(), node.getScaleY() * 6f), CCDelayTime.action(1.6f), CCCallFuncBT.action(node,"removeFromParentAndCleanup"));
	node.runAction(action);
	
	action = CCMoveBy.action(0.5f, ccp(0, - 0.1f * player.sprite.getContentSize().height * player.getScale())); 
	node.runAction(action);
	node.setBlendFunc(blendFunc);
	node.setOpacity(220); 
	CGPoint aim = ccp(player.getHeadPosition().x, player.getHeadPosition().y-0.3f*player.sprite.getContentSize().height * player.getScaleY());
	String lightImage = "Effects/radial_light.png";
	for (int i = 0; i < 2; i++)
	{
		lightImage = "Effects/radial_light.png";
		if (i == 1)
		lightImage = "Effects/radial_light_fill.png";
		node = CCSprite.sprite(lightImage);
		node.setScale(GameState.sharedInstance().getScale() * 0.2f);
		node.setPosition(aim);
		addChild(node, 2900, 10);
		node.setVertexZ(900);
		node.setBlendFunc(blendFunc);
		node.setOpacity(220);

		int rotation = 360;
		if (i == 1) {
			rotation *= -1;
			node.setFlipX(true);
		}
		action = CCRepeatForever.action( CCRotateBy.action(12, rotation));
		node.runAction(action);
		// The lights grow to an absolute scale of 2.8 over 1 s, then remove themselves.
		node.runAction(CCSequence.actions( CCPropertyAction.action(1f,"setScale", node.getScaleY(), 14 * 0.2f), CCCallFuncBT.action(node,"removeFromParentAndCleanup")));
		
		node.setOpacity(0); 
		action = CCSequence.actions(CCFadeIn.action(0.25f), CCFadeOut.action(0.75f));
		node.runAction(action); 

	}	
	
	MyAudioEngine.sharedEngine().playEffect ("SoundFX/LevelupEffect.wav", 3, 2f);
	
	
}

public void showQuestComplete(Quest quest) 
{
	// Quest name and rewards, shown on a shelf background panel.
	String text = CCFormatter.format("Quest Accomplished\n%s\n\nRewards:\n%d XP\n%d Gold",quest.questName, quest.xpReward,quest.goldReward);
	QuestUpdateLabel node = QuestUpdateLabel.create(text, "GentiumGunnar20.fnt", GunnarExtensions.MAROON, ccp(0, 0), 0.5f);
	node.replaceSprite("Shop/ShelfBackgroundHigh.png");
	addChild(node, 3000);  
}


/**
 * Scales an enemy's damage and hit points to the wave and mode and stores the result as
 * maxHitPoints. Both start at twice sigmoidScale of the wave's enemy level and never drop below 1:
 * 10 damage at scale 1.5 becomes 30.
 */
protected void scaleEnemyStats(Enemy enemy) {
	float scale = GunnarExtensions.sigmoidScale((float) GunnarExtensions.reverseScale(GameState.sharedInstance().getWave()));
			
	enemy.attackDamage = (int) (enemy.attackDamage * scale  * 2);
	enemy.attackDamage = (int) MathLib.max(enemy.attackDamage, 1);
	enemy.hitPoints = (int) (enemy.hitPoints * scale  * 2);
	
	enemy.hitPoints = (int) MathLib.max(enemy.hitPoints, 1);
	// Coop multiplies damage, hit points and score by 1.414, truncated.
	if (gameState.isCoop()) {
		enemy.attackDamage = (int) (enemy.attackDamage * 1.414f);
		enemy.hitPoints = (int) (enemy.hitPoints * 1.414f);										
		enemy.scoreValue = (int) (enemy.scoreValue *1.414f);
	}


	// Waves below 5 halve damage and keep 60% of hit points, wave 4 halving hit points again to
	// 30%; waves 5 and 6 cap damage at 2.
	if ( GameState.sharedInstance().getWave() < 5 ) {
		enemy.attackDamage = (int) MathLib.max(1, enemy.attackDamage * 0.5f);
		enemy.hitPoints = (int) MathLib.max(1, enemy.hitPoints * 0.6f);
		if ( GameState.sharedInstance().getWave() == 4 ) {
			enemy.hitPoints = (int) MathLib.max(1, enemy.hitPoints * 0.5f);
		}
	}
	else if ( GameState.sharedInstance().getWave() < 7)
		enemy.attackDamage = (int) MathLib.min(enemy.attackDamage, 2);
	
	
	// maxHitPoints takes the final value, so every scaling above is included.
	enemy.maxHitPoints = enemy.hitPoints;
}


/**
 * Attaches a lightning ball to a struck enemy. The second argument is stored as the owner's
 * playerIndex, damage 0 keeps it out of collision checks, and physicsState 1 makes
 * updateProjectiles keep it on the enemy and drop it when the enemy is marked gone.
 */
public void fireLightningBall(Enemy enemy, int damage)
{
	Projectile proj = Projectile.create(ProjectileTypes.kTagProjectileTypeLightningBall.ordinal());
	projectiles.add(proj);
	// Scale is the average of its own and the enemy's scale, 1.5 times more on the boss.
	proj.setScale((proj.scale + enemy.getScale())/2.0f);
	if (enemy.enemyType == 5) {
		proj.setScale(proj.getScale() * 1.5f);
	}
	proj.setPosition(enemy.getPosition());
	addChild(proj, 2000, 4);
	proj.playerIndex = damage;
	proj.damage = 0;
	proj.setRotation(CCRANDOM_MINUS1_1() *360);
	int rotationBase = (int) (1500 + 800 * CCRANDOM_0_1());
	proj.rotVelocity = (CCRANDOM_0_1() < 0.5f?-rotationBase : rotationBase); 
	proj.physicsState = 1;
	proj.target = enemy;
}


/**
 * Creates a fire on an enemy hit by a burning arrow. The second argument is the owner's player
 * index; burn damage and duration come from the arrow, and updateProjectiles applies burnDamage to
 * the enemy about once a second while the fire lives for burnSeconds.
 */
public void spawnFireFromProjectile(Enemy attacker, int damage, Projectile template)
{
	Projectile proj = Projectile.create(ProjectileTypes.kTagProjectileTypeFire.ordinal());
	projectiles.add(proj);
	proj.setScale((proj.scale + attacker.getScale())/2.0f);
	if (attacker.enemyType == 5) {
		proj.setScale(proj.getScale() * 1.5f);
	}
	// Type 4 gets a fire 1.8 times larger, the boss 1.5 times.
	if (attacker.enemyType == 4) {
		proj.setScale(proj.getScale() * 1.8f);
	}
	
	proj.setPosition(attacker.getPosition());
	proj.sprite.setOpacity (180);
	
	proj.sprite.setFlipX((CCRANDOM_0_1() < 0.5f));
	
	addChild(proj, 2000, 4);
	proj.playerIndex = damage;
	proj.burnDamage = template.burnDamage;
	proj.burnSeconds = template.burnSeconds;
	proj.burnTimer = 0;
	proj.maxLife = template.burnSeconds;
	proj.damage = 0;
	proj.physicsState = 1;
		proj.target = attacker;
	
}

/**
 * Sends a chain bolt of the player's gun type from one enemy to another, drawn as a beam anchored
 * at the attacker and stretched toward the target. hitCount starts at 1, so its hit does not add
 * to the owner's shotsHit.
 */
public void shootAtEnemy(Enemy attacker, Enemy enemy, int playerId)
{
	Player player = (Player)players.get(playerId);
	Projectile proj = Projectile.create(player.gun.projectileType);
	
	projectiles.add(proj);
	proj.setScale(proj.scale);
	proj.setPosition(attacker.sprite.getPosition());
	addChild(proj, 2000, 4);
	
	
	
		CGPoint vBetween = ccpSub(enemy.sprite.getPosition(), attacker.sprite.getPosition());
		
		float power = player.gun.speed;
		// A projectile carries half the gun's damage, truncated (7 gives 3).
		// Enemies in state 10 take none.
		float damage = player.gun.damage * 0.5f;
				

	proj.playerIndex = playerId;
	// Velocity is the whole offset vector times gun speed, not a unit direction.
	proj.velocity = ccpMult(vBetween, power);
	proj.isNewVelocity = true;
	proj.setRotation(GunnarExtensions.toSpriteRotation(vBetween));
	proj.rotVelocity = 0;
	proj.damage = (int) damage;
	if (enemy.getEnemyState() == 10)
	proj.damage = 0;
	proj.typeTag = player.gun.projectileType;
	proj.setAnchorPoint(ccp(0.5f, 0));
	proj.sprite.setAnchorPoint(ccp(0.5f, 0));
	proj.setScaleX(0.4f * gameState.getScale());
	// Beam y scale is the distance over 300: enemies 150 apart give 0.5.
	proj.setScaleY(ccpLength(ccpSub(enemy.sprite.getPosition(), attacker.sprite.getPosition()))/ 300);	
	// beamEnd lets the lightning test in checkProjectileCollisions sample the segment between the
	// two enemies.
	proj.beamEnd = enemy.sprite.getPosition();
	proj.maxLife *= 1.5f;
	proj.hitCount = 1;
}
 

/**
 * Sets a sprite's vertex depth from its screen height: base + diff * (H - y + skew) / H. With H
 * 768, base 13, diff 100 and skew 0, y 0 gives 113 and y 384 gives 63, so lower entities get
 * higher depth. It writes only when the change exceeds 2.
 */
public void updateDepth( Entity entity , int skew, int base, int diff) {
	CGSize winSizeRaw = CCDirector.sharedDirector().winSize();
	float val = (winSizeRaw.height - entity.getPosition().y + skew)/winSizeRaw.height;
	if (MathLib.abs(entity.sprite.getVertexZ() -(diff*val + base)) > 2)
 	entity.sprite.setVertexZ(diff*val + base);
	
	
}


	/**
	 * Answers dialogs by the index they were pushed with: 0 (pause or resumed game) restarts on
	 * answer 0, 3 (game beaten) and 17 (stats) always restart, and 12 continues the tutorial with
	 * chapter 13. Any other index returns to the battle with no action.
	 */
	@Override
	public void onConfirm(Map map) {
		// Both values arrive as Integer objects in the map and are unboxed here.
		int answer = (Integer) map.get("kConfirmEventAnswer");
		int index = (Integer) map.get("kConfirmEventIndex");
		ccMacros.CCLOGWARNING(logTag, "The answer was:" +answer);
		if (index == 0) {
			if (answer == 0) {
				restartGame();
			}
		}
		else if (index == 3) {
			restartGame();	
		}
		else if (index == 12) {
			showTutorial(13);
		}
		else if (index == 17) {
			restartGame();
		}
	}

 
	
	/**
	 * Fires a player's gun at a target unless they are in melee or dead, starts the shoot
	 * animation, counts the shots and plays the weapon's sound.
	 */
	public void shootPlayer(CGPoint targetPosition, int index) {
		Player player = (Player)players.get(index);

		if (player.getPlayerState() != 1 && player.getPlayerState() != 5) {

			// The trigger drops for this shot and comes back only for non-semi-automatic guns with
			// a finger still down, so semi-automatic guns need a new touch.
			player.gun.triggerDown = false;
			player.setTapPosition(targetPosition);	

			fireWeapon(targetPosition, player.playerIndex);

			player.gun.timeSinceFire = 0;
			player.setPlayerState(2);
			player.displayFrame("_shoot_0");
			player.animFrame = 0;

			showAimpoints(index);

			if (player.isTouched() && !player.gun.semiAutomatic) {
				player.gun.triggerDown = true;
			}


			// Every projectile counts as a shot, so 5 buckshot pellets add 5, while collisions
			// count at most one hit per projectile.
			player.setShotsFired(player.getShotsFired() + player.gun.projectileCount);


			// Codes are the weapon ordinal + 1, so 1 to 12 cover the ranged weapons and melee
			// codes play nothing here.
			switch (getWeaponTypeCodes()[weaponTypes[player.gun.weaponType].ordinal()]) {
            case 1:
        MyAudioEngine.sharedEngine().playEffect ("SoundFX/CrossbowShootNormalBolt.wav", 1);
        break;
            case 2:
        MyAudioEngine.sharedEngine().playEffect ("SoundFX/CrossbowShoot.wav", 1);
        break;
            case 3:
        MyAudioEngine.sharedEngine().playEffect ("SoundFX/CrossbowShootHeavyBolts.wav", 1);
        break;
            case 4:
        MyAudioEngine.sharedEngine().playEffect ("SoundFX/BowShoot4.wav", 1);
        break;
            case 5:
        MyAudioEngine.sharedEngine().playEffect ("SoundFX/BowShootBurning.wav", 1);
        break;
            case 6:
        MyAudioEngine.sharedEngine().playEffect ("SoundFX/BowShoot4.wav", 1);
        break;
            case 7:
        MyAudioEngine.sharedEngine().playEffect ("SoundFX/CannoHeavyShoot1.wav", 1);
        break;
            case 8:
        MyAudioEngine.sharedEngine().playEffect ("SoundFX/CannonShoot1.wav", 1);
        break;
            case 9:
        MyAudioEngine.sharedEngine().playEffect ("SoundFX/CannonShoot2.wav", 1);
        break;
            case 10:
        MyAudioEngine.sharedEngine().playEffect ("SoundFX/SorceressLightning.wav", 1);
        break;
            case 11:
        MyAudioEngine.sharedEngine().playEffect ("SoundFX/FireballShoot.wav", 1);
        break;
            case 12:
        MyAudioEngine.sharedEngine().playEffect ("SoundFX/SorceressShootShort.wav", 1);
        break;

            default:
				break;
			}

			if (player.getRageTimer() > 0)
        MyAudioEngine.sharedEngine().playEffect ("SoundFX/RageEffect.wav", 6);
 	}

	}



/**
 * Recolours a player's aim dots only when the colour changes; updatePlayers calls this every frame
 * while a chargeable gun is held.
 */
public void setPlayerAimColor(ccColor3B color, int index) {	
	Player player = (Player)players.get(index);

	if (!GunnarExtensions.colorsEqual(color, player.getAimpointColor())) {	
		for (CCSprite node :  (ArrayList<CCSprite>) player.getAimpoints())
		{
			node.setColor(color);
		}			
		player.setAimpointColor(color);
	}
}


/**
 * Runs once: it unschedules itself before showing GET READY and, the first time only, the active
 * quests.
 */
public void announceGetReady(float dt) {
	this.unschedule("announceGetReady");
	
	String message = "GET READY"; 
	String font = "GentiumGunnarShadow30.fnt";
	ccColor3B color = GunnarExtensions.GREEN;
	CCNode node = AnnounceLabel.announce ( message, font, color); 
	addChild(node, 3000);


	if (!questsShown)
		showActiveQuests();
}
protected void playIntroSounds()
{
	MyAudioEngine.sharedEngine().stopAllSounds();
	MyAudioEngine.sharedEngine().playEffect ("SoundFX/LevelupEffect.wav", 3);
	MyAudioEngine.sharedEngine().playEffect ("SoundFX/FiendHurt2.wav", 0);
}


	
	
/**
 * Hides a player's aim dots and resets both their colour and the stored aim colour to pale yellow,
 * which setPlayerAimColor compares against.
 */
public void hideAimpoints(int index) {
	for (CCSprite node : (ArrayList<CCSprite>) ((Player)players.get(index)).getAimpoints()) {
		node.setVisible(false);
		node.setColor(GunnarExtensions.PALE_YELLOW);
	}

	((Player)players.get(index)).setAimpointColor(GunnarExtensions.PALE_YELLOW);

}
	
	public void showQuestProgress(Quest quest)
	{
		{

			String name = "GentiumGunnar20.fnt";
			CGPoint position = ccp(0,0);
			ccColor3B color = GunnarExtensions.FOREST;
			float scale = 0.5f;
			// Quest name with count over total.
			String text = CCFormatter.format("%s\nProgress: %d/%d",quest.questName, quest.count, quest.totalCount);
			QuestUpdateLabel node = QuestUpdateLabel.create(text, name, color, position, scale );
			addChild(node, 3000);
			


		}
		
	}

	// Lazily built lookup from projectile type ordinal to its switch case number.
	static int[] getProjectileTypeCodes() {
		// Built on the first call and kept in projectileTypeCodes, so later calls return the same
		// array.
		int[] codes = projectileTypeCodes;
		if (codes == null) {
			codes = new int[ProjectileTypes.values().length];
			try {
				codes[ProjectileTypes.kTagDeathTypeFall.ordinal()] = 16;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagDeathTypeMelee.ordinal()] = 17;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeArrow.ordinal()] = 1;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeBolt.ordinal()] = 7;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeBuckshot.ordinal()] = 6;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeBurningArrow.ordinal()] = 2;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeCannonball.ordinal()] = 4;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeFire.ordinal()] = 14;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeFireball.ordinal()] = 11;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeGrenade.ordinal()] = 5;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeHeavyBolt.ordinal()] = 9;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeLightning.ordinal()] = 10;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeLightningBall.ordinal()] = 13;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()] = 12;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeRock.ordinal()] = 15;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeSpreadArrow.ordinal()] = 3;
			} catch (NoSuchFieldError e) {}
			try {
				codes[ProjectileTypes.kTagProjectileTypeStickyBolt.ordinal()] = 8;
			} catch (NoSuchFieldError e) {}
			projectileTypeCodes = codes;
		}
		return codes;
	}

	private static int[] weaponTypeCodes;

	// Lazily built lookup from weapon type ordinal to its switch case number, the ordinal plus one.
	static int[] getWeaponTypeCodes() {
		if (weaponTypeCodes == null) {
			int[] codes = new int[weaponTypes.length];
			for (int i = 0; i < codes.length; i++)
				codes[i] = i + 1;
			weaponTypeCodes = codes;
		}
		return weaponTypeCodes;
	}
    /**
     * Set when a touch begins inside the enlarged pause area; ccTouchesEnded opens the menu only
     * if the same touch ends inside it.
     */
    protected boolean pauseButtonPressed;
    /**
     * Top of the ground strip in screen units, set by addGroundSprite.
     */
    protected int groundHeight;
    protected boolean runeActive;
    protected ArrayList particles;
    protected Player player1, player2;
    protected String currentMapName;
    protected ArrayList gunSprites;
    protected ArrayList slotSpriteLists;
    /**
     * Two lists of rage glow sprites, one per player index.
     */
    protected ArrayList rageEffects;
    /**
     * Background at index 0 and ground at 1, in the order addBackgroundNode and addGroundSprite
     * add them.
     */
    protected ArrayList backgroundNodes;

    // Takes an enemy killed by a fireball or psycho bolt splash off the layer at once;
    // updateEnemies drops it from the list.
    private void removeEnemy(Enemy enemy) {
        removeChild(enemy, true);
        enemy.sprite.removeFromParentAndCleanup(true);
        enemy.entityState = 1;
    }

    // Throws a killed enemy up, as the arrow and heavy bolt kills do, to fall under gravity.
    private void launchEnemy(Enemy enemy) {
        enemy.setPushVelocityZ(200 * GameState.sharedInstance().getScaleForDevice());
        enemy.accelerationZ = enemy.gravityAcceleration;
        enemy.isNewVelocity = true;
        enemy.velocityDamping = 1;
    }

    /**
     * Gibs a killed enemy and hides it; the boss (type 5) is left untouched. Five gibs use frame
     * 0, frame 1 twice and frame 2 or 3 twice, and type 2 adds a frame 4 gib and low bounce on
     * frames 2 and 3. maxLife 0 lets updateEnemies' expiry check remove it, and isDying keeps
     * checkProjectileCollisions from calling this again.
     */
    public void killEnemy(Enemy enemy) {
        if (enemy.enemyType == 5) {
            return;
        }

        for (int i = 0; i < 5; i++) {
            int gib = 1;
            switch (i) {
                case 0:
                    gib = 0;
                    break;
                case 1:
                    gib = 1;
                    break;
                case 2:
                    gib = 1;
                    break;
                case 3:
                    gib = MathLib.CCRANDOM_0_1() > 0.5f ? 3 : 2;
                    break;
                case 4:
                    gib = MathLib.CCRANDOM_0_1() > 0.5f ? 3 : 2;
                    break;
            }
            Entity spawnedGib = spawnEnemyGibs(enemy, gib);
            if (MathLib.CCRANDOM_0_1() > 0.5f) {
                spawnedGib.sprite.setFlipX(true);
            }

            if (enemy.enemyType == 2 && (gib > 1)) {
                spawnedGib.bounciness = 0.1f;
            }
        }

        if (enemy.enemyType == 2) {

            spawnEnemyGibs(enemy, 4);
        }

        enemy.sprite.setOpacity(0);
        if (enemy.shadowSprite != null) {
            enemy.shadowSprite.setVisible(false);
        }

        enemy.maxLife = 0;
        enemy.isDying = true;
        enemy.playGibSound();
    }

    /**
     * Starts the next wave unless the map changed, in which case the fade and retreat dialog run
     * and this retries 5 s later. It rerolls the wave, schedules spawnEnemy, adds the boss on wave
     * 66 or the ending screen after it, and announces the wave and enemy level.
     */
    public void beginNextWave(final float dt) {
        unschedule("beginNextWave");

        boolean mapChanged = updateMapIfChanged(true);

        if (!mapChanged) {
            randomizeWave();
            this.schedule("spawnEnemy", spawnInterval);
            if (GameState.sharedInstance().getWave() == 66) {
                spawnBoss();
            } else if (GameState.sharedInstance().getWave() > 66) {
                showGameOverScreen();
            }

            CGSize winSize = CCDirector.sharedDirector().winSize();
            int heroLevel = GameState.sharedInstance().heroStatForSlot(0).lvl;
            if (gameState.isCoop()) {
                heroLevel = MathLib.max(heroLevel, gameState.heroStatForSlot(1).lvl);
            }
            ccColor3B levelColor = GunnarExtensions.RED;
            // Enemy level is shown green when the best hero in play is above it, yellow when equal
            // and red below: hero 12 against enemy level 10 gives green.
            if (heroLevel > GunnarExtensions.reverseScale(GameState.sharedInstance().getWave())) {
                levelColor = GunnarExtensions.GREEN;
            } else if (heroLevel == GunnarExtensions.reverseScale(GameState.sharedInstance().getWave())) {
                levelColor = GunnarExtensions.YELLOW;
            }
            addChild(AnnounceLabel.announceAt(CCFormatter.format("WAVE %d", GameState.sharedInstance().getWave()), "GentiumGunnarShadow30.fnt", GunnarExtensions.RED,
                    CGPoint.ccp(winSize.width / 2, winSize.height * 0.7f), 1f), 3000);
            addChild(AnnounceLabel.announceAt(CCFormatter.format("ENEMY LEVEL %d", GunnarExtensions.reverseScale(GameState.sharedInstance().getWave())),
                    "GentiumGunnarShadow30.fnt", levelColor, CGPoint.ccp(winSize.width / 2, winSize.height * 0.6f), 0.8f), 3000);
        } else {
            this.schedule("beginNextWave", 5f);
        }
    }


    private void initLayer() {
        // randomizeWave keeps the four pickup types of the wave in this list.
        pickups = new ArrayList(4);
    }

    /**
     * Builds the whole battle in a fixed order: per-player lists before createHud fills them,
     * players before createAimpoints, entity lists and batches before the first spawnEnemy. It
     * then schedules tick every 0.01 s, gameLogic every second and spawning, and either restores a
     * saved scene or starts the wave intro.
     */
    protected void setupLayer() {
        initLayer();
        gameState = GameState.sharedInstance();
        gameState.setMainGameLayer(this);
        gameState.refreshHeroStats();
        CGSize winSize = CCDirector.sharedDirector().winSize();
        countdown = -1;
        backgroundNodes = new ArrayList<CCNode>(2);
        players = new ArrayList<Player>(2);


        gameState.updateMapForWave();
        currentMapName = GameState.sharedInstance().getMapName();
        updateMapIfChanged(false);
        addBackgroundNode();
        addGroundSprite();


        playerEnemyWall = (int) (80f * gameState.getScaleForDevice());


        healthBars = new ArrayList<CCSprite>(2);
        actionBars = new ArrayList<CCSprite>(2);
        ammoSprites = new ArrayList<CCSprite>(2);
        xpElements = new ArrayList<XPHudElement>(2);

        // Rune lists must exist before createHud, which adds six sprites to each.
        rageRunes = new ArrayList<ArrayList>(2);
        rageRunes.add(new ArrayList(6));
        rageRunes.add(new ArrayList(6));
        createHud();
        aimPoint = CGPoint.ccp(winSize.width / 2, 0);

        rageEffects = new ArrayList(2);
        rageEffects.add(new ArrayList(3));
        rageEffects.add(new ArrayList(3));

        effectSprites = new ArrayList<ArrayList>(2);
        effectSprites.add(new ArrayList(2));
        effectSprites.add(new ArrayList(2));

        hudNodes = new ArrayList<HudNode>(2);
        hudNodes.add(HudNode.create());
        hudNodes.add(HudNode.create());

        addPlayers();

        updateXpHud();


        enemies = new ArrayList<Enemy>(30);
        projectiles = new ArrayList(30);
        effects = new ArrayList(30);

        // Sprite frames must be cached before batches and spawns look them up by name.
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("demons.plist");
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("Effects/lightning_fx.plist");
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("Effects/explosion.plist");


        enemyBatch = AlphaSpriteBatchNode.batchNode("demons.png", 80);
        addChild(enemyBatch, 2000);

        explosionBatch = AlphaSpriteBatchNode.batchNode("Effects/explosion.png", 30);
        addChild(explosionBatch, 1600);

        gibBatch = AlphaSpriteBatchNode.batchNode("demons.png", 500);
        addChild(gibBatch, 1500);

        groundBatch = AlphaSpriteBatchNode.batchNode("shadow.png", 80);
        addChild(groundBatch, 1400);

        aimpointBatch = AlphaSpriteBatchNode.batchNode("aimpoint.png", 30);
        addChild(aimpointBatch, 2500);
        createAimpoints();

        updateRageRunes();

        updateAmmoVisibility();

        particles = new ArrayList(4);
        randomizeWave();
        schedule("spawnEnemy", spawnInterval);
        schedule("tick", 0.01f);
        schedule("gameLogic", 1.0f);
        // One enemy spawns at once; on a fresh start startWaveIntro's resetBattle removes it
        // again.
        spawnEnemy(0.1f);
        if (GameState.sharedInstance().getWave() == 66) {
            spawnBoss();
        }

        isSpawning = true;
        sharePromptShown = false;
        MyMusicPlayer.sharedPlayer().playMusic(R.raw.wardrumsarmageddon);

        // A resumed scene restores player values and asks whether to continue; a new one goes
        // through resetBattle and the wave intro.
        if (gameState.isRestoringIngameScene()) {
            loadSavedState();
            schedule("showGameRestored", 0.03f);
        } else {
            startWaveIntro();
        }

        MyChartboostDelegate.getSharedDelegate().cacheInterstitialAd();

        setIsTouchEnabled(true);
        setIsKeyEnabled(true);
        setIsControllerEnabled(true);
    }

    /**
     * Removes a player's rage glow sprites; gameLogic calls it when the rage timer runs out.
     */
    public void clearRageEffects(int index) {
        ArrayList effects = (ArrayList) rageEffects.get(index);

        for (CCSprite sp : (ArrayList<CCSprite>) effects) {
            sp.removeFromParentAndCleanup(true);
        }
        effects.clear();

    }


    /**
     * Aims player1 with a gamepad stick: beyond a 0.3 dead zone on either axis the player counts
     * as touched with the trigger down and aims along the stick, and back inside it the aim dots
     * hide and the touch is released. Firing itself happens in updatePlayers.
     */
    @Override
    public boolean ccGenericMotion(MotionEvent motionEvent) {
        CGPoint joyStickVector = CGPoint.ccp(motionEvent.getX(), motionEvent.getY());

        Player p = player1;

        joyStickVector.y *= -1;

        // aim only into the upper half
        CGPoint direction = CGPoint.ccpNormalize(CGPoint.ccp(joyStickVector.x, MathLib.max(0f, joyStickVector.y)));
        direction = CGPoint.ccpMult(direction, 1);

        MathUtils.clamp((float) (1.0 * MathLib.toDegrees(CGPoint.ccpToAngle(direction))), 5, 175);

        CGPoint gunPosition = p.getGunPosition();
        // The target point is one unit from the gun along the stick direction.
        CGPoint gunTip = CGPoint.ccpAdd(direction, gunPosition);

        float len1 = MathLib.abs(joyStickVector.x);
        float len2 = MathLib.abs(joyStickVector.y);
        if (len1 > 0.3f || len2 > 0.3f) {
            p.setTouched(true);
            p.gun.triggerDown = true;
            p.setTapPosition(gunTip);
            p.setUsingGamepad(true);
            if (!p.isTouched()) {
                if (!p.gun.triggerDown) {
                    p.gun.timeSinceFire = 0;
                }

                if (!p.gun.reloading && p.gun.timeSinceFire > p.gun.minChargeTime) {
                    shootPlayer(gunTip, p.playerIndex);
                } else {
                    updateSpriteScales();
                }
            }
            p.setAimVector(direction);

            showAimpoints(p.playerIndex);
        } else {
            if (p.isTouched()) {
                hideAimpoints(p.playerIndex);
                p.setTapPosition(gunTip);
                p.setTouched(false);
            }
        }
        return true;
    }

    /**
     * Maps gamepad buttons for player 0: A blocks, B swings right, X left, Y up, R1 cycles
     * weapons, and Start or Select pauses. Volume keys return false so the system handles them;
     * any other key is reported handled.
     */
    @Override
    public boolean ccKeyDown(int keyCode, KeyEvent ke) {
        boolean ret = false;
        ccMacros.CCLOGWARNING(logTag, "GameLayer ccKeyDown: " + ke.toString());

        // directions: 0 up, 1 right, 2 down, 3 left
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return ret;
            case KeyEvent.KEYCODE_BUTTON_A:
                startMelee(2, 0);
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                startMelee(1, 0);
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                startMelee(3, 0);
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                startMelee(0, 0);
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                selectWeapon(0);
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                showPauseMenu();
                break;
            default:
                break;
        }
        ret = true;

        return ret;
    }

    @Override
    public boolean ccKeyUp(int keyCode, KeyEvent ke) {
        // Reports volume key releases unhandled and all others handled.
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                ret = false;
                break;

            default:
                ret = true;
                break;
        }
        return ret;
    }


    /**
     * Events with at least one pointer go to handleTouchDown.
     */
    @Override
    public boolean ccTouchesBegan(MotionEvent event) {
        if (event.getPointerCount() > 0) {
            return handleTouchDown(event);
        }
        return true;
    }

    @Override
    public boolean ccTouchesCancelled(MotionEvent event) {
        return true;
    }

    /**
     * Ends a finger's touch: a release inside the armed pause area opens the menu; otherwise the
     * player whose finger it was stops aiming, and a quick swipe becomes a melee attack in its
     * direction.
     */
    @Override
    public boolean ccTouchesEnded(MotionEvent event) {
        int touchIdx = event.getActionIndex();
        int touchId = event.getPointerId(touchIdx);

        CGPoint tapPosition = CGPoint.ccp(event.getX(touchIdx), event.getY(touchIdx));
        tapPosition = CCDirector.sharedDirector().convertToGL(tapPosition);

        Player p = player1;
        // In coop the finger is player2's when its id matches player2's tapTouch; otherwise
        // player1 is assumed.
        if (gameState.isCoop() && player2.tapTouch == touchId) {
            p = player2;
        }


        CGRect pauseButtonRect = pauseButton.getBoundingBox();
        pauseButtonRect.size.width *= 1.5f;
        pauseButtonRect.size.height *= 1.5f;
        if (pauseButtonPressed) {
            pauseButtonPressed = false;
            if (CGRect.containsPoint(pauseButtonRect, tapPosition)) {
                showPauseMenu();
                return true;
            }
        }

        pauseButtonPressed = false;


        // Only the finger that began the player's touch ends it.
        if (p.isTouched() && p.tapTouch == touchId) {
            if (gameState.isCoop()) {
                if (player2.tapTouch == touchId) {
                    p = player2;
                    player2.tapTouch = -1;
                } else {
                    player1.tapTouch = -1;
                }
            }

            hideAimpoints(p.playerIndex);
            p.setTapPosition(tapPosition);
            p.setTouched(false);

            CGPoint diffPoint = CGPoint.ccpSub(CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(touchIdx), event.getY(touchIdx))), p.getTapBeganPosition());
            // Seconds since touch down. A swipe needs over 300 units per second, over 10 units of
            // travel and under 0.2 s, the distances divided by the tablet scale factor: 60 units
            // in 0.1 s is 600 per second and counts.
            float timeDiff = (SystemClock.uptimeMillis() - p.touchBeganTimestamp) * 0.001f;

            // a short, fast swipe fires in the swipe's direction
            if ((CGPoint.ccpLength(diffPoint) / timeDiff) > (300f / GameState.sharedInstance().getiPadScaleFactor()) &&
                    CGPoint.ccpLength(diffPoint) > (10f / GameState.sharedInstance().getiPadScaleFactor()) && timeDiff < 0.2) {

                // Horizontal swipes give 1 right or 3 left; vertical ones give 2 when moving down
                // and stay 0 when moving up.
                int direction = 0;
                if (MathLib.abs(diffPoint.x) > MathLib.abs(diffPoint.y)) {
                    direction = diffPoint.x > 0 ? 1 : 3;
                } else {
                    if (diffPoint.y < 0) {
                        direction = 2;
                    }
                }
                startMelee(direction, p.playerIndex);
            }

        }
        return true;
    }


    @Override
    public boolean ccTouchesMoved(MotionEvent event) {
        handleTouchMove(event);
        return true;
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    /**
     * Enables restart taps and shows the continue hint with tag 11, which resetBattle looks up to
     * remove it.
     */
    public void createContinueLabel(float dt) {
        unschedule("createContinueLabel");

        canRestart = true;
        CGSize winSize = CCDirector.sharedDirector().winSize();
        CCBitmapFontAtlas l = CCBitmapFontAtlas.bitmapFontAtlas("(Tap to continue)", "GentiumGunnarShadow30.fnt");
        l.setPosition(CGPoint.ccp(winSize.width / 2, winSize.height * 0.05f));
        l.setColor(ccColor3B.ccc3(200, 200, 200));
        l.setScale(0.6f * GameState.sharedInstance().getScaleForDevice());
        hudLayer.addChild(l, 5, 11);
        l.setVertexZ(905);
    }

    /**
     * Removes flying, announce and damage labels from this layer. It walks a copy of the children,
     * so removing them does not disturb the iteration, and only exact class matches are removed.
     */
    public void removeFloatingLabels() {

        ArrayList children = new ArrayList(getChildren());
        Iterator it = children.iterator();

        while (it.hasNext()) {
            CCNode node = (CCNode) it.next();
            if (node.getClass() == FlyingLabel.class || node.getClass() == AnnounceLabel.class || node.getClass() == DamageLabel.class) {
                node.setVisible(false);
                removeChild(node, true);
            }
        }
    }


    /**
     * Removes a player's weapon plate and icon and empties that list.
     */
    public void clearEffectSprites(int index) {
        ArrayList sprites = (ArrayList) effectSprites.get(index);

        for (CCSprite sp : (ArrayList<CCSprite>) sprites) {
            sp.removeFromParentAndCleanup(true);
        }
        sprites.clear();
    }

    /**
     * Runs at full black during a map change: pushes the retreat dialog, index 2, which onConfirm
     * takes no action on, and rebuilds the level behind it.
     */
    public void doFadeUpdateMap(Object sender) {
        ArrayList labels = new ArrayList();
        labels.add("Retreat");
        BakedScreenScene scene = ConfirmLayer.createScene(CCFormatter.format("\"They are too many!\n RETREAT...\n TO THE CASTLE!!!\""), this, 2, this);
        ((ConfirmLayer) scene.layer).addButtons(labels);
        CCDirector.sharedDirector().pushScene(scene);
        resetLevel();
    }

    /**
     * Clears the battlefield and per-run state and rebuilds players, aim dots and HUD, then
     * cancels pending one-shot schedules so nothing from the previous run fires into the new one.
     * Spawning resumes only once beginNextWave runs.
     */
    public void resetBattle() {
        for (Player p : (ArrayList<Player>) players) {
            for (CCSprite sp : (ArrayList<CCSprite>) p.getAimpoints()) {
                sp.removeFromParentAndCleanup(true);
            }
            ((CCSprite) actionBars.get(p.playerIndex)).setColor(GunnarExtensions.WHITE);
            p.removeFromParentAndCleanup(true);
        }

        player1 = null;
        player2 = null;
        players.clear();

        removeAllEnemies();

        aimpointBatch.removeAllChildren(true);

        removeFloatingLabels();

        gameEnded = false;
        canRestart = false;
        runeActive = false;


        // randomizeWave overwrites both values before spawning resumes.
        spawnInterval = 0.1f;
        enemyCount = 10;
        loadingLevel = false;
        spawnedCount = 0;
        countdown = -1;

        if (respawnLabel != null) {
            respawnLabel.setVisible(false);
        }

        HudNode hudNode;
        // The loop's update clause runs after each node is fetched, so every HudNode's timeLeft
        // ends at 0.
        for (Iterator it = hudNodes.iterator(); it.hasNext(); hudNode.timeLeft = 0) {
            hudNode = (HudNode) it.next();
        }

        sharePromptShown = false;

        statsRecorded = false;

        CCNode node = (CCNode) backgroundNodes.get(0);
        node.stopAction(12);
        // backgroundNodes entry 1 is the node gameLogic tints peach on death; stopping its actions
        // and setting white undoes that.
        CCSprite moddedSprite = (CCSprite) backgroundNodes.get(1);
        moddedSprite.stopAllActions();
        moddedSprite.setColor(GunnarExtensions.WHITE);

        // Tag 11 is the continue label from createContinueLabel.
        node = hudLayer.getChildByTag(11);
        if (node != null) {
            hudLayer.removeChild(node, true);
        }
        sceneLayer.setVisible(false);
        updateMapIfChanged(false);
        addPlayers();


        createAimpoints();
        updateXpHud();
        updateAmmoVisibility();
        updateHud();
        for (int x = 0; x < players.size(); x++) {
            hideActionBar(x);
        }

        unschedule("spawnEnemy");
        unschedule("rollDiceForLoot");
        unschedule("beginNextWave");
        unschedule("showGameRestored");
        unschedule("showInitialLoadout");
        unschedule("updateXPBars");
        unschedule("finishedXPBarAnimation");
        unschedule("createContinueLabel");
        unschedule("announceGetReady");
    }


    /**
     * Takes at most one level per call when XP passes sigmoidDamping(level) * 1000, carrying the
     * excess: with a threshold of 900, 950 XP leaves 50 at the next level. Its scheduled
     * updateXPBars leads back here through finishedXPBarAnimation, so several levels are taken one
     * cycle at a time. At level 40 XP is cleared instead.
     */
    public void checkLevelUp(int playerIndex) {
        Player player = (Player) players.get(playerIndex);
        HeroStat heroStat = GameState.sharedInstance().heroStatForSlot(playerIndex);
        if (heroStat.lvl < 40) {
            if (heroStat.xp > GunnarExtensions.sigmoidDamping(heroStat.lvl) * 1000) {
                heroStat.xp = (int) (heroStat.xp + (0 - GunnarExtensions.sigmoidDamping(heroStat.lvl) * 1000));
                heroStat.lvl++;
                GameState.sharedInstance().getStats().levelGains++;
                if (heroStat.lvl == 10) {
                    // An analytics event marks reaching level 10.
                    FlurryWrapper.logEvent("Game_LevelUp_10");
                }

                for (int i = 0; i < players.size(); i++) {
                    final Player p = (Player) players.get(i);
                    final HeroStat stat = GameState.sharedInstance().heroStatForSlot(i);
                    // Every player's unlocks are checked, not only the levelling one.
                    boolean ammoUnlocked = stat.updateUnlockedAmmo();
                    p.updateInventory();
                    if (ammoUnlocked) {
                        // A new unlock cycles the weapon once, and a second time if that did not
                        // land on the newest unlocked weapon.
                        selectWeapon(i);
                        int unlockedAmmo = stat.unlockedAmmo;
                        unlockedAmmo--;
                        int weaponType = GameState.weaponTypeFor(p.getHeroType(), unlockedAmmo);
                        if (weaponType != p.gun.weaponType) {
                            selectWeapon(i);
                        }
                    }
                }

                updateAmmoVisibility();

                showLevelUp(heroStat, player);

                // Two heroes of the same type in coop both show the effect and both XP bars
                // restart.
                if (players.size() > 1 && player1.getHeroType() == player2.getHeroType()) {
                    showLevelUp(heroStat, playerIndex == 0 ? (Player) players.get(1) : (Player) players.get(0));
                }

                XPHudElement xpBar = (XPHudElement) xpElements.get(playerIndex);
                xpBar.lastXp = 0;
                xpBar.extraXp = 0;

                if (players.size() > 1 && player1.getHeroType() == player2.getHeroType()) {
                    XPHudElement xpBar2 = (XPHudElement) xpElements.get(1);
                    xpBar2.lastXp = 0;
                    xpBar2.extraXp = 0;
                }
                schedule("updateXPBars", 2.1f);
            }
        } else {
            heroStat.xp = 0;
        }
    }

    /**
     * Clears the field, then shows GET READY after 0.2 s and starts the first wave after 3 s.
     */
    public void startWaveIntro() {
        resetBattle();
        updateHud();
        schedule("announceGetReady", 0.2f);
        schedule("beginNextWave", 3f);
    }

    /**
     * Flashes light red and tints back to crimsonColor over 0.5 s.
     */
    public void flashHealthBar(int i) {
        CCSprite plate = (CCSprite) healthBars.get(i);
        plate.setColor(ccColor3B.ccc3(255, 100, 100));
        CCAction tint = CCTintTo.action(0.5f, ccColor3B.ccc3(crimsonColor.r, crimsonColor.g, crimsonColor.b));
        plate.runAction(tint);
    }

    /**
     * Runs 2 s after updateXPBars: hides the bars and checks level-ups, once per distinct hero in
     * coop.
     */
    public void finishedXPBarAnimation(float dt) {
        unschedule("finishedXPBarAnimation");
        sceneLayer.setVisible(false);

        for (int i = 0; i < players.size(); i++) {
            if (players.size() == 1) {
                checkLevelUp(i);
                continue;
            }
            // both players of the same hero type share one level-up
            if (i != 0 && player1.getHeroType() == player2.getHeroType()) {
                continue;
            }
            checkLevelUp(i);
        }
    }


    /**
     * Adds the map background anchored at the top centre with tag 3 and records it in
     * backgroundNodes. Screens narrower than 0.625 width to height stretch it vertically: 480 by
     * 800 gives 0.6, and y scale 800 / 480 * 0.5 = 0.83.
     */
    protected void addBackgroundNode() {
        final CGSize winSize = CCDirector.sharedDirector().winSize();
        CCNode background = createBackground();

        background.setScale(GameState.sharedInstance().getScale() * 0.5f);
        float aspectRatio = winSize.width / winSize.height;
        if (aspectRatio < 0.625) {
            background.setScaleY(winSize.height / 480.0f * 0.5f);
        }
        background.setAnchorPoint(CGPoint.ccp(0.5f, 1f));
        background.setPosition(CGPoint.ccp(winSize.width / 2, winSize.height));
        addChild(background, 0, 3);
        backgroundNodes.add(background);
    }

    public void hideActionBar(int i) {
        final Player p = (Player) players.get(i);

        // The bar stays while the trigger is held, since it shows charge.
        if (p.gun.triggerDown) {
            return;
        }

        CCSprite bar = (CCSprite) actionBars.get(i);
        bar.setScaleX(0f);
    }


    /**
     * Runs every second: ends the wave when spawning is done and no enemy counts as alive, runs
     * the death sequence once, counts down the coop respawn, ticks rage timers and blessing state,
     * and adds a second of play time.
     */
    public void gameLogic(float dt) {
        if (loadingLevel) {
            if (countAliveEnemies() == 0) {
                startNextWave();
            }
        }


        if (gameEnded) {
            // onEnter sets the scene flag to 1 and this sets it to 0, so the death sequence runs
            // once per death.
            if (gameState.getCurrentGameScene() != 0) {
                if (!sharePromptShown) {
                    GunnarShareUtils.showSharePrompt();
                    sharePromptShown = true;
                }

                addChild(AnnounceLabel.timedLabel("YOU ARE DEAD", "GentiumGunnarShadow30.fnt", GunnarExtensions.RED, CGPoint.ccp(0, 0), 1, 15), 3000);

                gameState.setCurrentGameScene(0);
                ccColor3B peach = GunnarExtensions.PEACH;
                CCAction action = CCTintTo.action(3.0f, ccColor3B.ccc3(peach.r, peach.g, peach.b));
                // Tag 12 on the peach tint lets resetBattle find and stop it.
                action.setTag(12);
                ((CCNode) backgroundNodes.get(1)).runAction(action);


                schedule("createContinueLabel", 1.5f);
            }
        } else if (GameState.sharedInstance().isCoop() && countdown > 0) {
            countdown = countdown - 1;
            updateRespawnLabel();
        }

        for (Player p : (ArrayList<Player>) players) {
            if (p.getRageTimer() > 0) {
                p.setRageTimer(p.getRageTimer() - 1);

                // When rage runs out the glow sprites go and the runes return to idle.
                if (p.getRageTimer() == 0) {
                    // End ragepowers
                    clearRageEffects(p.playerIndex);
                    updateRageRunes();
                }
            }
        }

        if (runeActive) {
            runeActive = false;

            if (!GameState.sharedInstance().isBlessingActive()) {
                addChild(AnnounceLabel.announce("RUNE ENDED", "GentiumGunnarShadow30.fnt", GunnarExtensions.GREEN), 3000);
            }
        } else {
            if (GameState.sharedInstance().isBlessingActive()) {
                runeActive = true;
            }
        }



        GameState.sharedInstance().getStats().timeMapPlayed++;
    }


    /**
     * Returns the live list, so changes through it affect the battle.
     */
    public ArrayList<Enemy> getEnemies() {
        return enemies;
    }

    public float getGroundHeight() {
        return groundHeight;
    }

    // Once no player is left alive, enemies may walk on past the player wall.
    public boolean isWallDisabled() {
        return gameEnded;
    }
	protected ArrayList healthBars;
    
	public Player getPlayer() {
		return player1;
	}

	public Player getPlayer2() {
		return player2;
	}

	public int getPlayerEnemyWall() {
		return playerEnemyWall;
	}

	public ArrayList getPlayers() {
		return players;
	}

    /**
     * Maps the wave's selector to an enemy type: 0 gives 1, 1 gives 1 or 2, 2 gives 2, 3 gives 2
     * or 3, 4 gives 3, 5 gives 1 or 3 evenly, and 6 gives 1 below 0.25, 2 up to 0.75 and 3 above.
     * On boss waves a roll above 0.66, or wave 4, forces type 4.
     */
    protected int rollEnemyType(int index) {
        int enemyType = 1;
        switch(index) {
            case 1:
                enemyType = MathLib.round(MathLib.CCRANDOM_0_1() * 1f) + 1;
                break;
            case 2:
                enemyType = 2;
                break;
            case 3:
                enemyType = MathLib.round(MathLib.CCRANDOM_0_1() * 1f) + 2;
                break;
            case 4:
                enemyType = 3;
                break;
            case 5:
                if(!(MathLib.CCRANDOM_0_1() < 0.5f))
                    enemyType = 3;
                break;
            case 6:
                enemyType = MathLib.round(MathLib.CCRANDOM_0_1() * 2f) + 1;
                break;
        }

        //boss waves may raise the type to 4
        if(isBossWave() && (MathLib.CCRANDOM_0_1() > 0.66f || GameState.sharedInstance().getWave() == 4)) {
        	enemyType = 4;
        }

        // Any index outside 1 to 6 keeps the type at 1.
        return enemyType;
    }

	/**
	 * Builds the map background: animated maps get a batch whose sky sprite loops three frames at
	 * 0.5 s each, others a single sprite.
	 */
	protected CCNode createBackground() {
		CCNode background;
		
    	if(GameState.sharedInstance().isMapAnimated()) {
    		//cache animation frames for the background
    		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(CCFormatter.format("Environment/%s_background_anims-ipad.plist", GameState.sharedInstance().getAnimatedMapName()));
    		AlphaSpriteBatchNode backgroundBatch = AlphaSpriteBatchNode.batchNode("Environment/" + GameState.sharedInstance().getMapName() + "_background_anims-ipad.png");
    		background = backgroundBatch;

    		CCSprite skySprite = CCSprite.sprite(GameState.sharedInstance().getMapName() + "_background_0" + "-ipad" + ".png", true);
    		skySprite.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
            backgroundBatch.addChild(skySprite, 0, 100);

            backgroundBatch.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
            backgroundBatch.setPosition( CGPoint.ccp(0, 0) );

            //frame animation
            ArrayList frames = new ArrayList();
            for (int i = 0; i < 3; i++) {
            	frames.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(CCFormatter.format("%s_background_%d" + "-ipad" + ".png", GameState.sharedInstance().getAnimatedMapName(), i)));
            }
            skySprite.runAction(CCRepeatForever.action(CCAnimate.action(CCAnimation.animation("burn", 0.5f, frames), true)));
            
            return background;
    	}
	    
    	background = CCSprite.sprite("Environment/" + CCFormatter.format("%s_background" + "-ipad" + ".png", GameState.sharedInstance().getMapName()));
		
		return background;
	}

	
	/**
	 * Gives each player a new list of 15 aim dots in aimpointBatch at depth 800, at opacity 160
	 * and tinted pale yellow.
	 */
	public void createAimpoints() {
		for(Iterator it = players.iterator(); it.hasNext();) {
			Player player = (Player)it.next();

			final int AimpointCount = 15;
			//create aimpoint sprites
			player.setAimpoints(new ArrayList(AimpointCount));
			
			for(int i = 0; i < AimpointCount; i++) {
				CCSprite aimpoint = AlphaSprite.create("aimpoint.png");
				player.getAimpoints().add(aimpoint);
				aimpointBatch.addChild(aimpoint);
                aimpoint.setVertexZ(800);
				
				aimpoint.setOpacity(160);
				aimpoint.setScale(0.5f * GameState.sharedInstance().getScaleForDevice());
				aimpoint.setColor(GunnarExtensions.PALE_YELLOW);
			}
		}
	}

	// Keeps the weapon plate and icon for two seconds; updateRealtimeHud then clears them.
	private void showHudNode(int index) {
		((HudNode) hudNodes.get(index)).timeLeft = 2.0f;
	}
	
	/**
	 * Shows a player's weapon plate above their weapon button with the current weapon's icon
	 * centred on it until showHudNode's 2 s run out. For player 2 the plate shifts left so its
	 * right edge lines up with the button's right edge.
	 */
	public void addWeaponHud(int index) {
		CGPoint offset = CGPoint.ccpMult(CGPoint.ccp(5f, 5f), GameState.sharedInstance().getOffsetScale());
		
		// hudNodes, ammoSprites, players and effectSprites must all hold an entry at index; createHud
		// fills ammoSprites.
		showHudNode(index);
		((HudNode)hudNodes.get(index)).alpha = 1.0f;
		
		CCSprite ammoSprite = (CCSprite)ammoSprites.get(index);
		Player player = (Player)players.get(index);
		
		//add ammo plate and weapon icon
		CCSprite ammoPlate = CCSprite.sprite("Shop/ammo_plate.png");
		ammoPlate.setScale(0.60f * GameState.sharedInstance().getIconScale());
		ammoPlate.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		CGPoint plateOffset = CGPoint.ccp(0, 0);
		if(index == 0)
			plateOffset = CGPoint.ccp(0, 0);
		else
			plateOffset = CGPoint.ccp(-1 * ammoPlate.contentSize().width * ammoPlate.scaleX() + ammoSprite.contentSize().width * ammoSprite.scaleX(), 0);
		ammoPlate.setPosition(CGPoint.ccp(ammoSprite.getPosition().x + plateOffset.x, ammoSprite.getPosition().y + offset.y + ammoSprite.contentSize().height * ammoSprite.scaleY() + plateOffset.y));
		hudLayer.addChild(ammoPlate, 100);
        ammoPlate.setVertexZ(900);

		((ArrayList)effectSprites.get(index)).add(ammoPlate);
		
		// The icon is rotated a quarter turn and centred on the plate; both sprites go into
		// effectSprites for later removal.
		CCSprite weaponIcon = CCSprite.sprite(NSString.stringWithFormat("%s.png", GameState.getWeaponIconName(player.gun.weaponType)));
		weaponIcon.setScale(1.0f * GameState.sharedInstance().getIconScale());
		weaponIcon.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		weaponIcon.setRotation(90);
		weaponIcon.setPosition(CGPoint.ccp(ammoPlate.getPosition().x + ammoPlate.contentSize().width * ammoPlate.scaleX() * 0.5f, ammoPlate.getPosition().y + ammoPlate.contentSize().height * ammoPlate.scaleY() * 0.5f));
		hudLayer.addChild(weaponIcon, 101);
        weaponIcon.setVertexZ(901);

		((ArrayList)effectSprites.get(index)).add(weaponIcon);
	}
	
	/**
	 * Sets each health bar's height to health / max health of the full 0.93 * hudScale, so 150 of
	 * 300 gives half, then updates the combined kill count and the rage runes.
	 */
	public void updateHud() {
		//health bar
		for(int i = 0; i < players.size(); i++) {
			CCSprite playerBar = (CCSprite)healthBars.get(i);
			Player player = (Player)players.get(i);
			playerBar.setScaleY((float)player.health / (float)player.getMaxHealth() * (0.93f * hudScale));
		}
		
		//kills
		int points = 0;
		if(player2 != null)
			points += player2.getKills();
		points += player1.getKills();
		
		scoreLabel.setString(CCFormatter.format("%d", points));
		
		//rage
		updateRageRunes();
	}
	
	/**
	 * Builds the HUD layer and per-player bars, buttons, XP elements and rage runes, appending one
	 * entry per player to the per-player lists in index order. Those lists and rageRunes must
	 * already exist; the first four are cleared, the runes only appended to.
	 */
	public void createHud() {
		healthBars.clear();
		actionBars.clear();
		ammoSprites.clear();
		xpElements.clear();
		
		CGSize s = CCDirector.sharedDirector().winSize();

        // Coop shrinks the bars to 80%.
        float scaleFactor = GameState.sharedInstance().isCoop() ? 0.80f : 1.0f;
		hudScale = 0.5f  * GameState.sharedInstance().getScaleForDevice() * scaleFactor;
		
		hudLayer = CCLayer.node();
		hudLayer.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		addChild(hudLayer, 3000);
		
        //pause button
        pauseButton = CCSprite.sprite("HUD/button_pause.png");
        pauseButton.setPosition( CGPoint.ccp(0,0) );
        pauseButton.setAnchorPoint(CGPoint.ccp(0f ,0f));
        pauseButton.setScale(0.5f  * GameState.sharedInstance().getScaleForDevice());
        hudLayer.addChild(pauseButton, 100);
        pauseButton.setVertexZ(900);
        
        sceneLayer = CCLayer.node();
        sceneLayer.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		sceneLayer.setPosition(CGPoint.ccp(0, 0));
        hudLayer.addChild(sceneLayer, 100);
        sceneLayer.setVisible(false);
        
        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("HUD/rage_runes.plist");
        
        AlphaSpriteBatchNode rageSprites = AlphaSpriteBatchNode.batchNode("HUD/rage_runes.png", 12);
        hudLayer.addChild(rageSprites, 2500);
        
		//per-player HUD elements
        int playerCount = GameState.sharedInstance().isCoop() ? 2 : 1;
        for(int i = 0; i < playerCount; i++) {
	        //lifebar
			CCSprite playerBar = AlphaSprite.create("HUD/lifebar_background.png");
			
			playerBar.setScale(hudScale);
			
			// Player 1's bars sit at the left edge, player 2's at the right.
			if(i == 0)
				playerBar.setPosition(CGPoint.ccp(playerBar.getContentSize().width * playerBar.getScaleX() / 2f, 60 * GameState.sharedInstance().getScaleForDevice()));
			else
				playerBar.setPosition(CGPoint.ccp(s.width - playerBar.getContentSize().width * playerBar.getScaleX() / 2f, 60 * GameState.sharedInstance().getScaleForDevice()));
			playerBar.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
			hudLayer.addChild(playerBar, 0);
            playerBar.setVertexZ(900);

			CCSprite healthBar = AlphaSprite.create("HUD/lifebar_fill.png");
			
			healthBar.setScaleX(hudScale);
			healthBar.setScaleY(1.0f * hudScale);
			healthBar.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
			healthBar.setPosition(CGPoint.ccp(playerBar.getPosition().x, playerBar.getPosition().y + 40 * hudScale));
			healthBar.setColor(crimsonColor);
			hudLayer.addChild(healthBar, 1);
            healthBar.setVertexZ(901);

			CCSprite healthFrame = CCSprite.sprite("HUD/lifebar_frame.png");
			healthFrame.setPosition(playerBar.getPosition());
			healthFrame.setAnchorPoint(healthBar.getAnchorPoint());
			healthFrame.setScale(hudScale);
			hudLayer.addChild(healthFrame, 2);
            healthFrame.setVertexZ(902);

			//action bar
			CCSprite actionFill = AlphaSprite.create("HUD/actionbar_fill.png");
			actionFill.setScaleX(1.0f * hudScale);
			actionFill.setScaleY(hudScale);
			actionFill.setAnchorPoint(CGPoint.ccp(0, 0.5f));

			if(i == 0)
				actionFill.setPosition(CGPoint.ccp(playerBar.getPosition().x + pauseButton.getContentSize().width * pauseButton.getScaleX(), GameState.sharedInstance().getScaleForDevice() * 0.7f * 60 / 2));
			else
				actionFill.setPosition(CGPoint.ccp(playerBar.getPosition().x - actionFill.getContentSize().width * actionFill.getScaleX(), GameState.sharedInstance().getScaleForDevice() * 0.7f * 60 / 2));

			hudLayer.addChild(actionFill, 1);
            actionFill.setVertexZ(901);

			AlphaSprite actionFrame = AlphaSprite.create("HUD/actionbar_frame.png");
			actionFrame.setScaleX(1.0f * hudScale);
			actionFrame.setScaleY(hudScale);
			actionFrame.setAnchorPoint(CGPoint.ccp(0, 0.5f));
			actionFrame.setPosition(CGPoint.ccpAdd(actionFill.getPosition(), CGPoint.ccp(-20.5f * GameState.sharedInstance().getScaleForDevice() * scaleFactor, 2.5f  * GameState.sharedInstance().getScaleForDevice() * scaleFactor)));
			hudLayer.addChild(actionFrame, 2, 7);
            actionFrame.setVertexZ(903);

        	//ammo sprite (change weapon button)
			CCSprite ammoSprite = CCSprite.sprite("HUD/button_switchweapon.png");
			ammoSprite.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
            ammoSprite.setScale(0.5f  * GameState.sharedInstance().getScaleForDevice());

        	if(i == 0) {
				float y = 5 + healthFrame.getContentSize().height * healthFrame.getScaleY();
				ammoSprite.setPosition(CGPoint.ccp(5, healthFrame.getPosition().y + y));
	    	}
	    	else {
	    		float x = s.width - 5 - ammoSprite.getContentSize().width * ammoSprite.getScaleX();
	    		float y = 5 + healthFrame.getContentSize().height * healthFrame.getScaleY();
	    		ammoSprite.setPosition(CGPoint.ccp(x, healthFrame.getPosition().y + y));
			}
			
			hudLayer.addChild(ammoSprite, 100);
	        ammoSprite.setVertexZ(900);

			//xp bar
			CCSprite xpFill = AlphaSprite.create("HUD/xpbar_fill.png");
	    	xpFill.setScale(hudScale);
	    	xpFill.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
	    	
			if(i == 0) {
				if(playerCount == 1)
					xpFill.setPosition(CGPoint.ccp(s.width * 0.5f, 180 * GameState.sharedInstance().getScaleForDevice()));
				else
					xpFill.setPosition(CGPoint.ccp(s.width * 0.25f, 180 * GameState.sharedInstance().getScaleForDevice()));
	    	}
            else xpFill.setPosition(CGPoint.ccp(s.width * 0.75f, 180 * GameState.sharedInstance().getScaleForDevice()));
			// The bar is shifted left by half its width so it is centred on the chosen x.
			xpFill.setPosition(CGPoint.ccp(xpFill.getPosition().x - xpFill.getContentSize().width * xpFill.getScaleX() * 0.5f, xpFill.getPosition().y));
			sceneLayer.addChild(xpFill, 2);
			xpFill.setVertexZ(901);

	        // Fill width is halved after placement; updateXPBars later sets it from XP.
	        xpFill.setScaleX(xpFill.getScaleX() * 0.5f);

			CCSprite xpFillPreview = AlphaSprite.create("HUD/xpbar_fillpreview.png");
			xpFillPreview.setScale(xpFill.getScaleY());
			xpFillPreview.setAnchorPoint(xpFill.getAnchorPoint());
	    	xpFillPreview.setPosition(xpFill.getPosition());
			sceneLayer.addChild(xpFillPreview, 1);
			xpFillPreview.setVertexZ(900);
	        xpFillPreview.setOpacity(164);

			CCSprite xpBack = AlphaSprite.create("HUD/xpbar_background.png");
			xpBack.setScale(xpFill.getScaleY());
			xpBack.setAnchorPoint(xpFill.getAnchorPoint());
	    	xpBack.setPosition(CGPoint.ccp(xpFill.getPosition().x - 4 * xpBack.getScale(), xpFill.getPosition().y));
			sceneLayer.addChild(xpBack, 0);
			xpBack.setVertexZ(899);
			
			CCBitmapFontAtlas gainLabel = CCBitmapFontAtlas.bitmapFontAtlas("+30", "GentiumGunnar19.fnt");
			gainLabel.setPosition(CGPoint.ccp(xpFill.getPosition().x, xpFill.getPosition().y - 3.0f * GameState.sharedInstance().getScaleForDevice()));
			gainLabel.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
			gainLabel.setScale(MathLib.min(1.0f, 0.7f  * GameState.sharedInstance().getScaleForDevice()));
			sceneLayer.addChild(gainLabel, 3);
			gainLabel.setVertexZ(900);
			
			XPHudElement xpElement = XPHudElement.create();
			xpElement.items.add(xpFill);
			xpElement.items.add(xpFillPreview);
			xpElement.items.add(xpBack);
			xpElement.items.add(gainLabel);

			//rage runes
			for(int j = 0; j < 6; j++) {
        		CCSprite rage = AlphaSprite.spriteWithFrameName("rage_rune.png", true);
        		rage.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
        		rage.setScale(0.4f * GameState.sharedInstance().getScaleForDevice());
				// Runes start two rune widths right of the action frame, 1.2 widths apart, just
				// below it.
				rage.setPosition(CGPoint.ccp(actionFrame.getPosition().x + (j + 2) * 1.2f * rage.getContentSize().width * rage.getScaleX(), actionFrame.getPosition().y - actionFrame.getContentSize().height * actionFrame.getScaleY() * 0.17f - rage.getContentSize().height * rage.getScaleY()));
				rageSprites.addChild(rage, 1);
	            rage.setVertexZ(900);
				
				((ArrayList)rageRunes.get(i)).add(rage);
        	}
			
			healthBars.add(healthBar);
			
			actionBars.add(actionFill);
			ammoSprites.add(ammoSprite);
			xpElements.add(xpElement);
        }

        //fade layer
		fadeLayer = CCColorLayer.node(new ccColor4B(0, 0, 0, 0));
		addChild(fadeLayer, 5000, 0);
		fadeLayer.setVisible(false);
        fadeLayer.setVertexZ(990);
        
        //score label
        scoreLabel = CCBitmapFontAtlas.bitmapFontAtlas("0", "GentiumGunnarShadow30.fnt");
        scoreLabel.setPosition(CGPoint.ccp(s.width, 3.0f  * GameState.sharedInstance().getScaleForDevice()));
        scoreLabel.setAnchorPoint(CGPoint.ccp(1, 0));
        scoreLabel.setScale(0.6f  * GameState.sharedInstance().getScaleForDevice());
        scoreLabel.setColor(GunnarExtensions.YELLOW);
        scoreLabel.setOpacity(164);
        hudLayer.addChild(scoreLabel, 100);
        scoreLabel.setVertexZ(900);

        if(GameState.sharedInstance().isCoop())
        	scoreLabel.setPosition(CGPoint.ccp(s.width / 2, scoreLabel.getPosition().y));
	}
	
	/**
	 * Counts enemies not in state 10; gameLogic starts the next wave when this reaches 0 after
	 * spawning.
	 */
	public int countAliveEnemies() {
		int count = 0;
		for(Iterator it = enemies.iterator(); it.hasNext(); ) {
			Enemy enemy = (Enemy)it.next();
			if(enemy.getEnemyState() != 10)
				count++;
		}
		return count;
	}

	/**
	 * Lights rune n when rage is at least n sixths of 100: rage 50 lights the first three. During
	 * rage all six are lit in the active colour.
	 */
	public void updateRageRunes() {
		for(int i = 0; i < players.size(); i++) {
			Player player = (Player)players.get(i);
			ArrayList runes = (ArrayList)rageRunes.get(i);
			for(Iterator it = runes.iterator(); it.hasNext(); ) {
				CCSprite rune = (CCSprite)it.next();
				int runeNumber = runes.indexOf(rune) + 1;
				//each of the 6 runes lights up for another sixth of full rage
				if(player.getRageTimer() <= 0 && !(player.getRage() >= runeNumber / 6.0f * 100.0f))
					rune.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("rage_rune_inactive.png"));
				else
					rune.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("rage_rune.png"));
				
				if(player.getRageTimer() > 0)
					rune.setColor(GunnarExtensions.RAGE_ACTIVE_COLOR);
				else
					rune.setColor(GunnarExtensions.RAGE_IDLE_COLOR);
			}
		}
	}

	/**
	 * Advances the wave and books it in quests and stats, schedules loot after 1 s, XP bars after
	 * 1.5 s and the next wave after 3 s, stores the game, and shows at most one pending tutorial.
	 */
	public void startNextWave() {
		loadingLevel = false;
		
		spawnedCount = 0;
		GameState.sharedInstance().setWave(GameState.sharedInstance().getWave() + 1);

        if(GameState.sharedInstance().getWave() == 5) {
        	ccMacros.CCLOG(logTag, "Tapjoy - actionComplete: reached wave 5");

        	// Reaching wave 5 requests a reward placement for the build's platform.
        	if(GameState.sharedInstance().getTargetPlatform() == 1) {
	            TapjoyWrapper.requestPlacement("TAPJOY_ACTION_ID_PLATFORM_1");
        	}
        	else if(GameState.sharedInstance().getTargetPlatform() == 2) {
				TapjoyWrapper.requestPlacement("TAPJOY_ACTION_ID_PLATFORM_2");
        	}
        }
		
		//progress quests
		for(Iterator it = players.iterator(); it.hasNext();) {
			Player player = (Player)it.next();
			GameState.sharedInstance().progressQuests(1, -1, -1, player.getHeroType());
		}
		
		//stats
		GameState.sharedInstance().getStats().mapWaves++;
		
		// Finishing wave 66 counts as a Demonlord kill.
		if(GameState.sharedInstance().getWave() - 1 == 66) {
			GameState.sharedInstance().getStats().demonlordKills++;
		}
		
		schedule("rollDiceForLoot", 1.0f);
		schedule("updateXPBars", 1.5f);
		schedule("beginNextWave", 3);
		
		GameState.sharedInstance().storeGameState();
		
		//show the first tutorial not yet shown
		if((GameState.sharedInstance().getTutorialsShown() & 0x80) == 0) {
			// Chapters 11, 12 and 15 appear once each, in that order, one per wave end.
			GameState.sharedInstance().addTutorialShown(128);
			showTutorial(11);
		}
		else if((GameState.sharedInstance().getTutorialsShown() & 0x100) == 0) {
			GameState.sharedInstance().addTutorialShown(256);
			showTutorial(12);
		}
		else if((GameState.sharedInstance().getTutorialsShown() & 0x2000) == 0) {
			GameState.sharedInstance().addTutorialShown(8192);
			showTutorial(15);
		}
	}
	
	/**
	 * Sets each action bar's width from charge progress. Plain guns fill from 0 for charges over
	 * 0.4 s, from half for shorter ones. Overcharge guns fill half up to minChargeTime in yellow,
	 * then the rest up to maxChargeTime in white: min 0.5, max 1.5 held 1 s gives 0.75. Dead
	 * players show empty.
	 */
	public void updateSpriteScales() {
		float scale;
		for(int i = 0; i < this.players.size(); i++) {
			final CCSprite sprite = (CCSprite) this.actionBars.get(i);
			final Player player = (Player)this.players.get(i);
			if(!player.gun.hasOvercharge) {
				if(player.gun.triggerDown) {
					if(player.gun.minChargeTime > 0.4f) {
						scale = MathLib.min(player.gun.timeSinceFire/player.gun.minChargeTime, 1f);
						sprite.setColor(GunnarExtensions.WHITE);
					}
					else {
						// Short charges start the bar half full: timeSinceFire 0.1 with
						// minChargeTime 0.2 gives 0.5 + 0.5 * 0.5 = 0.75.
						scale = 0.5f + 0.5f * MathLib.min(player.gun.timeSinceFire/player.gun.minChargeTime, 1f);
					}
				}
				else {
					scale = 0;
				}
			}
			else {
				if(player.gun.triggerDown) {
					scale = .5f * MathLib.min(player.gun.timeSinceFire/player.gun.minChargeTime, 1f);
					if(player.gun.timeSinceFire >= player.gun.minChargeTime) {
						scale += .5f * MathLib.min((player.gun.timeSinceFire-player.gun.minChargeTime)/(player.gun.maxChargeTime-player.gun.minChargeTime), 1f);
						// Some weapon types play the draw sound once, when the bar turns from yellow to white
						switch(getWeaponTypeCodes()[weaponTypes[player.gun.weaponType].ordinal()]) {
							case 4:
							case 5:
							case 6:
								if(GunnarExtensions.colorsEqual(sprite.getColor(), GunnarExtensions.YELLOW)) {
									MyAudioEngine.sharedEngine().playEffect(
											"SoundFX/BowDraw.wav",
											1);
								}
						}
						sprite.setColor(GunnarExtensions.WHITE);
					}
					else {
						sprite.setColor(GunnarExtensions.YELLOW);
					}
				}
				else {
					scale = 0;
				}
			}
			if(player.health <= 0) {
				scale = 0;
			}
			sprite.setScaleX(this.hudScale * scale);
		}
	}
	
	/**
	 * Runs on each entry, including return from a pushed dialog: sets the in-game flag gameLogic
	 * checks, shows the intro or the ranged tutorial if not yet seen, clears every player's touch
	 * and trigger, and reloads the aiming and damage-number settings.
	 */
	@Override
	public void onEnter() {
	    super.onEnter();
	    this.gameState.setCurrentGameScene(1);
	    this.gameState.hideAd();
	    //Will be execute only onetime
	    if((GameState.sharedInstance().getTutorialsShown() & 0x1000) == 0) {
	    	GameState.sharedInstance().addTutorialShown(0x1000);
	    	this.showTutorial(0x0010);
	    }
	    else if((GameState.sharedInstance().getTutorialsShown() & 0x0040) == 0) {
	    	GameState.sharedInstance().addTutorialShown(0x0040);
	    	this.showTutorial(0x000A);
	    }
	    // Trigger, touch and pointer ids are reset and aim dots hidden, so no touch from before
	    // entering stays active.
	    Iterator it = players.iterator();
		while(true) {
			if(!it.hasNext()) {
				break;
			}
			Player player = (Player) it.next();
			player.gun.triggerDown = false;
			player.setTouched(false);
			player.tapTouch = -1;
			this.hideAimpoints(player.playerIndex);
		}
		this.inverseAiming = (Boolean)(this.gameState.settings.get("kSettingInverseAiming"));
		this.displayDamageNumbers = (Boolean)(GameState.sharedInstance().settings.get("kSettingDisplayDamageNumbers"));
	}
	
	@Override
	public void onExit() {
		super.onExit();
	}
	
	/**
	 * Loads the type 4 sheet and adds a fresh batch with tag 9 each time a type 4 spawns.
	 */
	protected AlphaSpriteBatchNode loadBulldemonBoss() {
		CCSpriteFrameCache frameCache = CCSpriteFrameCache.sharedSpriteFrameCache();
		frameCache.addSpriteFrames("bulldemon_midboss.plist");
		AlphaSpriteBatchNode batchNode = AlphaSpriteBatchNode.batchNode("bulldemon_midboss.png");
		this.addChild(batchNode, 2000, 9);
		return batchNode;
	}
	
	/**
	 * Waves 4, 9, 14 and every fifth after; waves 1 to 3 give negative remainders, which are not
	 * 0.
	 */
	protected boolean isBossWave() {
		return (GameState.sharedInstance().getWave() > 0) && (((GameState.sharedInstance().getWave() - 4) % 5) == 0);
	}
	
	/**
	 * Tests each damaging, moving projectile against each hittable enemy, applies damage and the
	 * per-type hit effect, and queues removals and fire spawns for after the loops.
	 */
	public void checkProjectileCollisions() {
		ArrayList enemiesToRemove = new ArrayList();
		ArrayList projectilesToRemove = new ArrayList();
		ArrayList projectilesForHit = new ArrayList();
		ArrayList enemiesForHit = new ArrayList();
		
		for(int i = 0; i < this.projectiles.size(); i++) {
			Projectile projectile = (Projectile) this.projectiles.get(i);
			if((projectile.physicsState != 1) &&
					(projectile.entityState != 2) &&
					(projectile.damage > 0)) {
				boolean clearDamage = false;
				for(int j = 0; j < this.enemies.size(); j++) {
					Enemy enemy = (Enemy) this.enemies.get(j); 
					// Skipped: enemies in state 10, in state 1 during their first 0.5 s, or behind
					// the ground.
					if(enemy.getEnemyState() != 10 &&
							!((enemy.getEnemyState() == 1) && (enemy.lifetime < .5D)) &&
							!(enemy.behindGround) &&
							(projectile.physicsState != 1) &&
							(projectile.entityState != 2) &&
							(projectile.damage > 0)) {
						CGRect rect = enemy.sprite.getBoundingBox();
						// The hitbox is inset by spriteOffsetY of its width and hitboxScale of its
						// height on each side: width 100 with 0.2 leaves 60.
						rect.origin = CGPoint.ccpAdd(rect.origin, CGPoint.ccp(rect.size.width*enemy.spriteOffsetY, rect.size.height*enemy.hitboxScale));
						rect.size.width *= (1 - 2*enemy.spriteOffsetY);
						rect.size.height *= (1 - 2*enemy.hitboxScale);
						// Large enemies are only hit in the middle half of their height
						if((enemy.getScaleX()/this.gameState.getScaleForDevice()) > 0.8f) {
							rect.origin = CGPoint.ccpAdd(rect.origin, CGPoint.ccp(0, rect.size.height * 0.25f));
							rect.size.height *= 0.5f;
						}
						boolean isThreat;
						if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {
							isThreat = this.isNearTrajectory(projectile.getPosition(), projectile.beamEnd, enemy.sprite.getPosition(), rect.size.width);
						}
						else {
							CGRect rect2 = projectile.sprite.getBoundingBox();
							// The projectile box is moved to the projectile's position plus half
							// its own origin and scaled by the projectile's scale.
							rect2.origin = CGPoint.ccpAdd(projectile.getPosition(), CGPoint.ccpMult(rect2.origin, 0.5f));
							rect2.size.width *= projectile.getScaleX();
							rect2.size.height *= projectile.getScaleY();
							isThreat = CGRect.intersects(rect, rect2);
						}
						if(isThreat) {
							this.applyProjectileDamage(enemy, projectile);
							// shotsHit grows once per projectile, on its first hit.
							if(projectile.hitCount == 0) {
								Player ownerPlayer = (Player) this.players.get(projectile.playerIndex);
								ownerPlayer.setShotsHit(ownerPlayer.getShotsHit()+1);
							}
							projectile.hitCount++;
							if((projectile.typeTag == ProjectileTypes.kTagProjectileTypeArrow.ordinal()) || (projectile.typeTag == ProjectileTypes.kTagProjectileTypeSpreadArrow.ordinal())) {
								if(projectile.damage > 0) {
									enemy.setPushVelocity(projectile.velocity);
									enemy.isNewVelocity = true;
								}
								// A surviving enemy stops the arrow. If it has already hit, it
								// lingers 3 s more; otherwise it sticks, keeping its offset from
								// the enemy in stickOffset.
								if(enemy.hitPoints > 0) {
									projectile.friction = 0.05f;
									projectile.damage = 0;
									if(projectile.hit) {
										projectile.maxLife = projectile.lifetime + 3;
										projectile.entityState = 2;
									}
									else {
										projectile.physicsState = 1;
										projectile.target = enemy;
										projectile.stickOffset = CGPoint.ccpSub (
												projectile.getPosition(),
												enemy.sprite.getPosition());
									}
								}
								else if(enemy.hitPoints <= 0) {
									if((projectile.typeTag == ProjectileTypes.kTagProjectileTypeArrow.ordinal()) && (projectile.hitCount < 2)) {
										// An arrow that kills on its first hit flies on with 30%
										// of its damage, truncated, and 85% of its speed: a damage
										// of 3 becomes (int)0.9 = 0, and 5 becomes 1.
										projectile.damage = (int)(projectile.damage * 0.3f);
										projectile.velocity = CGPoint.ccpMult(projectile.velocity, 0.85f);
										projectile.isNewVelocity = true;
									}
									else {
										projectile.physicsState = 1;
										projectile.target = enemy;
										projectile.stickOffset = CGPoint.ccpSub (
												projectile.getPosition(),
												enemy.sprite.getPosition());
										enemy.setPushVelocity(CGPoint.ccpMult(projectile.velocity, 1));
										enemy.setPushVelocityZ(200*GameState.sharedInstance().getScaleForDevice());
										enemy.accelerationZ = enemy.gravityAcceleration;
										enemy.isNewVelocity = true;
										enemy.velocityDamping = 1;
									}
								}
								if(projectile.physicsState == 1) {
									String projTexName;
									if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeArrow.ordinal()) {
										projTexName = "Projectiles/arrow_stuck.png";
										if(MathLib.CCRANDOM_0_1() > 0.5f) {
											projectile.sprite.setFlipX(MathLib.CCRANDOM_0_1() < 0.5f);
											projTexName = "Projectiles/arrow_stuck_broken.png";
										}
									}
									else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeSpreadArrow.ordinal()) {
										projTexName = "Projectiles/arrow_metal_stuck.png";
									}
									else {
										projTexName = "";
									}
									CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage(CCFormatter.format(projTexName));
									projectile.sprite.setTexture(texture);
								}
								MyAudioEngine.sharedEngine().playEffect(
										"SoundFX/Hit1.wav",
										2);
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeBurningArrow.ordinal()) {
								// Burning arrows vanish on impact; their fire is created after the
								// loops.
								enemy.setPushVelocity(projectile.velocity);
								enemy.isNewVelocity = true;
								projectilesForHit.add(projectile);
								enemiesForHit.add(enemy);
								this.removeChild(projectile, true);
								projectile.entityState = 1;
								projectilesToRemove.add(projectile);
								MyAudioEngine.sharedEngine().playEffect(
										"SoundFX/ArrowBurningHitShort.wav",
										2);
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeCannonball.ordinal()) {
								// Push is half of velocity plus the direction to the enemy at the
								// same speed.
								CGPoint dir = CGPoint.ccpNormalize(CGPoint.ccpSub(enemy.getPosition(), projectile.getPosition()));
								enemy.setPushVelocity(CGPoint.ccpMult (
										CGPoint.ccpAdd(projectile.velocity, CGPoint.ccpMult(dir, CGPoint.ccpLength(projectile.velocity))), 0.5f));
								enemy.setPushVelocityZ(200*GameState.sharedInstance().getScaleForDevice());
								if(enemy.behavior != 3) {
									enemy.accelerationZ = enemy.gravityAcceleration;
								}
								enemy.isNewVelocity = true;
								if(enemy.hitPoints > 0) {
									projectile.damage = 0;
									projectile.rotDamping = 0.2f;
									projectile.velocityDamping = 0.2f;
									// Head-on at (100, 0) the velocity first becomes (-50, 0), and
									// the reflection below halves it again to (-25, 0).
									projectile.velocity = CGPoint.ccpMult(projectile.velocity, -0.5f);
									// Reflect the cannonball off the enemy
									projectile.velocity = CGPoint.ccpMult(CGPoint.ccpSub(CGPoint.ccpMult(CGPoint.ccpMult(dir, CGPoint.ccpDot(projectile.velocity, dir)), 2), projectile.velocity), 0.5f);
									projectile.isNewVelocity = true;
									// A surviving enemy is stunned into state 5 for 0.5 s.
									enemy.setEnemyState(5);
									enemy.recoveryTimer = .5f;
									MyAudioEngine.sharedEngine().playEffect(
											"SoundFX/CannonballHit.wav",
											2);
								}
								else {
									this.launchEnemy(enemy);
								}
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeGrenade.ordinal()) {
								this.spawnExplosion(projectile.getPosition(), CGPoint.ccp(0,0), (int)projectile.positionZ, "Effects/explosion", "explosion_black");
								if(enemy.hitPoints <= 0) {
									this.launchEnemy(enemy);
								}
								else {
									enemy.setPushVelocity(CGPoint.ccpMult(projectile.velocity, 1));
									enemy.isNewVelocity = true;
								}
								// Grenade splash pushes with a fixed strength of 200.
								this.damageEnemiesNear (
										projectile.splashDamage,
										projectile.getPosition(),
										projectile.splashRadius,
										200f,
										projectile.critChance,
										projectile.playerIndex,
										projectile.typeTag);
								this.removeChild(projectile, true);
								projectile.entityState = 1;
								projectilesToRemove.add(projectile);
								MyAudioEngine.sharedEngine().playEffect(
										"SoundFX/Explosion1.wav",
										2);
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeBuckshot.ordinal()) {
								// Buckshot pellets are gone after one hit.
								this.removeChild(projectile, true);
								projectile.entityState = 1;
								projectilesToRemove.add(projectile);
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeBolt.ordinal()) {
								// Bolts stick where they hit and deal no further damage.
								projectile.damage = 0;
								projectile.physicsState = 1;
								projectile.target = enemy;
								projectile.stickOffset = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition()); 
								CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage("Projectiles/bolt_stuck.png");
								projectile.sprite.setTexture(texture);
								MyAudioEngine.sharedEngine().playEffect(
										"SoundFX/Hit2.wav",
										2);
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeHeavyBolt.ordinal()) {
								// Heavy bolts launch a killed enemy and shove a survivor by a
								// fifth of their speed, then stick.
								if(enemy.hitPoints <= 0) {
									enemy.setPushVelocity(CGPoint.ccpMult(projectile.velocity, 0.5f));
									enemy.setPushVelocityZ(200*GameState.sharedInstance().getScaleForDevice());
									enemy.accelerationZ = enemy.gravityAcceleration;
									enemy.isNewVelocity = true;
									enemy.velocityDamping = 1;
								}
								else {
									enemy.setPushVelocity(CGPoint.ccpMult(projectile.velocity, 0.2f));
									enemy.isNewVelocity = true;
								}
								projectile.damage = 0;
								projectile.physicsState = 1;
								projectile.target = enemy;
								projectile.stickOffset = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition()); 
								MyAudioEngine.sharedEngine().playEffect(
										"SoundFX/Hit4.wav",
										2);
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeStickyBolt.ordinal()) {
								// Sticky bolts stick for 1 s; updateProjectiles then sets off
								// their splash explosion.
								projectile.damage = 0;
								projectile.maxLife = projectile.lifetime + 1;
								projectile.physicsState = 1;
								projectile.target = enemy;
								projectile.stickOffset = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition()); 
								MyAudioEngine.sharedEngine().playEffect(
										"SoundFX/Hit2.wav",
										2);
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {
								if((projectile.damage > 0) && projectile.exploded) {
									this.fireLightningBall(enemy, projectile.playerIndex);
									// Chain the lightning to at most two nearby enemies
									int shots = 0;
									// Chains go from the struck enemy to others within 150
									// device-scaled units, skipping states 10 and 1.
									for(Enemy other : (ArrayList<Enemy>)this.enemies) {
										if(other != enemy) {
											if(other.getEnemyState() != 10) {
												if(other.getEnemyState() != 1) {
													if(CGPoint.ccpLength(CGPoint.ccpSub(enemy.getPosition(), other.getPosition())) < 150*this.gameState.getScaleForDevice()) {
														this.shootAtEnemy(enemy, other, projectile.playerIndex);
														shots++;
													}
												}
											}
										}
										if(shots >= 2) {
											break;
										}
									}
								}
								// Damage is cleared only after the enemy loop, so lightning can
								// still hit every enemy it passes this frame.
								clearDamage = true;
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeFireball.ordinal()) {
								// Fireball splash pushes with 100 and removes killed enemies
								// instead of gibbing them.
								this.spawnFrameExplosion(projectile.getPosition(), CGPoint.ccp(0,0), (int)projectile.positionZ,
										"explosion", "circularhit", 3, 1, 0.06666666666666667f, true).sprite
										.setColor(ccColor3B.ccc3(255, 212, 170));
								enemy.setPushVelocity(projectile.velocity);
								enemy.isNewVelocity = true;
								this.damageEnemiesNear (projectile.splashDamage,
										projectile.getPosition(),
										projectile.splashRadius,
										100f,
										projectile.critChance,
										projectile.playerIndex,
										projectile.typeTag,
										false);
								this.removeChild(projectile, true);
								projectile.entityState = 1;
								projectilesToRemove.add(projectile);
								MyAudioEngine.sharedEngine().playEffect(
										"SoundFX/FireballHit.wav",
										2);
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
								this.spawnFrameExplosion(projectile.getPosition(), CGPoint.ccp(0,0), (int)projectile.positionZ,
										"explosion", "circularhit", 3, 0.7f, 0.06666666666666667f, true).sprite
										.setColor(GunnarExtensions.LIGHT_MAGENTA);
								this.damageEnemiesNear (
										projectile.splashDamage,
										projectile.getPosition(),
										projectile.splashRadius,
										100f,
										projectile.critChance,
										projectile.playerIndex,
										projectile.typeTag,
										false);
								// Psycho bolts carry splash damage that grew while flying, set in
								// updateProjectiles.
								projectile.damage = 0;
								this.removeChild(projectile, true);
								projectile.entityState = 1;
								projectilesToRemove.add(projectile);
								MyAudioEngine.sharedEngine().playEffect(
										"SoundFX/SorceressPsychoboltHit.wav",
										2);
							}
							// Projectiles stuck on larger enemies stay 2 s more.
							if((projectile.physicsState == 1) && (enemy.getScale() > (0.6 * GameState.sharedInstance().getScaleForDevice()))) {
								projectile.maxLife = projectile.lifetime + 2;
							}
							// A dead enemy loses projectiles that isArrowHitting still pairs with
							// it.
							if((enemy.hitPoints <= 0) && this.isArrowHitting(projectile, enemy)) {
								projectilesToRemove.add(projectile);
								this.removeChild(projectile, true);
							}
							// isDying keeps killEnemy from running twice for the same enemy.
							if((enemy.hitPoints <= 0) && !enemy.isDying) {
								this.killEnemy(enemy);
							}
						}
					}
				}
				if(clearDamage) {
					projectile.damage = 0;
				}
			}
		}
		// Pairs each burning arrow with the enemy at the same position in enemiesForHit. Doing
		// this after the loops keeps the new fires out of the list the loops walked.
		Iterator it = projectilesForHit.iterator();
		int k = 0;
		while(it.hasNext()) {
			Projectile projectile = (Projectile) it.next();
			Enemy enemy = (Enemy) enemiesForHit.get(k++);
			this.spawnFireFromProjectile(enemy, projectile.playerIndex, projectile);
		}
		projectilesForHit.clear();
		enemiesForHit.clear();
		this.projectiles.removeAll(projectilesToRemove);
		this.enemies.removeAll(enemiesToRemove);
	}
	
	/**
	 * Unregisters this layer from GameState before the loadout scene replaces it.
	 */
	public void replaceSceneWithLoadout(float delay) {
		GameState.sharedInstance().setMainGameLayer(null);
		CCDirector.sharedDirector().replaceScene(LoadoutLayer.createScene());
	}
  protected CCSprite overlaySprite;

  /**
   * One second after a wave ends, offers a reward with 35% chance: half of those try for an item,
   * and failing that a blessing rune or gold. Wave 67 forces the item path.
   */
  public void rollDiceForLoot(float paramFloat)
  {
    unschedule("rollDiceForLoot");
    float roll = MathLib.CCRANDOM_0_1() * 100.0F;
    // On wave 67 every roll is forced to succeed.
    boolean accepted = GameState.sharedInstance().getWave() - 1 == 66;
    float lootRoll = roll;
    if (accepted) {
      lootRoll = 100.0F;
    }
    if (lootRoll > 65.0F)
    {
      // Touches are released so nothing keeps firing behind the dialog.
      this.player1.setTouched(false);
      if (this.player2 != null) {
        this.player2.setTouched(false);
      }
      lootRoll = MathLib.CCRANDOM_0_1() * 100.0F;
      if (GameState.sharedInstance().getWave() - 1 == 66) {
        lootRoll = 100.0F;
      }
      int itemFound;
      // Half of the successful rolls try for an item. On wave 67 lootRoll is forced to 100, so the item
      // path is always taken.
      if (lootRoll > 50.0F)
      {
        itemFound = 0;
        // Up to 20 random picks. An item qualifies only if it is non-null, its level is at most
        // reverseScale(wave) + 10, and its type is not 1. The first pick that also passes the
        // rarity check is shown.
        for (int j = 0; j < 20; j++)
        {
          // libGDX MathUtils.random(int) includes both ends, so size() - 1 keeps itemIndex a valid index.
          int itemIndex = MathUtils.random(GameState.sharedInstance().getItemData().items.size() - 1);
          EquippableItem localEquippableItem = GameState.sharedInstance().getItemData().getItem(itemIndex);
          if ((localEquippableItem != null) && (localEquippableItem.level - 10 <= GunnarExtensions.reverseScale(GameState.sharedInstance().getWave())) && (localEquippableItem.type != 1))
          {
            float rarityRoll = MathLib.CCRANDOM_0_1() * 100.0F;
            if (GameState.sharedInstance().getWave() - 1 == 66) {
              // After the final wave only items of rarity 2 or more qualify.
              accepted = localEquippableItem.rarity >= 2.0F;
            } else {
              // Elsewhere an item shows when the rarity roll beats ItemData.rarityThreshold for
              // its rarity.
              accepted = rarityRoll > ItemData.rarityThreshold((int)localEquippableItem.rarity);
            }
            if (accepted)
            {
              CCDirector.sharedDirector().pushScene(TreasureLayer.createScene(localEquippableItem, 0, this, 1, this));
              itemFound = 1;
              break;
            }
          }
        }
        if (itemFound == 0) {
          ccMacros.CCLOGWARNING(logTag, "Did NOT find an item after roll succeeded.");
        }
      }
      else
      {
        itemFound = 0;
      }
      if (itemFound == 0)
      {
        float rewardRoll = MathLib.CCRANDOM_0_1() * 100.0F;
        if ((rewardRoll > 90.0F) && (!GameState.sharedInstance().isBlessingActive()))
        {
          // The rune starts a blessing of 6 with a 0.2 XP bonus, paid through grantKillXp.
          GameState.sharedInstance().blessingStarted = new Date();
          GameState.sharedInstance().setBlessingDuration(6);
          GameState.sharedInstance().setBlessingBonusAmount(0.2F);
          BakedScreenScene localBakedScreenScene = InfoLayer.createInfoScene(CCFormatter.format("You found: Magic Rune of Wisdom\n+20%% XP bonus for %d minutes", new Object[] { Integer.valueOf(6) }), this, 1, this);
          ((InfoLayer)localBakedScreenScene.layer).addHeading("Rune Found");
          ((InfoLayer)localBakedScreenScene.layer).showInfoImage("CharacterSubview/rune_wisdom.png");
          ArrayList localArrayList = new ArrayList();
          localArrayList.add("OK");
          ((ConfirmLayer)localBakedScreenScene.layer).addButtons(localArrayList);
          CCDirector.sharedDirector().pushScene(localBakedScreenScene);
        }
        else
        {
          // With no item, rewardRoll picks the reward. Above 90 with no blessing running gives
          // the rune. Otherwise above 70 gives 72 to 111 and the rest gives 5 to 36. A roll above
          // 90 while a blessing is active also lands here in the high range.
          int amount = rewardRoll > 70.0F ? (int)(72.0F + MathLib.CCRANDOM_0_1() * 40.0F) : (int)(5.0F + MathLib.CCRANDOM_0_1() * 32.0F);
          // Gold scales by 1 + min(1, enemy level / 10): 30 at enemy level 5 gives 45, and from
          // level 10 it doubles.
          CCDirector.sharedDirector().pushScene(TreasureLayer.createScene(null, (int)(amount * (MathLib.min(1.0F, GunnarExtensions.reverseScale(GameState.sharedInstance().getWave()) / 10.0F) + 1.0F)), this, 1, this));
        }
      }
    }
  }
  
  public void showActiveQuests()
  {
    this.questsShown = true;
    // Joins the active quest names, one per line.
    Iterator localIterator = GameState.sharedInstance().getActiveQuests().iterator();
    String questList = "";
    while (localIterator.hasNext()) {
      questList = CCFormatter.format("%s%s\n", new Object[] { questList, ((Quest)localIterator.next()).questName });
    }
    QuestUpdateLabel localQuestUpdateLabel = QuestUpdateLabel.create(CCFormatter.format("Active Quests:\n\n%s", new Object[] { questList }), "GentiumGunnar20.fnt", GunnarExtensions.DARK_GRAY, CGPoint.ccp(0.0F, 0.0F), 0.5F);
    localQuestUpdateLabel.replaceSprite("Shop/ShelfBackgroundHigh.png");
    addChild(localQuestUpdateLabel, 3000);
  }
  
  /**
   * Replaces the list reference the updates walk.
   */
  public void setEnemies(ArrayList paramArrayList)
  {
    this.enemies = paramArrayList;
  }
  
  public void setPlayer(Player paramPlayer)
  {
    this.player1 = paramPlayer;
  }
  
  public void setPlayer2(Player paramPlayer)
  {
    this.player2 = paramPlayer;
  }
  
  public void setPlayers(ArrayList paramArrayList)
  {
    this.players = paramArrayList;
  }
  
  /**
   * Pushes the resumed-game dialog with index 0, where answer 0 leaves through restartGame.
   */
  public void showGameRestored(float paramFloat)
  {
    unschedule("showGameRestored");
    ArrayList localArrayList = new ArrayList();
    localArrayList.add("Exit");
    localArrayList.add("Continue");
    BakedScreenScene localBakedScreenScene = ConfirmLayer.createScene(CCFormatter.format("Game Resumed", new Object[0]), this, 0, this);
    ((ConfirmLayer)localBakedScreenScene.layer).addButtons(localArrayList);
    CCDirector.sharedDirector().pushScene(localBakedScreenScene);
  }
  
  /**
   * Pushes the loadout scene over the battle, once.
   */
  public void showInitialLoadout(float paramFloat)
  {
    unschedule("showInitialLoadout");
    CCDirector.sharedDirector().pushScene(LoadoutLayer.createScene());
  }
  
  /**
   * Spawns one enemy at a random x, places its sprite in the right batch, applies variants and
   * stats and adds a hidden shadow. When spawnedCount reaches a multiple of enemyCount, spawning
   * stops and loadingLevel is set: with enemyCount 16 the 16th spawn ends the wave's spawning.
   */
  public void spawnEnemy(float paramFloat)
  {
    CGSize localCGSize = CCDirector.sharedDirector().winSize();
    int enemyType = rollEnemyType(this.eliteCount);
    // Type 4 is drawn in its own batch node.
    AlphaSpriteBatchNode localAlphaSpriteBatchNode = null;
    if (enemyType == 4) {
      localAlphaSpriteBatchNode = loadBulldemonBoss();
    }
    Enemy localEnemy = Enemy.create(enemyType);
    this.enemies.add(localEnemy);
    localEnemy.setScale(0.5F * this.gameState.getScaleForDevice());
    CCSprite groundSprite = (CCSprite)getChildByTag(5);
    float randomX = MathUtils.random(1.0F);
    float groundSpriteHeight = groundSprite.getContentSize().height;
    // y is the ground's top edge minus one full scaled sprite height.
    localEnemy.setPosition(CGPoint.ccp(randomX * localCGSize.width, (float)(groundSprite.getScaleY() * groundSpriteHeight - 1.0D * localEnemy.sprite.getContentSize().height * localEnemy.getScaleY())));
    addChild(localEnemy, 15, 2);
    localEnemy.copyValuesToSprite();
    if (enemyType == 4) {
      localAlphaSpriteBatchNode.addChild(localEnemy.sprite);
    } else {
      this.enemyBatch.addChild(localEnemy.sprite);
    }
    localEnemy.sprite.setVertexZ(9.0F);
    if (MathUtils.random(1.0F) < 0.5F) {
      localEnemy.sprite.setFlipX(true);
    }
    // configureEnemy needs the sprite in place since variants recolour it, and on boss waves it
    // changes enemyCount before the check below.
    configureEnemy(localEnemy);
    localEnemy.shadowSprite = CCSprite.sprite("shadow.png");
    localEnemy.addChild(localEnemy.shadowSprite);
    localEnemy.shadowSprite.setVertexZ(9.0F);
    localEnemy.shadowSprite.setPosition(CGPoint.ccp(0.0F, localEnemy.spriteOffsetX * localEnemy.sprite.getContentSize().height));
    localEnemy.shadowSprite.setOpacity(126);
    localEnemy.shadowSprite.setScale(2.0F);
    localEnemy.shadowSprite.setVisible(false);
    if (enemyType == 4) {
      // Type 4 gets a shadow four times the usual size.
      localEnemy.shadowSprite.setScale(8.0F);
    }
    this.spawnedCount += 1;
    if (this.spawnedCount % this.enemyCount == 0)
    {
      unschedule("spawnEnemy");
      this.loadingLevel = true;
    }
  }
  
  /**
   * Reports gameEnded.
   */
  public boolean isPaused()
  {
    return this.gameEnded;
  }
  
  public void tick(float paramFloat)
  {
    // Steps over 0.5 s, such as after a stall, are replaced with 0.1 s so nothing moves far in one
    // update.
    if (paramFloat > 0.5F)
    {
      ccMacros.CCLOGWARNING(logTag, "GameLayer: WARNING: HIGH TIMESTEP!!!!!!!!!!!!");
      paramFloat = 0.1F;
    }
    // Order matters: players fire first, projectiles and enemies move, and collisions are tested
    // on the new positions.
    updatePlayers(paramFloat);
    updateProjectiles(paramFloat);
    updateEnemies(paramFloat);
    checkProjectileCollisions();
    updateDebris(paramFloat);
    updateRealtimeHud(paramFloat);
  }
  
  /**
   * Stats dialog with index 17, whose confirm restarts the game.
   */
  public void showStats()
  {
    BakedScreenScene localBakedScreenScene = GradeLayer.createGradeScene("", this, 17, this);
    ((ConfirmLayer)localBakedScreenScene.layer).addHeading("Stats");
    ArrayList localArrayList = new ArrayList();
    localArrayList.add("OK");
    ((ConfirmLayer)localBakedScreenScene.layer).addButtons(localArrayList);
    CCDirector.sharedDirector().pushScene(localBakedScreenScene);
  }
  
  /**
   * Advances each player's timers and animations and fires held guns: melee, block, hurt and shoot
   * states step frames by the timing lists in anims.
   */
  public void updatePlayers(float paramFloat)
  {
    Iterator localIterator = this.players.iterator();
    while (localIterator.hasNext())
    {
      Player localPlayer = (Player)localIterator.next();
      localPlayer.gun.timeSinceFire += paramFloat;
      localPlayer.meleeWeapon.timeSinceFire += paramFloat;
      localPlayer.setTimeSinceMeleeAttack(localPlayer.getTimeSinceMeleeAttack() + paramFloat);
      ArrayList localArrayList;
      if ((localPlayer.getPlayerState() == 1) && ((localPlayer.meleeState == 1) || (localPlayer.meleeState == 2)))
      {
        localArrayList = (ArrayList)localPlayer.anims.get(localPlayer.getMeleeDirection());
        // Melee frame times are multiplied by meleeSpeedFactor: times [0.05, 0.1, 0.2] at 0.8
        // become 0.04, 0.08 and 0.16.
        float meleeSpeedFactor = GameState.sharedInstance().heroStatForSlot(localPlayer.playerIndex).itemStatsSum.meleeSpeedFactor;
        if (localPlayer.getTimeSinceMeleeAttack() > ((Float)localArrayList.get(localPlayer.animFrame)).floatValue() * meleeSpeedFactor)
        {
          localPlayer.animFrame += 1;
          if (localPlayer.animFrame < localArrayList.size())
          {
            String framePrefix = "";
            if (localPlayer.getMeleeDirection() == 1) {
              framePrefix = "_slash_r_";
            } else if (localPlayer.getMeleeDirection() == 3) {
              framePrefix = "_slash_l_";
            } else if (localPlayer.getMeleeDirection() == 0) {
              framePrefix = "_slash_u_";
            } else if (localPlayer.getMeleeDirection() == 2) {
              framePrefix = "_block_";
            }
            localPlayer.displayFrame(CCFormatter.format("%s%d", new Object[] { framePrefix, Integer.valueOf(localPlayer.animFrame) }));
          }
          if (localPlayer.animFrame >= localArrayList.size())
          {
            fireGunIfTouched(localPlayer);
            localPlayer.setPlayerState(0);
            localPlayer.meleeState = 0;
            localPlayer.displayFrame("_stand");
          }
          else if (localPlayer.animFrame + 1 >= localArrayList.size())
          {
            // The last-but-one frame delivers the hit once; meleeState 2 marks the swing as past
            // that point.
            localPlayer.meleeState = 2;
            attackWithMelee(localPlayer.getMeleeDirection(), localPlayer.playerIndex);
            if ((localPlayer.getRageTimer() > 0) && (localPlayer.getMeleeDirection() != 2)) {
              MyAudioEngine.sharedEngine().playEffect("SoundFX/RageEffect.wav", 6);
            }
          }
        }
      }
      else if (localPlayer.getPlayerState() == 3)
      {
        // Blocks use animation 2, hurt animation 5 and shots animation 4.
        localArrayList = (ArrayList)localPlayer.anims.get(2);
        if (localPlayer.getTimeSinceMeleeAttack() > ((Float)localArrayList.get(localPlayer.animFrame)).floatValue())
        {
          localPlayer.animFrame += 1;
          if (localPlayer.animFrame < localArrayList.size())
          {
            localPlayer.displayFrame(CCFormatter.format("%s%d", new Object[] { "_block_", Integer.valueOf(localPlayer.animFrame) }));
          }
          else if (localPlayer.animFrame >= localArrayList.size())
          {
            if (!localPlayer.gun.triggerDown) {
              fireGunIfTouched(localPlayer);
            }
            localPlayer.setPlayerState(0);
            localPlayer.meleeState = 0;
            localPlayer.displayFrame("_stand");
          }
        }
      }
      else if (localPlayer.getPlayerState() == 4)
      {
        localArrayList = (ArrayList)localPlayer.anims.get(5);
        if (localPlayer.getTimeSinceMeleeAttack() > ((Float)localArrayList.get(localPlayer.animFrame)).floatValue())
        {
          localPlayer.animFrame += 1;
          if (localPlayer.animFrame < localArrayList.size())
          {
            localPlayer.displayFrame(CCFormatter.format("%s%d", new Object[] { "_hurt_", Integer.valueOf(localPlayer.animFrame) }));
          }
          else if (localPlayer.animFrame >= localArrayList.size())
          {
            fireGunIfTouched(localPlayer);
            localPlayer.setPlayerState(0);
            localPlayer.meleeState = 0;
            localPlayer.displayFrame("_stand");
          }
        }
      }
      else if (localPlayer.getPlayerState() == 2)
      {
        localArrayList = (ArrayList)localPlayer.anims.get(4);
        if ((localPlayer.animFrame < localArrayList.size()) && (localPlayer.gun.timeSinceFire > ((Float)localArrayList.get(localPlayer.animFrame)).floatValue()))
        {
          localPlayer.animFrame += 1;
          if (localPlayer.animFrame < localArrayList.size()) {
            localPlayer.displayFrame(CCFormatter.format("_shoot_%d", new Object[] { Integer.valueOf(localPlayer.animFrame) }));
          } else {
            localPlayer.displayFrame("_stand");
          }
        }
        // The shoot state ends once fireInterval has passed, even if frames remain.
        if (localPlayer.gun.timeSinceFire > localPlayer.gun.fireInterval)
        {
          localPlayer.setPlayerState(0);
          localPlayer.displayFrame("_stand");
          localPlayer.animFrame = 0;
        }
      }
      // Plain guns fire repeatedly while the trigger is held, each time fireInterval has passed.
      if (!localPlayer.gun.chargeable)
      {
        if (localPlayer.gun.triggerDown) {
          updateSpriteScales();
        }
        if ((localPlayer.gun.triggerDown) && (localPlayer.gun.timeSinceFire > localPlayer.gun.fireInterval)) {
          shootPlayer(localPlayer.getTapPosition(), localPlayer.playerIndex);
        }
      }
      else if (localPlayer.gun.triggerDown)
      {
        updateSpriteScales();
        if (localPlayer.gun.timeSinceFire > localPlayer.gun.fireInterval) {
          // A chargeable gun held by touch only changes the aim colour: orange while charging,
          // dark red once minChargeTime has passed. It fires when the touch is released, or right
          // away with a gamepad.
          if ((localPlayer.isTouched()) && (!localPlayer.isUsingGamepad())) {
            if (localPlayer.gun.timeSinceFire > localPlayer.gun.minChargeTime) {
              setPlayerAimColor(GunnarExtensions.DARK_RED, localPlayer.playerIndex);
            } else {
              setPlayerAimColor(GunnarExtensions.ORANGE, localPlayer.playerIndex);
            }
          }
          else {
            shootPlayer(localPlayer.getTapPosition(), localPlayer.playerIndex);
          }
        }
      }
    }
  }
  
  /**
   * Ages, moves and retires projectiles with per-type behaviour: rocks settle, sticky bolts
   * explode, psycho bolts grow, and fire burns its target. Removals are gathered and applied after
   * the loop.
   */
  public void updateProjectiles(float paramFloat)
  {
    ArrayList localArrayList = new ArrayList();
    CGSize localCGSize = CCDirector.sharedDirector().winSize();
    Iterator localIterator = this.projectiles.iterator();
    while (localIterator.hasNext())
    {
      Projectile localProjectile = (Projectile)localIterator.next();
      localProjectile.lifetime += paramFloat;
      // physicsState 1 means stuck to a target. The projectile follows the target's sprite, offset
      // by stickOffset, instead of running its own physics.
      if (localProjectile.physicsState == 1)
      {
        if (localProjectile.target != null) {
          localProjectile.setPosition(CGPoint.ccpAdd(localProjectile.target.sprite.getPosition(), localProjectile.stickOffset));
        }
        // A stuck projectile leaves when its target is marked gone.
        if (localProjectile.target != null && localProjectile.target.entityState == 1)
        {
          localArrayList.add(localProjectile);
          removeChild(localProjectile, true);
        }
      }
      else
      {
        localProjectile.applyPhysics(paramFloat);
        localProjectile.updateAnim(paramFloat);
      }
      // Rocks slower than 100 lose acceleration and get strong damping so they settle.
      if ((localProjectile.typeTag == ProjectileTypes.kTagProjectileTypeRock.ordinal()) && (CGPoint.ccpLength(localProjectile.velocity) < 100.0F))
      {
        localProjectile.acceleration = CGPoint.ccp(0.0F, 0.0F);
        localProjectile.velocityDamping = 0.05F;
      }
      if (localProjectile.typeTag == ProjectileTypes.kTagProjectileTypeStickyBolt.ordinal())
      {
        // The explosion happens once: lifetime has passed maxLife, so the check at the end of this
        // pass removes the bolt.
        if ((localProjectile.physicsState == 1) && (localProjectile.lifetime > localProjectile.maxLife) && (!((Enemy)localProjectile.target).behindGround))
        {
          spawnExplosion(localProjectile.getPosition(), CGPoint.ccp(0.0F, 0.0F), (int)localProjectile.positionZ, "Effects/explosion", "explosion_black");
          damageEnemiesNear(localProjectile.splashDamage, localProjectile.getPosition(), localProjectile.splashRadius, 200.0F, localProjectile.critChance, localProjectile.playerIndex, localProjectile.typeTag);
          MyAudioEngine.sharedEngine().playEffect("SoundFX/Explosion1.wav", 2);
        }
      }
      else if (localProjectile.typeTag == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal())
      {
        // Psycho splash grows with flight time: 20 damage after 0.5 s gives 20 + 20 * 0.5 * 5 =
        // 70, and scale grows by 1.5 times its base per second up to three times.
        localProjectile.splashDamage = ((int)(localProjectile.damage + localProjectile.damage * localProjectile.lifetime * 5.0F));
        localProjectile.setScale(MathUtils.clamp(localProjectile.lifetime * localProjectile.scale * 1.5F + localProjectile.scale, localProjectile.scale, localProjectile.scale * 3.0F));
      }
      else if ((localProjectile.typeTag == ProjectileTypes.kTagProjectileTypeFire.ordinal()) && (localProjectile.burnSeconds > 0))
      {
        // burnTimer accumulates time here and burnSeconds counts remaining hits. The fire deals
        // damage once per second until burnSeconds reaches 0.
        localProjectile.burnTimer += paramFloat;
        if (localProjectile.burnTimer > 1.0F)
        {
          localProjectile.burnSeconds -= 1;
          localProjectile.burnTimer = 0.0F;
          applyDamage((Enemy)localProjectile.target, localProjectile.burnDamage, localProjectile.playerIndex, localProjectile.critChance, localProjectile.typeTag);
        }
      }
      if (localProjectile.physicsState == 1)
      {
        if (localProjectile.target != null) {
          if (!((Enemy)localProjectile.target).behindGround) {
            // Stuck projectiles draw 5 above their target, or level with it behind the ground.
            localProjectile.sprite.setVertexZ(localProjectile.target.sprite.getVertexZ() + 5.0F);
          } else {
            localProjectile.sprite.setVertexZ(localProjectile.target.sprite.getVertexZ());
          }
        }
      }
      else if (!localProjectile.behindGround)
      {
        if (localProjectile.entityState != 2)
        {
          // The depth offset is 200 scaled to the device when the projectile still has damage
          // left, and 0 otherwise.
          float depthOffset = 200.0F * GameState.sharedInstance().getScaleForDevice();
          if (localProjectile.damage <= 0) {
            depthOffset = 0.0F;
          }
          updateDepth(localProjectile, (int)depthOffset, 13, 100);
        }
      }
      else
      {
        localProjectile.setVertexZ(9.0F);
      }
      // Projectiles more than 300 units outside the screen are removed.
      if (!GunnarExtensions.isPointInBounds(CGPoint.ccp(-300.0F, -300.0F), CGPoint.ccp(localCGSize.width + 300.0F, localCGSize.height + 300.0F), localProjectile.getPosition()))
      {
        localArrayList.add(localProjectile);
        removeChild(localProjectile, true);
      }
      else if (localProjectile.lifetime > localProjectile.maxLife)
      {
        localArrayList.add(localProjectile);
        removeChild(localProjectile, true);
      }
    }
    this.projectiles.removeAll(localArrayList);
  }
  
  /**
   * Counts down each HudNode and removes that player's plate and icon when its time runs out.
   */
  public void updateRealtimeHud(float paramFloat)
  {
    Iterator localIterator = this.hudNodes.iterator();
    while (localIterator.hasNext())
    {
      HudNode localHudNode = (HudNode)localIterator.next();
      if (localHudNode.timeLeft > 0.0F)
      {
        localHudNode.timeLeft -= paramFloat;
        if (localHudNode.timeLeft <= 0.0F) {
          clearEffectSprites(this.hudNodes.indexOf(localHudNode));
        }
      }
    }
  }
  
  /**
   * Shows the XP bars after a wave or death: the old bar at the previous XP and the preview at the
   * current one, then animates the old bar up to the new width and schedules
   * finishedXPBarAnimation after 2 s.
   */
  public void updateXPBars(float paramFloat)
  {
    unschedule("updateXPBars");
    // The share prompt has a 25% chance here, once per run.
    if ((!this.sharePromptShown) && (ccMacros.CCRANDOM_0_1() > 0.75F))
    {
      GunnarShareUtils.showSharePrompt();
      this.sharePromptShown = true;
    }
    // The weapon tutorial shows once, the first time the weapon button is visible here.
    if (((GameState.sharedInstance().getTutorialsShown() & 0x200) == 0) && (((CCSprite)this.ammoSprites.get(0)).getVisible()))
    {
      GameState.sharedInstance().addTutorialShown(512);
      showTutorial(14);
    }
    // Set when every hero has reached level 40; the bars are then not shown.
    int i = 0;
    for (int k = 0; k < this.players.size(); k++)
    {
      XPHudElement localXPHudElement = (XPHudElement)this.xpElements.get(k);
      HeroStat localHeroStat = GameState.sharedInstance().heroStatForSlot(k);
      // levelXp is the XP span of the current level. Both bars are fractions of it. For example, xp 450
      // with levelXp 900 gives a scale of 0.5 * hudScale.
      int levelXp = (int)(1000.0F * GunnarExtensions.sigmoidDamping((float)localHeroStat.lvl));
      if ((this.players.size() == 1) && (k == 0) && (localHeroStat.lvl >= 40))
      {
        i = 1;
        break;
      }
      if (this.players.size() == 2)
      {
        if ((k == 0) && (localHeroStat.lvl >= 40)) {
          i = 1;
        }
        if (k == 1)
        {
          if ((localHeroStat.lvl >= 40) && (i != 0)) {
            break;
          }
          i = 0;
        }
      }
      CCSprite oldXpBar = (CCSprite)localXPHudElement.items.get(0);
      CCSprite newXpBar = (CCSprite)localXPHudElement.items.get(1);
      // The old bar stops at 98% of the level; the preview fills up to 100%.
      oldXpBar.setScaleX(this.hudScale * MathLib.min((float)localXPHudElement.lastXp / levelXp, 0.98F));
      newXpBar.setScaleX(MathLib.min((float)localHeroStat.xp / levelXp, 1.0F) * this.hudScale);
      String extraText = "";
      if (localXPHudElement.extraXp > 0) {
        extraText = CCFormatter.format("(Extra +%d)", new Object[] { Integer.valueOf(localXPHudElement.extraXp) });
      }
      CCBitmapFontAtlas localCCBitmapFontAtlas = (CCBitmapFontAtlas)localXPHudElement.items.get(3);
      // The label shows XP gained since the last update plus any blessing extra, and is emptied
      // when nothing was gained.
      localCCBitmapFontAtlas.setString(CCFormatter.format("+%d XP %s", new Object[] { Integer.valueOf(localHeroStat.xp - localXPHudElement.lastXp), extraText }));
      if (localHeroStat.xp == localXPHudElement.lastXp) {
        localCCBitmapFontAtlas.setString("");
      }
      // The baseline moves to the current XP for next time.
      localXPHudElement.lastXp = localHeroStat.xp;
      localXPHudElement.extraXp = 0;
      oldXpBar.runAction(CCSequence.actions(CCDelayTime.action(0.5F), CCPropertyAction.action(0.2F, "setScaleX", oldXpBar.getScaleX(), newXpBar.getScaleX()), CCDelayTime.action(0.3F)));
    }
    schedule("finishedXPBarAnimation", 2.0F);
    if (i == 0) {
      this.sceneLayer.setVisible(true);
    }
  }
  
  /**
   * Writes both players to GameLayer.json for loadSavedState; write errors are printed and the
   * battle continues.
   */
  public void saveState()
  {
    try
    {
      GameState.sharedInstance().objectMapper.writeValue(new File(GameState.saveDirectory(), "GameLayer.json"), buildPlayerMap());
      return;
    }
    catch (JsonGenerationException localJsonGenerationException)
    {
      localJsonGenerationException.printStackTrace();
      return;
    }
    catch (JsonMappingException localJsonMappingException)
    {
      localJsonMappingException.printStackTrace();
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }
}
