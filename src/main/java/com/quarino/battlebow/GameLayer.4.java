package com.quarino.battlebow;

import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.TutorialLayer;
import java.util.ArrayList;
import javax.microedition.khronos.opengles.GL10;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCTintTo;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {
	/**
	 * values() allocates a new array on every call, so the arrays are cached once here.
	 */
	public static final ProjectileTypes[] projectileTypeValues = ProjectileTypes.values();
	public static final WeaponTypes[] weaponTypeValues = WeaponTypes.values();
	public static final ccColor3B crimsonColor = new ccColor3B(200, 0, 55);

	protected float spawnInterval;
	protected int spawnPattern;
	protected int enemyCount;
	protected float hudScale;
	protected ArrayList enemies;
	protected ArrayList projectiles;
	protected ArrayList effects;
	protected ArrayList players;
	protected ArrayList pickups;
	protected Player player1;
	protected Player player2;
	protected CCLayer hudLayer;
	protected CCSprite backgroundSprite;
	protected String labelText;
	protected ArrayList ammoSprites;
	protected ArrayList actionBars;
	protected ArrayList ammoPlates;
	protected ArrayList deathEffects;
	protected ArrayList effectSprites;

	/**
	 * Rage only accrues while no frenzy is running. The burst check below runs in the same call,
	 * so a hit that reaches 100 triggers the frenzy at once.
	 */
	private void updateRage(int pRage, int index) {
		Player player = (Player) players.get(index);
		if (player.getRageTimer() <= 0) {
			HeroStat hs = GameState.sharedInstance().heroStatForSlot(index);
			// The gain shrinks with hero level and is floored at 3 both before and after the item
			// rage factor. If sigmoidScale returned 2, pRage 10 would give 5; a factor of 0.5
			// would give 2.5, raised back to 3.
			float newRage = 1f * pRage / GunnarExtensions.sigmoidScale((float) hs.lvl);
			final float lowerLimit = 3f;
			newRage = MathLib.max(lowerLimit, newRage);
			float rageWeight = hs.itemStatsSum.rageFactor;
			newRage *= rageWeight;
			newRage = MathLib.max(lowerLimit, newRage);
			// The cast comes after the sum, so the fractional part of the gain is dropped.
			int nRage = (int) (newRage + player.getRage());
			player.setRage(nRage);
		}

		// 30% of the scaled sprite height below the head.
		CGPoint effectPos = CGPoint.ccp(player.getHeadPosition().x, player.getHeadPosition().y - player.sprite.getContentSize().height
				* 0.3f * player.getScaleY());

		if (player.getRage() >= 100 && player.getRageTimer() <= 0) {
			// Starts an 18 unit frenzy and empties the rage meter, so this block cannot fire again
			// until the timer runs out.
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
				// The second light spins the other way and is mirrored, so the two layers do not
				// line up.
				if (i == 1) {
					degrees = -360;
					effectSprite.setFlipX(true);
				}
				CCRepeatForever ccAction = CCRepeatForever.action(CCRotateBy.action(12f, degrees));
				effectSprite.runAction(ccAction);

				// Effects are stored per player index so they can be found again for that player's
				// frenzy.
				ArrayList<CCSprite> dea = (ArrayList) deathEffects.get(index);
				dea.add(effectSprite);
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
			ArrayList<CCSprite> dea = (ArrayList) deathEffects.get(index);
			dea.add(effectSprite);
		}
	}

	private void configureEnemy(Enemy enemy) {
		ArrayList jumpList = pickups;
		// enemyType is 1-based, and pickups holds one boxed Integer per type. A type of 0 or above
		// the list size throws here.
		int index = enemy.enemyType - 1;
		int jumpCount = (int) (Integer) jumpList.get(index);
		// Spawn pattern 0 forces variant 6, which only changes the tint and leaves stats
		// untouched.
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

		// Captured after the variant tint so the per-variant colour is the one kept.
		enemy.tintColor = enemy.sprite.getColor();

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

			// Boss waves spawn more bosses as waves rise, and each one gets a share of the hit
			// points. With base 100, the 20x multiply gives 2000; wave 15 sets 2 bosses at 1000
			// each, and wave 25 sets 3 at 660.
			if (GameState.sharedInstance().getWave() > 20) {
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
			// hitPoints is an int, so each compound multiply here and in the boss branch
			// truncates. An interval of 0.5 leaves hit points unchanged and 1.0 doubles them; 100
			// with interval 0.75 gives 150.
			enemy.hitPoints *= spawnInterval * (1.0f / 0.5f);

			if (spawnPattern == 4) enemy.hitPoints *= 0.5f;
			else if (spawnPattern == 0) {
				enemy.setScale(enemy.getScale() * 1.1f);
				enemy.separationRadius *= 1.05f;
				enemy.hitPoints *= 0.5f;
			}

			// adjust score value to the change in hit points
			float os = enemy.scoreValue;
			// Score follows the hit point change at one third weight: (2 + newHp/oldHp) / 3. With
			// oldHp 30, new hit points 60 and a score of 30, that is (2 + 2) / 3 * 30 = 40. This
			// assumes starting hit points above zero, since the ratio divides by them.
			float newScore = (2.0f + ((float) enemy.hitPoints / (float) oldHp)) / 3.0f * os;
			enemy.scoreValue = (int) newScore;
		}
		// Runs last, so it sees every multiplier applied above.
		scaleEnemyStats(enemy);
	}

	private boolean rollChance(float multiplier) {
		float random = ccMacros.CCRANDOM_0_1() * 100f;
		// The chance is a percentage: a multiplier of 1 gives 5%, 1.1 gives 15%, and below 0.95 it
		// goes negative, so the roll never succeeds.
		float chance = 5f + (multiplier - 1f) * 100f;
		boolean result = random < chance;
		return result;
	}

	private void startMelee(int pDirection, int index) {
		Player player = (Player) players.get(index);
		// Ignored while in state 1 or 5, so a swipe cannot restart an attack already in progress.
		if (player.getPlayerState() == 1 || player.getPlayerState() == 5) return;

		// Shooting stops first so a held aim does not fire during the melee animation.
		player.gun.isShooting = false;
		player.setTimeSinceMeleeAttack(0);
		player.meleeWeapon.chargeTime = 0f;
		player.setPlayerState(1);
		player.setMeleeDirection(pDirection);
		player.meleeState = 1;
		// directions: 1 right, 3 left, 0 up, anything else blocks
		if (pDirection == 1) player.displayFrame("_slash_r_0");
		else if (pDirection == 3) player.displayFrame("_slash_l_0");
		else if (pDirection == 0) player.displayFrame("_slash_u_0");
		else {
			// Any direction other than 0, 1 or 3 becomes a block with no attack phase.
			player.displayFrame("_block_0");
			player.setPlayerState(3);
			player.meleeState = 0;
		}
		player.animFrame = 0;
	}

	private void playEnemyDeath(Enemy enemy) {
		enemy.playDeathSound();
	}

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

	private void showTutorial(int chapter) {
		// The chapter number is also passed to the scene as its tag. Values outside 10 to 16 do
		// nothing.
		switch (chapter) {
	
		case 10: {
			CGSize s = CCDirector.sharedDirector().winSize();
			ArrayList buttons = new ArrayList();
			buttons.add("OK");
			BakedScreenScene tutScene = TutorialLayer.createScene2(CCFormatter
					.format("Ranged Combat\n\nTap and hold in this area to aim and shoot.\n"
							+ "You can also tap anywhere on the screen to shoot.\n"), this, 10, this);
			((TutorialLayer) tutScene.layer).addHeading("Tutorial");
			((TutorialLayer) tutScene.layer).addButtons(buttons);
			float border = 10 * GameState.sharedInstance().getScale();
			// Leaves the strip from the bottom border up to just below the gun undimmed, where
			// aiming works.
			CGRect dimRect = CGRect.make(border, border, s.width - border * 2, player1.getGunPosition().y - border * 2);
			((TutorialLayer) tutScene.layer).dimAroundRect(dimRect, ccColor4B.ccc4(255, 144, 0, 90));
			CCDirector.sharedDirector().pushScene(tutScene);
			updateHud();
		}
			break;
		case 11: {
			ArrayList buttons = new ArrayList();
			buttons.add("OK");
			// CCFormatter treats the text as a format string, so "%%" prints a single percent
			// sign.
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
			CCSprite ammoPlate = (CCSprite) ammoPlates.get(0);
			// The plate scale is set before the dim rectangle is measured, because the rectangle
			// uses the current scale.
			ammoPlate.setScaleY(0.93f * hudScale);
			ArrayList buttons = new ArrayList();
			buttons.add("More");
			BakedScreenScene tutScene = TutorialLayer.createScene2(CCFormatter.format("Health Bar\n\n"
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
			// The bar is widened before measuring for the same reason; updateSpriteScales restores
			// the regular scale afterwards.
			actionBar.setScaleX(hudScale * 1.0f);
			ArrayList buttons = new ArrayList();
			buttons.add("OK");
			BakedScreenScene tutScene = TutorialLayer.createScene2(CCFormatter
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
			// Made visible so the highlighted button shows; updateAmmoVisibility resets it after
			// the scene is pushed.
			ammoSprite.setVisible(true);
			ArrayList buttons = new ArrayList();
			buttons.add("OK");
			BakedScreenScene tutScene = TutorialLayer.createScene2(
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
			// Capped at 1.2: a scale of 1 gives 0.7, and a scale of 2 gives 1.2.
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

	private void selectWeapon(int slot) {
		MyAudioEngine.sharedEngine().playSound("SoundFX/ButtonPressed.wav", 1, 1);
		CCSprite ammoSprite = (CCSprite) ammoSprites.get(slot);
		Player player = (Player) players.get(slot);

		// Blue flash that fades back to white over 0.2 seconds as tap feedback.
		ammoSprite.setColor(ccColor3B.ccc3(127, 127, 255));
		ammoSprite.runAction(CCTintTo.action(0.2f, ccColor3B.ccc3(255, 255, 255)));

		refreshAmmoSprite(slot);
		hideAimpoints(player.playerIndex);

		// Charge is cleared before the swap so a partial charge never carries over to the new
		// weapon.
		player.gun.chargeTime = 0;
		boolean weaponFound = false;

		// search inventory for stronger weapon
		for (int local = WeaponTypes.kTagWeaponCrossbow.ordinal(); local <= 12;) {

			for (Integer i : (ArrayList<Integer>) player.getInventory()) {
				if (local == i.intValue() && i.intValue() > player.gun.type) {
					player.gun = player.giveWeaponOfType(i);
					weaponFound = true;
					break;
				}
			}
			if (weaponFound) break;
			local++;
		}

		// stronger weapon not found in inventory, start from first weapon
		if (!weaponFound) {
			for (int local = WeaponTypes.kTagWeaponCrossbow.ordinal(); local <= 12;) {

				for (Integer i : (ArrayList<Integer>) player.getInventory()) {
					if (local == i.intValue()) {
						player.gun = player.giveWeaponOfType(i);
						weaponFound = true;
						break;
					}
				}
				if (weaponFound) break;
				local++;
			}
		}

		addWeaponHud(slot);

		fireGunIfTouched(player);
	}

}
