package com.quarino.battlebow;

import com.badlogic.gdx.a.a;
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

/**
 * Main gameplay layer. The pause and end-of-game dialogs are pushed with this layer as their
 * MenuConfirmProtocol delegate, so their button results come back here.
 */
public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {
	private static final String logTag = GameLayer.class.getSimpleName();

	/**
	 * Cached because values() returns a fresh array on every call.
	 */
	public static final ProjectileTypes[] projectileTypes = GameLayer.ProjectileTypes.values();

	private static int[] projectileTypeCodes;
	public static final WeaponTypes[] weaponTypes = GameLayer.WeaponTypes.values();

	private static int[] levelTable;

	public static final ccColor3B crimsonColor = new ccColor3B(200, 0, 55);

	protected CCLayer sceneLayer;
	protected AlphaSpriteBatchNode enemyBatch;
	protected AlphaSpriteBatchNode gibBatch;
	protected AlphaSpriteBatchNode groundBatch;
	protected AlphaSpriteBatchNode aimpointBatch;
	protected AlphaSpriteBatchNode explosionBatch;

	protected boolean isSpawning;
	protected boolean bossActive;
	protected int bossCount;
	protected float spawnInterval;
	protected float frameTimer;
	protected int currentWave;
	protected int eliteCount;
	protected int spawnPattern;
	protected int enemyCount;
	protected int countdown;
	protected boolean loadingLevel;
	protected boolean gameEnded;
	protected boolean questsShown;
	protected boolean canRestart;
	protected CGPoint aimPoint;

	protected float hudScale;
	protected int comboCount;

	protected boolean slowMotion;
	protected float slowTimer;
	protected boolean inverseAiming;
	protected boolean displayDamageNumbers;
	protected boolean sharePromptShown;

	protected ArrayList enemies;
	protected ArrayList projectiles;
	protected ArrayList effects;
	protected ArrayList players;
	protected ArrayList pickups;

	protected Player player1;
	protected Player player2;

	protected CCLayer hudLayer;
	protected CCColorLayer fadeLayer;
	protected CCBitmapFontAtlas scoreLabel;
	protected CCBitmapFontAtlas respawnLabel;
	protected CCSprite pauseButton;

	protected GameState gameState;
	protected String currentTrack;

	protected ArrayList ammoSprites;
	protected ArrayList actionBars;
	protected ArrayList ammoPlates;
	protected ArrayList xpElements;

	protected ArrayList hudNodes;
	protected ArrayList rageRunes;
	protected ArrayList deathEffects;
	protected ArrayList effectSprites;
	protected ArrayList groundSprites;

	private boolean statsRecorded = false;

	protected GameLayer(ccColor4B color) {
		super(color);
		initGame();
	}

	/**
	 * Rolls the next wave's elite count, the four pickup slots and the spawn pattern, then derives
	 * the enemy count. The count depends on spawnPattern, so computeEnemyCount must run last.
	 */
	private void randomizeWave() {
		// Build enemy variables for wave
		eliteCount = a.b(a.a(1) * 6);

		// Elite variety goes up with more waves
		int wave = GameState.sharedState().getWave();
		// Elites are forced off before wave 5. From wave 25 on, no wave-based cap is applied to
		// the rolled value.
		if (wave<5) {
			eliteCount = 0;
		} else if (wave<10) {
			eliteCount = a.a(eliteCount, 0, 1);
		} else if (wave<15) {
			eliteCount = a.a(eliteCount, 0, 2);
		} else if (wave<20) {
			eliteCount = a.a(eliteCount, 0, 3);
		} else if (wave<25) {
			eliteCount = a.a(eliteCount, 0, 4);
		}

		for (int i=0; i<4; i++) {
			int pickupType = (int) (a.b(7.0F*a.a(1.0F)));
			// Before wave 10 every pickup slot is type 0. Later thresholds allow higher types.
			if (wave<10) {
				pickupType = 0;
			} else if (wave<20) {
				pickupType = a.a(pickupType, 0, 3);
			} else if (wave<40) {
				pickupType = a.a(pickupType, 0, 4);
			} else {
				pickupType = a.a(pickupType, 0, 5);
			}
			// The list is kept at exactly four entries. The first call appends and later calls
			// overwrite, so repeated waves never grow it.
			if (pickups.size()<=i) {
				pickups.add(pickupType);
			} else {
				pickups.set(i, pickupType);
			}
		}

		spawnPattern = (int) a.b(6.0F * a.a(1.0F));
		spawnPattern = (int) a.a((float)spawnPattern, 0.0F, 5.0F);
		// Wave 66 overrides the roll. computeEnemyCount also halves the count for this wave.
		if (GameState.sharedState().getWave()==66) {
			spawnPattern = 2;
			eliteCount = 6;
		}
		// Pattern 0 spawns slowest (2 s apart) and also gets half the enemies in
		// computeEnemyCount.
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
		computeEnemyCount();
	}

	private void computeEnemyCount() {
		// Base count is min(15, reverseScale(wave)) + 5 plus the rolled term, rounded. With the
		// cap reached and a zero roll this gives 20.
		enemyCount = MathLib.round(MathLib.min(15.0F, GunnarExtensions.reverseScale(GameState.sharedState().getWave())) + 5.0F + (a.a(1.0F) * 2.0F));

		// slight reduction in early waves
		if (GameState.sharedState().getWave()<5) {
			// The early-wave reduction is applied before the multipliers below, so they scale the
			// reduced count.
			enemyCount -= 3;
		}

		// more enemies in coop
		if (gameState.isCoop()) {
			// The compound assignment on an int truncates: 20 * 1.414 = 28.28 becomes 28.
			enemyCount *= 1.414;
		}

		// Pattern 4 doubles and pattern 0 halves. For example, 28 in coop with pattern 0 gives 14.
		if (spawnPattern==4) {
			enemyCount *= 2.0F;
		} else if (spawnPattern==0) {
			enemyCount *= 0.5F;
		}
		if (GameState.sharedState().getWave()==66) {
			enemyCount *= 0.5F;
		}
	}

	/**
	 * Player 1 is always created and player 2 only in coop. Their order in players (index 0, then
	 * 1) is the slot index that applyDamage and heroStatForSlot rely on.
	 */
	private void addPlayers() {
		player1 = Player.playerWithIndex(0);

		addChild(player1, 2015, 1);
		player1.sprite.setVertexZ(801.0F);

		// add second player in coop
		if (gameState.isCoop()) {
			player2 = Player.playerWithIndex(1);
			addChild(player2, 2015, 1);
			player2.sprite.setVertexZ(801.0F);
		}

		// The list is reused and cleared, so calling this again does not leave stale or duplicate
		// players.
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

	private void addGroundSprite() {
		CGSize winSize = CCDirector.sharedDirector().winSize();

		AlphaSprite groundSprite = AlphaSprite.alphaSprite("Environment/" + gameState.getMapName() + "_ground" + gameState.getHdSuffix() + ".png");
		groundSprite.setScale(GameState.sharedState().getScale() * 0.5F);
		// Stretches the ground vertically relative to a 1024-pixel reference. A 768-pixel-high
		// window gives a scaleY of 0.75.
		groundSprite.setScaleY((float)(winSize.height / 1024.0) * 1.0F);
		groundSprite.setAnchorPoint(CGPoint.ccp(0.5F, 0.0F));
		groundSprite.setPosition(CGPoint.ccp(winSize.width / 2.0F, 0.0F));
		// Tag 5 is what resetLevel removes and what spawnBoss reads to place the boss.
		addChild(groundSprite, 10, 5);
		groundSprite.setVertexZ(10.0F);

		currentWave = (int)(groundSprite.getContentSize().getHeight()*groundSprite.getScaleY());
		groundSprites.add(groundSprite);
	}

	// Show game over screen after beating the Demonlord.
	private void showGameOverScreen() {
		final ArrayList l = new ArrayList();
		l.add("Continue");

		// Show appropriate text
		String text;
		String headingText;
		// The single and coop texts differ only in HERO/HEROES and the heading's plural.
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

		String pictureName = "CharacterSubview/" + NSString.stringWithFormat("%s%s", "portrait_", GameState.heroNameForType(player1.getHeroType())) + ".png";
		CCNode picNode = CCNode.node();
		CCSprite characterSprite = CCSprite.sprite(pictureName);
		characterSprite.setAnchorPoint(CGPoint.ccp(0.0F, 0.0F));
		characterSprite.setFlipX(true);
		characterSprite.setColor(GunnarExtensions.GOLDEN);
		picNode.addChild(characterSprite);
		picNode.setContentSize(characterSprite.contentSize());

		// In coop the second portrait sits right of the first, and the node's content size is
		// doubled in width to cover both.
		if (players.size()>1) {
			pictureName = "CharacterSubview/" + NSString.stringWithFormat("%s%s", "portrait_", GameState.heroNameForType(player2.getHeroType())) + ".png";
			CCSprite character2Sprite = CCSprite.sprite(pictureName);
			picNode.addChild(character2Sprite);
			character2Sprite.setAnchorPoint(CGPoint.ccp(0.0F, 0.0F));
			character2Sprite.setFlipX(true);
			character2Sprite.setColor(GunnarExtensions.GOLDEN);
			character2Sprite.setPosition(CGPoint.ccp(characterSprite.contentSize().width, 0));
			picNode.setContentSize(CGSize.make(characterSprite.contentSize().width*2.0F, characterSprite.contentSize().height));
		}
		picNode.setScale(0.5F * GameState.sharedState().getScaleForDevice());
		((InfoLayer) confirmScene.layer).setInfoNode(picNode);
		((InfoLayer) confirmScene.layer).addButtons(l);

		CCDirector.sharedDirector().pushScene(confirmScene);

		final Map stats = new HashMap<String,String>();
		stats.put("Hero info", NSString.stringWithFormat("Hero %s at level %d. Coop: %s", GameState.heroNameForType(player1.getHeroType()), GameState.sharedState().heroStatForSlot(0).lvl, Boolean.toString(GameState.sharedState().isCoop())));
		FlurryWrapper.logEvent("Game - Beaten Demonlord", stats);
	}

	private void resetLevel() {
		// The old ground (tag 5) is removed before addGroundSprite adds a new one. This keeps only
		// one ground child with that tag, and groundSprites is cleared to match.
		this.removeChildByTag(3, true);
		this.removeChildByTag(5, true);  // Remove ground
		groundSprites.clear();
		setupLevel();
		addGroundSprite();
		if (enemies!=null) {
			removeAllEnemies();
		}
	}

	/**
	 * Entity sprites live in batch nodes separate from the entity nodes, so both the entity and
	 * its sprite are detached.
	 */
	private void removeAllEnemies() {
		for (int i=0;i<enemies.size();i++) {  // remove all enemies
			Enemy enemyToRemove = (Enemy)enemies.get(i);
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

		for (Iterator i=deathEffects.iterator();i.hasNext();) {  // also remove all death effect sprites
			ArrayList deathEffectsPerEnemyType = (ArrayList)i.next();
			for (Iterator i2=deathEffectsPerEnemyType.iterator();i2.hasNext();) {
				CCSprite effect = (CCSprite)i2.next();
				effect.removeFromParentAndCleanup(true);
			}
			// Only the per-type inner lists are emptied. The outer lists keep their slots.
			deathEffectsPerEnemyType.clear();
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

		// Cleared after the loops, because the loops index into these lists.
		enemies.clear();  // don't forget to clean up
		projectiles.clear();
		effects.clear();
	}

	/**
	 * The label is created lazily once and reused. It follows a player whose state is 5; if
	 * several match, the last one wins.
	 */
	private void updateRespawnLabel() {
		if (respawnLabel==null) {
			respawnLabel = CCBitmapFontAtlas.bitmapFontAtlas("0", "GentiumGunnarShadow30.fnt");
			respawnLabel.setScale(0.8F * GameState.sharedState().getScaleForDevice());
			respawnLabel.setColor(GunnarExtensions.YELLOW);
			respawnLabel.setOpacity(230);
			hudLayer.addChild(respawnLabel, 100);
			respawnLabel.setVertexZ(900.0F);
		}

		for (Iterator i=players.iterator();i.hasNext();){
			Player player = (Player)i.next();

			if (player.getPlayerState() == 5) {
				respawnLabel.setPosition(CGPoint.ccp(player.getPosition().x, player.getPosition().y + 40.0F * GameState.sharedState().getScaleForDevice()));
			}
		}

		// Below 0 the label is hidden. At 0 it shows the smaller tap prompt. Above 0 it shows the
		// number at full scale.
		if (countdown<0) {
			respawnLabel.setVisible(false);
		} else if (countdown==0) {  // allow player to respawn by tap
			respawnLabel.setString("(Tap to\nRespawn)");
			respawnLabel.setScale(0.5F * GameState.sharedState().getScaleForDevice());
			respawnLabel.setVisible(true);
		} else {
			respawnLabel.setString(CCFormatter.format("%d", countdown));
			respawnLabel.setScale(1.0F * GameState.sharedState().getScaleForDevice());
			respawnLabel.setVisible(true);
		}
	}

	private void spawnBoss() {
		CGSize winSize = CCDirector.sharedDirector().winSize();

		// The frames must be in the cache before the batch node and boss sprite are built from
		// them.
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("demonlord.plist");
		AlphaSpriteBatchNode bossBatch = AlphaSpriteBatchNode.alphaBatchNode("demonlord.png");
		addChild(bossBatch, 2000, 9);

		Enemy enemy = new Enemy(5);
		enemies.add(enemy);

		enemy.setScale(1.2F * gameState.getScale());
		enemy.separationRadius *= 2.4F;

		CCSprite groundSprite = (CCSprite)getChildByTag(5);
		// X is a random point across the full window width.
		float randomX = MathLib.CCRANDOM_0_1();
		float randomY = winSize.width * randomX;

		float middleY = groundSprite.contentSize().height;
		// Y is the top of the scaled ground minus 80% of the boss's scaled sprite height.
		enemy.setPosition(CGPoint.ccp(randomY, groundSprite.scaleY() * middleY - (0.8F * enemy.sprite.contentSize().height) * enemy.scaleY()));
		addChild(enemy, 15, 2);

		enemy.copyValuesToSprite();
		bossBatch.addChild(enemy.sprite);
		enemy.sprite.setVertexZ(9.0F);

		if (MathLib.CCRANDOM_0_1() < 0.5F) {
			enemy.sprite.setFlipX(true);
		}

		scaleEnemyStats(enemy);

		// The shadow is created hidden and is shown elsewhere.
		enemy.shadowSprite = CCSprite.sprite("shadow.png");
		enemy.addChild(enemy.shadowSprite);
		enemy.shadowSprite.setVertexZ(9.0F);
		enemy.shadowSprite.setPosition(CGPoint.ccp(0.0F, enemy.spriteOffsetX * enemy.sprite.contentSize().height));
		enemy.shadowSprite.setOpacity(126);
		enemy.shadowSprite.setScale(4.0F);
		enemy.shadowSprite.setVisible(false);

		bossCount++;

		MyMusicPlayer.sharedPlayer().playMusic(R.raw.endbossingame);
		MyAudioEngine.sharedEngine().playEffect("EndbossHumm.wav", 0);
	}

	private void showPauseMenu() {
		// only on the first pause
		if (!sharePromptShown) {
			GunnarShareUtils.showShareDialog();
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

	private void recordRunStats() {
		// The guard makes the totals be added only once, even if the run ends more than once.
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
				// Each player's accuracy is hits / max(fired, 1), so a player with no shots counts
				// as 0 instead of dividing by zero. For example, 5/10 and 0/0 average to (0.5 + 0)
				// / 2 = 0.25.
				gameState.getStats().accuracy+=(float)thisPlayer.getShotsHit() / MathLib.max((float)thisPlayer.getShotsFired(), 1.0);
				temp+=thisPlayer.getShotsFired();
				temp2+=thisPlayer.getShotsHit();
			}

			gameState.getStats().accuracy /= (float)players.size();

			// Copy over stuff to persisted stats total
			gameState.getStats().totalKills += gameState.getStats().kills;
			temp = MathLib.max(temp, 0.0);
			temp2 = MathLib.max(temp2, 0.0);
			gameState.getStats().totalShotsFired += temp;
			gameState.getStats().totalShotsHit += temp2;
			gameState.getStats().timePlayed += gameState.getStats().timeMapPlayed;
			gameState.getStats().totalWaves += gameState.getStats().mapWaves;
		}
	}

	// Records the run's stats, stores the game state and goes back to the loadout.
	private void restartGame () {
		MyAudioEngine.sharedEngine().releaseAllEffects();

		// Update kills and stuff
		FlurryWrapper.trackEvent("startNewGame");
		// Stats are recorded before storeGameState so the saved totals include this run.
		recordRunStats();
		GameState.sharedState().storeGameState();

		// Go to the loadout
		schedule("replaceSceneWithLoadout", 0.01F);
	}


	/**
	 * The keys match what loadSavedState reads back. player2 is null outside coop.
	 */
	private Map buildPlayerMap() {
		Map map = new HashMap<String,Player>();
		map.put("player", player1);
		map.put("player2", player2);
		return map;
	}

	private void loadSavedState() {
		Map previousGameLayerMap = new HashMap<String,String>();
		// Any read or parse failure only prints the trace and leaves the map empty, so nothing is
		// restored.
		try {
			File file = new File(GameState.saveDirectory(), "GameLayer.json");
			previousGameLayerMap = GameState.sharedState().objectMapper.readValue(file, Map.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (previousGameLayerMap.size()>0) {
			Player player1_from = new Player((Map)previousGameLayerMap.get("player"));
			Player player2_from = new Player((Map)previousGameLayerMap.get("player2"));

			// Check for valid values: Has HP?
			if (player1_from.getMaxHealth()>0) {
				player1.loadRestoreValuesFrom(player1_from);
				if (player2_from!=null && player2!=null) {
					player2.loadRestoreValuesFrom(player2_from);
				}

				updateHud();
				updateMapIfChanged(false);
			}
		}
	}

	// Apply damage
	private int applyDamage(Enemy enemyToCheck, int damage, int indexPlayerWithProjectile, float projectileAngle, final int typeTagWithObtainedDeathType) {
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
			if (attacker.getRageTimer()>0) {
				isCrit = true;
				isRage = true;
			} else if (projectileAngle>1 && isCriticalAngle(projectileAngle)) {
				isCrit = true;
			}

			// Add some randomness to this
			if (isRage) {
				// Rage: 100 damage becomes 220 to 230. Crit: 100 becomes 166 to 171. Both are
				// truncated to int.
				damage = (int) (damage * 2.2F + damage * 0.1F * MathLib.CCRANDOM_0_1());
			} else if (isCrit) {
				damage = (int) (damage * 1.66F + damage * 0.05F * MathLib.CCRANDOM_0_1());
			}

			// Apply the damage
			damageDone = enemyToCheck.takeDamage(damage, indexPlayerWithProjectile);

			final HeroStat heroStat = GameState.sharedState().heroStatForSlot(indexPlayerWithProjectile);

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
				// Only drain above 1.0 heals, and only while the attacker is below max HP. 200
				// damage done with drain 1.5 heals round(200 * 0.03 * 0.5) = 3, capped at max HP.
				if (heroStat.itemStatsSum.lifeDrain > 1.0F) {
					if (attacker.health < attacker.getMaxHealth()) {  // check max HP
						int addHp = MathLib.round(damageDone * 0.03F * (heroStat.itemStatsSum.lifeDrain - 1.0F));
						attacker.health += addHp;
						attacker.health = MathLib.min(attacker.health, attacker.getMaxHealth());
						updateHud();

						if (addHp>0) {
							CGPoint healLabelOffset = CGPoint.ccpAdd(
							attacker.getPosition(),
							CGPoint.ccpMult(CGPoint.ccp(30.0F + 10.0F * MathLib.CCRANDOM_MINUS1_1(), 10.0F * MathLib.CCRANDOM_MINUS1_1()), GameState.sharedState().getScaleForDevice()));
							CCNode healLabel = DamageLabel.labelWithString(CCFormatter.format("+%d", addHp), "GentiumGunnar20.fnt", GunnarExtensions.GREEN, healLabelOffset, 0.5F);
							addChild(healLabel, 3000);
						}
					}
				}
			}

			if (enemyToCheck.hitPoints <= 0) {
				killEnemy(enemyToCheck);
				if (enemyToCheck.enemyType == 1) {
					enemyToCheck.shadowSprite.setPosition(CGPoint.ccp(0.0F, 0.2F*enemyToCheck.spriteOffsetX*enemyToCheck.sprite.getContentSize().height));
				}

				int deathTypeIndex = -1;
				// The death type index is 0 when the enemy dies above the ground (positionZ > 0)
				// and -1 otherwise.
				if (enemyToCheck.positionZ>0) {
					deathTypeIndex = 0;
				}
				// Update kill quests
				GameState.sharedState().progressQuestsWithTag(0, enemyToCheck.enemyType, typeTagWithObtainedDeathType, attacker.getHeroType(), deathTypeIndex);
			}


			// Display damage numbers; absorbed hits are always shown.
			if (displayDamageNumbers || damageDone<=0) {
				CGPoint newLabelPosition =
				CGPoint.ccpAdd(
				enemyToCheck.sprite.getPosition(),
				CGPoint.ccpMult(CGPoint.ccp(10.0F*MathLib.CCRANDOM_MINUS1_1(),
				10.0F*MathLib.CCRANDOM_MINUS1_1()), GameState.sharedState().getScaleForDevice()));

				// The number shown is the rolled damage, not the value returned by takeDamage.
				if (damageDone<=0) {
					CCNode damageLabel = DamageLabel.labelWithString(CCFormatter.format("ABSORBED"), "GentiumGunnar20.fnt", GunnarExtensions.WHITE, newLabelPosition, 0.5F);
					addChild(damageLabel, 3000);
				} else if (isCrit) {  // show crit label
					final ccColor3B color = isRage ? GunnarExtensions.YELLOW : GunnarExtensions.YELLOW;
					CCNode damageLabel;

					damageLabel = DamageLabel.labelWithString("CRIT", "GentiumGunnar20.fnt", color, CGPoint.ccpAdd(newLabelPosition, CGPoint.ccp(0, 16.0F*GameState.sharedState().getScale())), 0.3F);
					addChild(damageLabel, 3000);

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
		return applyDamage(enemyToCheck, projectile.bounces, projectile.damage, projectile.spread, projectile.typeTag);
	}

}
