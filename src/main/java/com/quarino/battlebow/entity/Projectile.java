/*
 * A projectile entity whose type index picks its lifetime, damping, base scale and sprite-flip
 * rate in configure. The Lightning, LightningBall and Fire types also build a looping sprite
 * animation. typeTag is written by configure and then read by createEffectAnimation,
 * accumulateForces and think, so configure must set it before any of those run. For the psycho
 * bolt, a scheduled think picks the nearest eligible enemy into target, and accumulateForces
 * steers toward it until the target falls below the projectile. A spent cannonball above ground
 * height sets behindGround, which makes applyConstraints skip the base constraints.
 */
package com.quarino.battlebow.entity;

import com.badlogic.gdx.math.MathUtils;
import com.quarino.battlebow.GameLayer;
import com.quarino.battlebow.GameLayer.ProjectileTypes;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;

import java.util.ArrayList;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.utils.CCFormatter;

public class Projectile extends Entity{
	
    public float splashRadius;
    public float critChance;
    public int playerIndex;
    /**
     * Written by think for psycho bolts; accumulateForces clears it once the target is no longer
     * above the projectile.
     */
    public Entity target;
    /**
     * Base scale from configure, multiplied by the device scale at the end of configure.
     */
    public float scale;
    public AlphaSpriteBatchNode effectBatch;
    public CGPoint stickOffset;
    public int damage;
    public boolean hit;
    /**
     * Seconds since the last horizontal flip; updateAnim resets it to 0 on each flip.
     */
    public float flipTimer;
    /**
     * Seconds between sprite flips; 0 turns flipping off.
     */
    public float flipInterval;
    public int burnSeconds;
    public boolean exploded;
    public int burnDamage;
    public int hitCount;
    /**
     * Ordinal of ProjectileTypes, compared against .ordinal() values throughout.
     */
    public int typeTag;
    public float burnTimer;
    public int splashDamage;
    public CGPoint beamEnd;

    /**
     * type indexes GameLayer.projectileTypes, so it must be a valid index into that array.
     */
    public Projectile(int type) {
    	super();
    	this.stickOffset = CGPoint.ccp(0, 0);
    	this.beamEnd = CGPoint.ccp(0, 0);
    	// Runs last, so that stickOffset and beamEnd already exist when configure runs type-specific
    	// setup such as think(0).
    	this.configure(type);
	}
    
    public static Projectile create(int type) {
		return new Projectile(type);
    }
    
