package com.quarino.battlebow;

import com.badlogic.gdx.a.a;
import com.quarino.battlebow.entity.AlphaSprite;
import com.quarino.battlebow.entity.AlphaSpriteBatchNode;
import com.quarino.battlebow.entity.Debris;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Entity;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.DamageLabel;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import java.util.ArrayList;
import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {
	public static final WeaponTypes[] weaponTypes = WeaponTypes.values();
	public static final ccColor3B crimsonColor = new ccColor3B(200, 0, 55);
	protected AlphaSpriteBatchNode gibBatch;
	protected AlphaSpriteBatchNode explosionBatch;
	protected boolean bossActive;
	protected float frameTimer;
	protected int countdown;
	protected boolean gameEnded;
	protected boolean inverseAiming;
	protected boolean displayDamageNumbers;
	protected ArrayList enemies;
	protected ArrayList effects;
	protected ArrayList players;
	protected Player player1;
	protected Player player2;
	protected CCColorLayer fadeLayer;
	protected GameState gameState;
	protected String currentTrack;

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
		// This scale is replaced by spawnEnemyGibs.
		debris.setScale(0.5F * this.gameState.getScale());
		debris.setPosition(position);
		addChild(debris, zOrder, 6);
		if (MathLib.CCRANDOM_0_1() < 0.5F)
			debris.sprite.setFlipX(true);
		debris.displayFrame(NSString.stringWithFormat("_%d", new Object[] { Integer
				.valueOf(frameIndex) }));
		// The planar velocity is scaled by the game scale here, unlike the explosion spawns.
		debris.velocity = CGPoint.ccpMult(velocity, GameState
				.sharedInstance().getScale());
		debris.isNewVelocity = true;
		debris.maxVelocity = (500.0F * GameState.sharedInstance()
				.getScale());
		// Spin is between 200 and 600 degrees per second, with a random sign.
		debris.rotVelocity = MathLib.max(200.0F,
				600.0F * MathLib.CCRANDOM_0_1());
		if (MathLib.CCRANDOM_0_1() > 0.5F)
			debris.rotVelocity *= -1.0F;
		debris.rotDamping = 0.8F;
		debris.positionZ = 10.0F;
		// At scale 1 the upward velocity ranges from -300 to 500.
		debris.velocityZ = (400.0F * MathLib.CCRANDOM_MINUS1_1() * GameState
				.sharedInstance().getScale() + 100.0F);
		debris.accelerationZ = debris.gravityAcceleration;
		debris.friction = 0.005F;
		// Gibs live 50 to 55 seconds unless they come to rest or fall off first.
		debris.maxLife = (50.0F + 5.0F * MathLib.CCRANDOM_0_1());
		updateDepth(debris, 0, 13, 100);
		return debris;
	}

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
		// Five frames at 1/15 second run for about 0.33 seconds, so a maxLife of 0.4 removes the
		// effect just after the animation ends.
		CCAnimation animation = CCAnimation.animation("explode",
				0.066666670F, frames);
		debris.sprite.runAction(CCAnimate.action(animation, false));
		debris.velocity = velocity;
		debris.isNewVelocity = true;
		debris.maxVelocity = 500.0F;
		debris.setRotation(360.0F * MathLib.CCRANDOM_MINUS1_1());
		debris.rotDamping = 0.8F;
		debris.positionZ = 10.0F;
		debris.velocityZ = (GameState.sharedInstance().getScale() * (50.0F * MathLib
				.CCRANDOM_MINUS1_1() + 25.0F));
		debris.accelerationZ = 0.0F;
		debris.friction = 0.005F;
		debris.maxLife = 0.4F;
		updateDepth(debris,
				(int) (CCDirector.sharedDirector().winSize().height * 1.0F), 13,
				100);
		return debris;
	}

	private Entity spawnFrameExplosion(CGPoint position,
			CGPoint velocity, int zOrder, String sheetName,
			String spriteName, int frameCount, float scale) {
		return spawnFrameExplosion(position, velocity, zOrder,
				sheetName, spriteName, frameCount, scale,
				0.06666667F, false);
	}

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
		// When reversed, the frames play from frameCount - 1 down to 0, but the sprite still
		// starts on frame 0.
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
		// The effect is removed as the last frame ends. For example, 8 frames at 1/15 second last
		// about 0.53 seconds.
		debris.maxLife = (frameDelay * frameCount);
		updateDepth(debris,
				(int) (CCDirector.sharedDirector().winSize().height * 1.0F), 13,
				100);
		return debris;
	}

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
		if (!player.isUsingBottomAiming()) {
			if (touchPoint.y < player.getGunPosition().y
					- 30.0F * GameState.sharedInstance().getScaleForDevice())
				player.setUsingBottomAiming(true);
		} else if (touchPoint.y > player.getGunPosition().y + 30.0F
				* GameState.sharedInstance().getScaleForDevice())
			player.setUsingBottomAiming(false);
		CGPoint direction;
		// angleOffset is added after the a.a call in every branch, so the final angle is not held
		// to the 5 to 175 range.
		if (player.isUsingBottomAiming())
			if (!this.inverseAiming) {
				float falloff;
				if (this.gameState.isCoop())
					falloff = 100.0F;
				else
					falloff = 300.0F;
				// Lift is 30 device units straight below the gun and shrinks with the square of
				// the horizontal distance. With falloff 300 and a device scale of 1 it reaches
				// zero at about 95 units to either side; the coop falloff of 100 reaches zero at
				// about 55.
				float lift = (float) MathLib.max(0.0D, -1.0D
						* (MathLib.pow(
								touchPoint.x - player.getGunPosition().x,
								2.0D) / falloff)
						+ 30.0F * GameState.sharedInstance()
								.getScaleForDevice());
				// The angle is measured from a fixed height of 10 device units at the gun's x, not
				// from the gun itself, and the touch height is raised to at least that same
				// height.
				CGPoint offset = CGPoint.ccpSub(CGPoint.ccp(
						touchPoint.x,
						MathLib.max(lift + touchPoint.y,
								10.0F * GameState.sharedInstance()
										.getScaleForDevice())), CGPoint
						.ccp(player.getGunPosition().x,
								10.0F * GameState.sharedInstance()
										.getScaleForDevice()));
				float angle = a.a(
						(float) (1.0D * MathLib.toDegrees(CGPoint
								.ccpToAngle(offset))), 5.0F, 175.0F)
						+ angleOffset;
				direction = CGPoint.ccpForAngle((float) MathLib
						.toRadians(angle));
			} else {
				// Inverse aiming points from the touch towards the gun. The touch is capped at gun
				// height so the reversed vector still points upwards.
				CGPoint target = CGPoint.ccp(touchPoint.x,
						MathLib.min(player.getGunPosition().y,
								touchPoint.y));
				float degrees = (float) (1.0D * MathLib
						.toDegrees(CGPoint.ccpToAngle(CGPoint.ccpSub(
								player.getGunPosition(), target))));
				float angle = a.a(degrees, 5.0F, 175.0F) + angleOffset;
				direction = CGPoint.ccpForAngle((float) MathLib
						.toRadians(angle));
			}
		else {
			// The touch is raised to at least gun height, so the raw angle stays in the upper half
			// before the a.a call.
			CGPoint target = CGPoint.ccp(touchPoint.x,
					MathLib.max(player.getGunPosition().y,
							touchPoint.y));
			CGPoint offset = CGPoint.ccpSub(target,
					player.getGunPosition());
			float degrees = (float) (1.0D * MathLib.toDegrees(CGPoint
					.ccpToAngle(offset)));
			float angle = a.a(degrees, 5.0F, 175.0F) + angleOffset;
			direction = CGPoint
					.ccpForAngle((float) MathLib.toRadians(angle));
		}
		return direction;
	}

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
		// The cast holds because the spawn methods only ever add Debris to effects. Finished
		// entries are collected and removed after the loop so the list is not changed while it is
		// being iterated.
		for (Debris debris : (ArrayList<Debris>) this.effects) {
			debris.lifetime += delta;
			if (debris.lifetime > debris.maxLife) {
				removed.add(debris);
				// Each effect lives both as a sprite in a batch node and as a child of this layer,
				// so both have to be removed.
				debris.sprite.removeFromParentAndCleanup(true);
				removeChild(debris, true);
				debris.entityState = 1;
			}
			// State 2 means the piece is at rest, and it is no longer moved or re-sorted.
			if (debris.entityState != 2) {
				debris.applyPhysics(delta);
				debris.copyValuesToSprite();
				if (refreshDepth) {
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
				float restThreshold = 10.0F * GameState.sharedInstance().getScale();
				// A piece comes to rest once it sits within one unit above the ground and both its
				// vertical and planar speed are below 10 scaled units.
				if ((debris.positionZ >= 0.0F)
						&& (debris.positionZ < 1.0F)
						&& (MathLib.abs(debris.velocityZ) < restThreshold)
						&& (CGPoint.ccpLength(debris.velocity) < restThreshold))
					debris.entityState = 2;
				// Pieces that fall more than a screen height below the ground are discarded.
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
			float radius, float pushStrength, float damageMultiplier,
			int sourceType, int sourceIndex) {
		damageEnemiesNear(damage, center, radius, pushStrength,
				damageMultiplier, sourceType, sourceIndex, true);
	}

	private void damageEnemiesNear(float damage, CGPoint center,
			float radius, float pushStrength, float damageMultiplier,
			int sourceType, int sourceIndex, boolean killNormally) {
		for (int i = 0; i < this.enemies.size(); i++) {
			Enemy enemy = (Enemy) this.enemies.get(i);
			// Enemies in state 10 or 1 are skipped.
			if ((enemy.getEnemyState() != 10)
					&& (enemy.getEnemyState() != 1)
					&& (CGPoint.ccpDistance(center,
							enemy.getPosition()) < radius)) {
				// An enemy in state 3 is moved to state 5 with a 0.2 second recovery timer.
				if (enemy.getEnemyState() == 3) {
					enemy.setEnemyState(5);
					enemy.recoveryTimer = 0.2F;
				}
				enemy.setPushVelocityZ(250.0F * ccMacros
						.CCRANDOM_0_1());
				applyDamage(enemy, (int) damage, sourceType,
						damageMultiplier, sourceIndex);
				if (enemy.hitPoints <= 0) {
					if (killNormally)
						killEnemy(enemy);
					else
						removeEnemy(enemy);
				}
				// The push is applied even when the hit has just killed the enemy. It points away
				// from the blast centre and is scaled to pushStrength.
				CGPoint away = CGPoint.ccpSub(
						enemy.getPosition(), center);
				enemy.setPushVelocity(CGPoint.ccpAdd(
						enemy.velocity,
						CGPoint.ccpMult(CGPoint.ccpNormalize(away),
								pushStrength)));
				enemy.isNewVelocity = true;
				// Enemies with behavior 3 keep their current vertical acceleration.
				if (enemy.behavior != 3)
					enemy.accelerationZ = enemy.gravityAcceleration;
			}
		}
	}

	private void fireGunIfTouched(Player player) {
		if (player.isTouched()) {
			player.gun.isTriggered = true;
			player.gun.triggerTimer = 0.0F;
		}
	}

	private void damagePlayer(Player player, int damage) {
		if (player.getPlayerState() == 3)
			GameState.sharedInstance().progressQuestsWithTag(6, -1, -1,
					player.getHeroType(), 2);
		// Every hit counts for at least a fortieth of max health, so for 200 max health the
		// minimum is 5.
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
			// The label shows what receiveDamage reports, while the indicator below uses the
			// damage before receiveDamage.
			if (damageTaken > 0) {
				String damageText = CCFormatter.format("%d", new Object[] { Integer
						.valueOf(damageTaken) });
				String fontName = "GentiumGunnar20.fnt";
				ccColor3B damageColor = GunnarExtensions.RED;
				addChild(DamageLabel.create(damageText, fontName, damageColor,
						labelPosition, 0.5F), 3000);
			}
			if (player.getPlayerState() == 3) {
				String blockedText = "BLOCKED";
				String fontName = "GentiumGunnar20.fnt";
				ccColor3B blockedColor = GunnarExtensions.WHITE;
				CGPoint blockedPosition = CGPoint.ccpAdd(labelPosition, CGPoint
						.ccp(0.0F, 16.0F * GameState.sharedInstance()
								.getScale()));
				addChild(DamageLabel.create(blockedText, fontName, blockedColor,
						blockedPosition, 0.3F), 3000);
			}
		}
		showDamageIndicator(appliedDamage, player.playerIndex);
		updateHud();
		updateHealthBar(player.playerIndex);
		if (player.health <= 0) {
			onPlayerDeath(player.playerIndex);
			// In coop the game ends only when both players are down. Otherwise a 12 count respawn
			// countdown starts.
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
		if (this.gameEnded)
			schedule("updateXPBars", 1.5F);
	}

	private boolean isInMeleeRange(Player player, Enemy enemy) {
		boolean bool = true;
		float width = player.sprite.getContentSize().width
				* player.getScaleX();
		// Direction 2 is never in range. Directions 1 and 3 only test one side, an eighth of the
		// sprite width past the player. Direction 0 needs the horizontal gap to be under a third
		// of the width.
		switch (player.getMeleeDirection()) {
		default:
			bool = false;
		case 0:
			break;
		case 1:
			return (player.getPosition().x - width / 8.0F < enemy
					.getPosition().x) ? bool : false;
		case 2:
			return false;
		case 3:
			return (width / 8.0F + player.getPosition().x > enemy
					.getPosition().x) ? bool : false;
		}
		return (MathLib.abs(player.getPosition().x
				- enemy.getPosition().x) < width / 3.0F) ? bool : false;
	}

	private boolean isArrowHitting(Projectile projectile,
			Enemy enemy) {
		boolean bool = false;
		// Only arrow and bolt projectiles aimed at this exact enemy count, and only while they are
		// above the target sprite's y.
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
				bool = true;
		return bool;
	}

	// Samples ten points along the segment from start to end.
	private boolean isNearTrajectory(CGPoint start,
			CGPoint end, CGPoint target, float radius) {
		boolean bool = false;
		CGPoint step = CGPoint.ccpMult(CGPoint.ccpSub(end,
				start), 0.1F);
		CGPoint sample = CGPoint.ccp(start.x, start.y);
		// The samples are start plus i tenths of the segment for i from 0 to 9, so the end point
		// itself is never tested.
		for (int i = 0;; i++) {
			if (i >= 10)
				return bool;
			if (CGPoint.ccpDistance(target, sample) < radius) {
				bool = true;
				break;
			}
			sample = CGPoint.ccpAdd(sample, step);
		}
		return bool;
	}

	private boolean updateMapIfChanged(boolean fade) {
		boolean bool = true;
		GameState.sharedInstance().updateMapForWave();
		// The map name is compared without regard to case. The method returns true only when the
		// map changed.
		if (!this.currentTrack.equalsIgnoreCase(GameState.sharedInstance()
				.currentMapName())) {
			this.currentTrack = GameState.sharedInstance().currentMapName();
			if (this.currentTrack.equalsIgnoreCase("castle"))
				;
			if (fade) {
				this.fadeLayer.setVisible(true);
				this.fadeLayer.setOpacity(1);
				this.fadeLayer.setColor(GunnarExtensions.BLACK);
				// The screen fades to black over 1.5 seconds, swaps the map through
				// doFadeUpdateMap while fully covered, then fades back over 2 seconds.
				CCSequence sequence = CCSequence
						.actions(CCFadeTo.action(1.5F, 255), CCCallFuncN
								.action(this, "doFadeUpdateMap"), CCFadeTo
								.action(2.0F, 0));
				this.fadeLayer.runAction(sequence);
			} else
				resetLevel();
		} else {
			bool = false;
		}
		return bool;
	}

	private Entity spawnEnemyGibs(Enemy enemy, int frameIndex) {
		String str = NSString.stringWithFormat("%s_gib",
				new Object[] { enemy.spriteName });
		Entity gib = spawnDebris(
				enemy.getPosition(),
				CGPoint.ccp(300.0F * MathLib.CCRANDOM_MINUS1_1(), 25.0F
						+ 50.0F * MathLib.CCRANDOM_MINUS1_1()),
				enemy.getZOrder(), frameIndex, "demons", str);
		// The gib takes the enemy's colour and scale.
		gib.sprite.setColor(enemy.sprite.getColor());
		gib.setScale(enemy.scaleX());
		// The gib starts up to a quarter of the enemy's height above the ground, and depth is
		// refreshed for that new height.
		gib.positionZ = (MathLib.CCRANDOM_0_1()
				* (enemy.sprite.contentSize().height) / 4.0F);
		updateDepth(gib, 0, 13, 100);
		return gib;
	}
}
