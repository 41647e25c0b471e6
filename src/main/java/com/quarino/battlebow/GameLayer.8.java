package com.quarino.battlebow;

import com.quarino.battlebow.entity.AlphaSpriteBatchNode;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import java.util.ArrayList;
import java.util.Iterator;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {

	/**
	 * Cached once so gun.weaponType can index it without copying values() every frame.
	 */
	public static final WeaponTypes weaponTypes[] = WeaponTypes.values();
	
	protected float hudScale;
	
	protected boolean inverseAiming;
	protected boolean displayDamageNumbers;
	
	protected ArrayList enemies;
	protected ArrayList projectiles;
	protected ArrayList effects;
	protected ArrayList players;
	
	protected Player player1;
	protected Player player2;
	
	protected CCSprite pauseButton;
	
	protected GameState game_state;
	
	protected String currentTrack;
	
	protected ArrayList ammoSprites;
	protected ArrayList actionBars;
	
	/**
	 * actionBars and players are matched by index, so actionBars needs at least as many entries as
	 * players.
	 */
	public void updateSpriteScales() {
		float scale;
		for(int i = 0; i < this.players.size(); i++) {
			final CCSprite sprite = (CCSprite) this.actionBars.get(i);
			final Player player = (Player)this.players.get(i);
			if(!player.gun.hasOvercharge) {
				if(player.gun.isCharging) {
					// Long charges fill from empty and force the bar white.
					if(player.gun.minChargeTime > 0.4f) {
						scale = MathLib.min(player.gun.chargeTimer/player.gun.minChargeTime, 1f);
						sprite.setColor(GunnarExtensions.WHITE);
					}
					else {
						// Short charges start the bar half full: chargeTimer 0.1 with
						// minChargeTime 0.2 gives 0.5 + 0.5 * 0.5 = 0.75.
						scale = 0.5f + 0.5f * MathLib.min(player.gun.chargeTimer/player.gun.minChargeTime, 1f);
					}
				}
				else {
					scale = 0;
				}
			}
			else {
				if(player.gun.isCharging) {
					scale = .5f * MathLib.min(player.gun.chargeTimer/player.gun.minChargeTime, 1f);
					if(player.gun.chargeTimer >= player.gun.minChargeTime) {
						// The overcharge bar fills in two halves: min 1 s, max 3 s and timer 2 s
						// gives 0.5 + 0.5 * 0.5 = 0.75.
						scale += .5f * MathLib.min((player.gun.chargeTimer-player.gun.minChargeTime)/(player.gun.maxChargeTime-player.gun.minChargeTime), 1f);
						// Some weapon types play the draw sound once, when the bar turns from yellow to white
						switch(access$2100()[weaponTypes[player.gun.weaponType].ordinal()]) {
							case 4:
							case 5:
							case 6:
								// This check must stay before the setColor(WHITE) below, otherwise
								// the sound would never play or would repeat every frame.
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
			// Dead players always show an empty bar.
			if(player.health <= 0) {
				scale = 0;
			}
			sprite.setScaleX(this.hudScale * scale);
		}
	}
	
	@Override
	public void onEnter() {
	    super.onEnter();
	    this.game_state.setCurrentGameScene(1);
	    this.game_state.hideAd();
	    //Will be execute only onetime
	    if((GameState.sharedInstance().getTutorialsShown() & 0x1000) == 0) {
	    	GameState.sharedInstance().addTutorialShown(0x1000);
	    	this.showTutorialHint(0x0010);
	    }
	    else if((GameState.sharedInstance().getTutorialsShown() & 0x0040) == 0) {
	    	GameState.sharedInstance().addTutorialShown(0x0040);
	    	this.showTutorialHint(0x000A);
	    }
	    // Clears charge, touch and aim state so input held when the scene was left does not carry
	    // over.
	    Iterator it = players.iterator();
		while(true) {
			if(!it.hasNext()) {
				break;
			}
			Player player = (Player) it.next();
			player.gun.isCharging = false;
			player.setTouched(false);
			player.tapTouch = -1;
			this.hideAimpoints(player.playerIndex);
		}
		// The settings map must hold both keys; a missing one unboxes null and throws.
		this.inverseAiming = (Boolean)(this.game_state.settings.get("kSettingInverseAiming"));
		this.displayDamageNumbers = (Boolean)(GameState.sharedInstance().settings.get("kSettingDisplayDamageNumbers"));
	}
	
	@Override
	public void onExit() {
		super.onExit();
	}
	
	protected AlphaSpriteBatchNode loadBulldemonBoss() {
		CCSpriteFrameCache frameCache = CCSpriteFrameCache.sharedSpriteFrameCache();
		// The frames must be registered before the batch node draws them.
		frameCache.addSpriteFrames("bulldemon_midboss.plist");
		AlphaSpriteBatchNode batchNode = AlphaSpriteBatchNode.batchNode("bulldemon_midboss.png");
		this.addChild(batchNode, 2000, 9);
		return batchNode;
	}
	
	protected boolean isBossWave() {
		// Boss waves are 4, 9, 14 and so on. The wave > 0 guard matters because Java's % keeps the
		// sign, so wave -1 gives -5 % 5 == 0.
		return (GameState.sharedInstance().getWave() > 0) && (((GameState.sharedInstance().getWave() - 4) % 5) == 0);
	}
	
	/**
	 * Enemies and projectiles hit this frame are handled here; removals are collected and applied
	 * at the end.
	 */
	public void checkProjectileCollisions() {
		ArrayList enemiesToRemove = new ArrayList();
		ArrayList projectilesToRemove = new ArrayList();
		ArrayList projectilesForHit = new ArrayList();
		ArrayList enemiesForHit = new ArrayList();
		
		for(int i = 0; i < this.projectiles.size(); i++) {
			Projectile projectile = (Projectile) this.projectiles.get(i);
			// The same three checks are repeated inside the enemy loop because handling a hit can
			// stick, remove or stop the projectile, after which it must not hit further enemies
			// this frame.
			if((projectile.physicsState != 1) &&
					(projectile.entityState != 2) &&
					(projectile.bounces > 0)) {
				boolean stopBouncing = false;
				for(int j = 0; j < this.enemies.size(); j++) {
					Enemy enemy = (Enemy) this.enemies.get(j); 
					// Skips enemies in state 10, enemies in state 1 during their first half
					// second, and enemies behind the ground.
					if(enemy.getEnemyState() != 10 &&
							!((enemy.getEnemyState() == 1) && (enemy.lifetime < .5D)) &&
							!(enemy.behindGround) &&
							(projectile.physicsState != 1) &&
							(projectile.entityState != 2) &&
							(projectile.bounces > 0)) {
						CGRect rect = enemy.sprite.getBoundingBox();
						// Insets the sprite box by a fraction on each side: width 100 with
						// spriteOffsetY 0.1 moves the origin by 10 and leaves a width of 80.
						rect.origin = CGPoint.ccpAdd(rect.origin, CGPoint.ccp(rect.size.width*enemy.spriteOffsetY, rect.size.height*enemy.hitboxScale));
						rect.size.width *= (1 - 2*enemy.spriteOffsetY);
						rect.size.height *= (1 - 2*enemy.hitboxScale);
						// Large enemies are only hit in the middle half of their height
						if((enemy.getScaleX()/this.game_state.getScaleForDevice()) > 0.8f) {
							rect.origin = CGPoint.ccpAdd(rect.origin, CGPoint.ccp(0, rect.size.height * 0.75f));
							rect.size.height *= 0.5f;
						}
						boolean isThreat;
						if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {
							// Lightning is tested against its path, using the enemy's width as the
							// tolerance, rather than by box overlap.
							isThreat = this.isNearTrajectory(projectile.getPosition(), projectile.forceVector, enemy.sprite.getPosition(), rect.size.width);
						}
						else {
							CGRect rect2 = projectile.sprite.getBoundingBox();
							rect2.origin = CGPoint.ccpAdd(projectile.getPosition(), CGPoint.ccpMult(rect2.origin, 0.5f));
							rect2.size.width *= projectile.getScaleX();
							rect2.size.height *= projectile.getScaleY();
							isThreat = CGRect.intersects(rect, rect2);
						}
						if(isThreat) {
							this.applyProjectileDamage(enemy, projectile);
							// Counted only on the first hit, so a piercing projectile adds one hit
							// per shot.
							if(projectile.hitCount == 0) {
								Player ownerPlayer = (Player) this.players.get(projectile.damage);
								ownerPlayer.setShotsHit(ownerPlayer.getShotsHit()+1);
							}
							projectile.hitCount++;
							if((projectile.typeTag == ProjectileTypes.kTagProjectileTypeArrow.ordinal()) || (projectile.typeTag == ProjectileTypes.kTagProjectileTypeSpreadArrow.ordinal())) {
								if(projectile.bounces > 0) {
									enemy.setPushVelocity(projectile.velocity);
									enemy.isNewVelocity = true;
								}
								// A surviving enemy stops the arrow. If it has already hit, it
								// lingers 3 s more; otherwise it sticks, keeping its offset from
								// the enemy in force.
								if(enemy.hitPoints > 0) {
									projectile.friction = 0.05f;
									projectile.bounces = 0;
									if(projectile.hit) {
										projectile.maxLife = projectile.lifetime + 3;
										projectile.entityState = 2;
									}
									else {
										projectile.physicsState = 1;
										projectile.target = enemy;
										projectile.force = CGPoint.ccpSub (
												projectile.getPosition(),
												enemy.sprite.getPosition());
									}
								}
								else if(enemy.hitPoints <= 0) {
									if((projectile.typeTag == ProjectileTypes.kTagProjectileTypeArrow.ordinal()) && (projectile.hitCount < 2)) {
										// An arrow that kills on its first hit flies on with 30%
										// of its bounces, truncated, and 85% of its speed: 3
										// bounces become (int)0.9 = 0, and 5 become 1.
										projectile.bounces = (int)(projectile.bounces * 0.3f);
										projectile.velocity = CGPoint.ccpMult(projectile.velocity, 0.85f);
										projectile.isNewVelocity = true;
									}
									else {
										projectile.physicsState = 1;
										projectile.target = enemy;
										projectile.force = CGPoint.ccpSub (
												projectile.getPosition(),
												enemy.sprite.getPosition());
										enemy.setPushVelocity(CGPoint.ccpMult(projectile.velocity, 1));
										enemy.setPushVelocityZ(200*GameState.sharedInstance().getScaleForDevice());
										enemy.accelerationZ = enemy.gravityAcceleration;
										enemy.isNewVelocity = true;
										enemy.velocityDamping = 1;
									}
								}
								// The stuck texture is swapped in only once the arrow is attached.
								// Half of plain arrows get the broken variant, randomly flipped.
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
								CGPoint dir = CGPoint.ccpNormalize(CGPoint.ccpSub(enemy.getPosition(), projectile.getPosition()));
								enemy.setPushVelocity(CGPoint.ccpMult (
										CGPoint.ccpAdd(projectile.velocity, CGPoint.ccpMult(dir, CGPoint.ccpLength(projectile.velocity))), 0.5f));
								enemy.setPushVelocityZ(200*GameState.sharedInstance().getScaleForDevice());
								if(enemy.behavior != 3) {
									enemy.accelerationZ = enemy.gravityAcceleration;
								}
								enemy.isNewVelocity = true;
								if(enemy.hitPoints > 0) {
									projectile.bounces = 0;
									projectile.rotDamping = 0.2f;
									projectile.velocityDamping = 0.2f;
									projectile.velocity = CGPoint.ccpMult(projectile.velocity, -0.5f);
									// Reflect the cannonball off the enemy
									projectile.velocity = CGPoint.ccpMult(CGPoint.ccpSub(CGPoint.ccpMult(CGPoint.ccpMult(dir, CGPoint.ccpDot(projectile.velocity, dir)), 2), projectile.velocity), 0.5f);
									projectile.isNewVelocity = true;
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
								// Grenade splash uses a fixed radius of 200.
								this.damageEnemiesNear (
										projectile.spawnIndex,
										projectile.getPosition(),
										projectile.weight,
										200f,
										projectile.spread,
										projectile.damage,
										projectile.typeTag);
								this.removeChild(projectile, true);
								projectile.entityState = 1;
								projectilesToRemove.add(projectile);
								MyAudioEngine.sharedEngine().playEffect(
										"SoundFX/Explosion1.wav",
										2);
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeBuckshot.ordinal()) {
								this.removeChild(projectile, true);
								projectile.entityState = 1;
								projectilesToRemove.add(projectile);
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeBolt.ordinal()) {
								projectile.bounces = 0;
								projectile.physicsState = 1;
								projectile.target = enemy;
								projectile.force = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition()); 
								CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage("Projectiles/bolt_stuck.png");
								projectile.sprite.setTexture(texture);
								MyAudioEngine.sharedEngine().playEffect(
										"SoundFX/Hit2.wav",
										2);
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeHeavyBolt.ordinal()) {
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
								projectile.bounces = 0;
								projectile.physicsState = 1;
								projectile.target = enemy;
								projectile.force = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition()); 
								MyAudioEngine.sharedEngine().playEffect(
										"SoundFX/Hit4.wav",
										2);
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeStickyBolt.ordinal()) {
								projectile.bounces = 0;
								projectile.maxLife = projectile.lifetime + 1;
								projectile.physicsState = 1;
								projectile.target = enemy;
								projectile.force = CGPoint.ccpSub(projectile.getPosition(), enemy.sprite.getPosition()); 
								MyAudioEngine.sharedEngine().playEffect(
										"SoundFX/Hit2.wav",
										2);
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {
								if((projectile.bounces > 0) && projectile.exploded) {
									this.fireLightningBall(enemy, projectile.damage);
									// Chain the lightning to at most two nearby enemies
									int shots = 0;
									for(Enemy other : (ArrayList<Enemy>)this.enemies) {
										if(other != enemy) {
											if(other.getEnemyState() != 10) {
												if(other.getEnemyState() != 1) {
													if(CGPoint.ccpLength(CGPoint.ccpSub(enemy.getPosition(), other.getPosition())) < 150*this.game_state.getScaleForDevice()) {
														this.shootAtEnemy(enemy, other, projectile.damage);
														shots++;
													}
												}
											}
										}
										// Checked after each enemy, so the chain stops at two
										// targets.
										if(shots >= 2) {
											break;
										}
									}
								}
								// Bounces are cleared only after the enemy loop, so lightning can
								// still hit every enemy it passes this frame.
								stopBouncing = true;
							}
							else if(projectile.typeTag == ProjectileTypes.kTagProjectileTypeFireball.ordinal()) {
								this.spawnFrameExplosion(projectile.getPosition(), CGPoint.ccp(0,0), (int)projectile.positionZ,
										"explosion", "circularhit", 3, 1, 0.06666666666666667f, true).sprite
										.setColor(ccColor3B.ccc3(255, 212, 170));
								enemy.setPushVelocity(projectile.velocity);
								enemy.isNewVelocity = true;
								this.damageEnemiesNear (projectile.spawnIndex,
										projectile.getPosition(),
										projectile.weight,
										100f,
										projectile.spread,
										projectile.damage,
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
										projectile.spawnIndex,
										projectile.getPosition(),
										projectile.weight,
										100f,
										projectile.spread,
										projectile.damage,
										projectile.typeTag,
										false);
								projectile.bounces = 0;
								this.removeChild(projectile, true);
								projectile.entityState = 1;
								projectilesToRemove.add(projectile);
								MyAudioEngine.sharedEngine().playEffect(
										"SoundFX/SorceressPsychoboltHit.wav",
										2);
							}
							// Anything stuck in a large enemy lives 2 s longer.
							if((projectile.physicsState == 1) && (enemy.getScale() > (0.6 * GameState.sharedInstance().getScaleForDevice()))) {
								projectile.maxLife = projectile.lifetime + 2;
							}
							// A projectile may be added here a second time. removeAll drops every
							// occurrence, so duplicates do no harm.
							if((enemy.hitPoints <= 0) && this.isArrowHitting(projectile, enemy)) {
								projectilesToRemove.add(projectile);
								this.removeChild(projectile, true);
							}
							// isDying keeps finishEnemy from running twice for the same enemy.
							if((enemy.hitPoints <= 0) && !enemy.isDying) {
								this.finishEnemy(enemy);
							}
						}
					}
				}
				if(stopBouncing) {
					projectile.bounces = 0;
				}
			}
		}
		// Ignition is run only after every collision has been resolved, each projectile paired
		// with the enemy stored at the same index.
		Iterator it = projectilesForHit.iterator();
		while(it.hasNext()) {
			Projectile projectile = (Projectile) it.next();
			int k = projectilesForHit.indexOf(projectile);
			Enemy enemy = (Enemy) enemiesForHit.get(k);  
			this.igniteEnemy(enemy, projectile.damage, projectile);
		}
		projectilesForHit.clear();
		enemiesForHit.clear();
		// Removals are applied only after iteration, so the indexed loops above never see the
		// lists shrink.
		this.projectiles.removeAll(projectilesToRemove);
		this.enemies.removeAll(enemiesToRemove);
	}
	
	public void replaceSceneWithLoadout(float delay) {
		// The shared reference is cleared before the scene is replaced.
		GameState.sharedInstance().setMainGameLayer(null);
		CCDirector.sharedDirector().replaceScene(LoadoutLayer.createScene());
	}
}