    /**
     * Chooses the sprite name and effect sheet from typeTag, puts the first frame in a new batch
     * node, and loops a 2-frame animation (3 for Lightning). configure must set typeTag before
     * calling this.
     */
    public void createEffectAnimation () {
    	this.spriteName = "lightning";
    	// MathUtils.random(1f) is in [0,1], so this runs at 12 to 18 frames per second, a delay of
    	// about 0.083 to 0.056 s.
    	float delay = 1.0f / (12f + MathUtils.random(1f) * 6f);
    	String effectName = "";
    	int frames = 2;
    	if (this.typeTag == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {
    		this.spriteName = "lightning_beam";
    		effectName = "lightning_fx";
    		frames = 3;
    	} else if (this.typeTag == ProjectileTypes.kTagProjectileTypeLightningBall.ordinal()) {
    		this.spriteName = "lightning_ball";
    		effectName = "lightning_fx";
    	} else if (this.typeTag == ProjectileTypes.kTagProjectileTypeFire.ordinal()) {
    		this.spriteName = "fire";
    		effectName = "explosion";
    		// Fire animates far slower, at 3 to 4 frames per second, a delay of 0.333 to 0.25 s.
    		delay = (1.0f / (3f + MathUtils.random(1f) * 1f));
    	}
    	this.effectBatch = AlphaSpriteBatchNode.batchNode(CCFormatter.format("Effects/%s.png", effectName));
    	this.sprite = CCSprite.sprite(CCFormatter.format("%s_0.png", spriteName), true);
    	this.effectBatch.addChild(this.sprite);
    	this.addChild(this.effectBatch);
    	this.effectBatch.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
    	ArrayList<CCSpriteFrame> frameArray = new ArrayList<>();
    	// Frames are named "<spriteName>_0.png" upward and must already be in the shared sprite
    	// frame cache.
    	for (int i = 0; i < frames; i++) {
    		frameArray.add(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(CCFormatter.format("%s_%d.png", spriteName, i)));
    	}
    	this.animation1 = CCAnimation.animation("anim", delay, frameArray);
    	CCRepeatForever action = CCRepeatForever.action(CCAnimate.action(this.animation1, false));
    	this.sprite.runAction(action);
    }
    
    @Override
    public void accumulateForces(float dT) {
    	// Only psycho bolts and cannonballs change acceleration here; every other type keeps the
    	// acceleration it already has.
    	if (this.typeTag == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
    		if (this.target != null) {
    			CGPoint targetPoint = CGPoint.ccp(this.target.getPosition().x, this.target.getPosition().y);
    			if (targetPoint.y > this.getPosition().y) {
    				// Aims at the target position plus its shadow sprite's position, with a fixed
    				// magnitude of 150 times the device scale, e.g. 300 at a device scale of 2.
    				this.acceleration = CGPoint.ccpMult(CGPoint.ccpNormalize(CGPoint.ccpSub(CGPoint.ccpAdd(targetPoint, this.target.shadowSprite.getPosition()), this.getPosition())), GameState.sharedInstance().getScaleForDevice() * 150f);
    			} else {
    				// Homing stops for good once the target is at or below the projectile's
    				// height; the next frames take the no-target branch.
    				this.target = null;
    			}
    		} else {
    			// With no target, the bolt accelerates along its own heading, so it speeds up in a
    			// straight line.
    			this.acceleration = CGPoint.ccpMult(CGPoint.ccpNormalize(this.velocity), GameState.sharedInstance().getScaleForDevice() * 150f);
    		}
    		this.setRotation(GunnarExtensions.toSpriteRotation(CGPoint.ccpNormalize(this.velocity)));
    	} else if (this.typeTag == ProjectileTypes.kTagProjectileTypeCannonball.ordinal()) {
    		// Once its damage is used up and the cannonball is above ground height, it switches to
    		// falling behind the ground. accelerationZ is seeded from gravity only once, and
    		// horizontal acceleration becomes zero.
    		if (this.damage <= 0 && this.isAboveGround((int)GameState.sharedInstance().getMainGameLayer().getGroundHeight())) {
    			if (!this.behindGround) {
    				this.accelerationZ = this.gravityAcceleration;
    				this.behindGround = true;
    			}
    			this.acceleration = CGPoint.ccp(0, this.accelerationZ);
    		}
    	}
    }
    
    @Override
    public void applyConstraints(float dT) {
	    // A cannonball that has dropped behind the ground skips the base constraints so it can
	    // fall past ground level.
	    if (!this.behindGround) {
	        super.applyConstraints(dT);
	    }
    }
    
    /**
     * Resets target and flipInterval and sets scale to 0.5 first, so a reused projectile does not
     * keep settings from an earlier type. The default case keeps whatever lifetime and damping the
     * projectile already had.
     */
    public void configure(int type) {
    	this.typeTag = type;
    	this.target = null;
    	this.flipInterval = 0;
    	this.scale = 0.5f;
    	switch (GameLayer.projectileTypes[type]) {
			case kTagProjectileTypeCannonball:
				this.maxLife = 6f;
				this.velocityDamping = 0.99f;
				this.rotDamping = 0.5f;
				break;
			case kTagProjectileTypeArrow:
				this.maxLife = 50f;
				this.velocityDamping = 0.99f;
				this.rotDamping = 1f;
				break;
			case kTagProjectileTypeBurningArrow:
				this.maxLife = 50f;
				this.velocityDamping = 0.99f;
				this.rotDamping = 1f;
				break;
			case kTagProjectileTypeGrenade:
				this.maxLife = 6f;
				this.velocityDamping = 0.91f;
				this.rotDamping = 0.5f;
				break;
			case kTagProjectileTypeBuckshot:
				this.scale = 0.7f;
				this.maxLife = 6f;
				this.velocityDamping = 0.99f;
				this.rotDamping = 0.5f;
				break;
			case kTagProjectileTypeSpreadArrow:
				this.maxLife = 50f;
				this.velocityDamping = 0.99f;
				this.rotDamping = 1f;
				break;
			case kTagProjectileTypeBolt:
				this.maxLife = 50f;
				this.velocityDamping = 0.99f;
				this.rotDamping = 1f;
				break;
			case kTagProjectileTypeStickyBolt:
				this.maxLife = 50f;
				this.velocityDamping = 0.99f;
				this.rotDamping = 1f;
				this.flipInterval = 0.15f;
				break;
			case kTagProjectileTypeHeavyBolt:
				this.maxLife = 50f;
				this.velocityDamping = 0.99f;
				this.rotDamping = 1f;
				break;
			case kTagProjectileTypeLightning:
				this.scale = 1.0f;
				this.maxLife = 0.5f;
				this.velocityDamping = 0.99f;
				this.rotDamping = 1f;
				this.createEffectAnimation();
				break;
			case kTagProjectileTypeFireball:
				this.maxLife = 3f;
				this.velocityDamping = 0.99f;
				this.rotDamping = 1f;
				this.flipInterval = 0.15f;
				break;
			case kTagProjectileTypePsychoBolt:
				this.scale = 0.15f;
				this.maxLife = 6f;
				this.velocityDamping = 0.99f;
				this.rotDamping = 1f;
				this.flipInterval = 0.15f;
				// Runs think every 0.2 s, and once right away, so the bolt has a target on its
				// first physics step.
				this.schedule("think", 0.2f);
				this.think(0);
				break;
			case kTagProjectileTypeLightningBall:
				this.scale = 0.7f;
				this.maxLife = 0.8f;
				this.velocityDamping = 0.99f;
				this.rotDamping = 1f;
				this.createEffectAnimation();
				break;
			case kTagProjectileTypeFire:
				this.scale = 0.55f;
				this.maxLife = 3f;
				this.velocityDamping = 0.99f;
				this.rotDamping = 1f;
				this.createEffectAnimation();
				break;
			case kTagProjectileTypeRock:
				this.maxLife = 10f;
				// The strongest damping of any type; the grenade's 0.91 is next.
				this.velocityDamping = 0.6f;
				this.rotDamping = 1f;
				this.scale = 0.4f;
				break;
			default:
				break;
    	}
    	// For example, buckshot at a device scale of 2 ends at 0.7 × 2 = 1.4.
    	this.scale = this.scale * GameState.sharedInstance().getScaleForDevice();
    }
    
    // Homing projectiles pick the nearest eligible enemy as their target.
    public void think(float dT) {
    	if (this.typeTag == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
    		// -1 means no candidate has been found yet. The distance is stored truncated to an
    		// int. If no enemy qualifies, target keeps its previous value.
    		int closestDistance = -1;
        	for (Enemy enemy : GameState.sharedInstance().getMainGameLayer().getEnemies()) {
    			if (enemy.state != 10 && enemy.state != 1 && enemy.enemyType != 5) {
    				float distance = CGPoint.ccpDistance(this.getPosition(), enemy.getPosition());
    				if (distance < closestDistance || closestDistance == -1) {
    					closestDistance = (int) distance;
    					this.target = enemy;
    				}
    			}
    		}
    	}
    }
    
    /**
     * Toggles flipX whenever the accumulated time passes flipInterval. With an interval of 0.15
     * and frames of 0.1 s, the flip happens on the second frame at 0.2 s, and the 0.05 s left over
     * is dropped.
     */
    public void updateAnim(float dT) {
    	if (this.flipInterval != 0) {
    		this.flipTimer += dT;
    		if (flipTimer > flipInterval) {
    			this.flipTimer = 0;
    			this.sprite.setFlipX(!this.sprite.getFlipX());
    		}
    	}
    }
    
}
