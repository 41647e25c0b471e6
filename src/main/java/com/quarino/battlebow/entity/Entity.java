package com.quarino.battlebow.entity;

import com.quarino.battlebow.GameState;

import java.util.ArrayList;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;

/**
 * A body with pseudo-3D physics. The node's position is its place on the ground and positionZ
 * its height above it. Damping, rotDamping and friction are the fractions of speed kept per
 * second; friction acts only on the ground.
 */
public class Entity extends CCNode {
	public CCSprite sprite;
	public CCSprite shadowSprite;
	public String spriteName;
	public CCAnimation animation1;
	public CCAnimation animation2;
	/** Per animation, a list of Float time thresholds, one per frame. */
	public ArrayList anims = new ArrayList();
	public int animFrame;
	public int playingAnim;

	public CGPoint velocity = CGPoint.zero();
	public CGPoint acceleration = CGPoint.zero();
	public float positionZ;
	public float velocityZ;
	public float accelerationZ;
	public float gravityAcceleration = -1000.0f * GameState.sharedInstance().getScaleForDevice();
	public float maxVelocity = Float.MAX_VALUE;
	public float velocityDamping = 1.0f;
	public float rotDamping = 1.0f;
	public float rotVelocity;
	public float friction = 1.0f;
	public float bounciness = 0.5f;
	public float receivePushFactor = 1.0f;
	public float receivePushZFactor = 1.0f;
	public float lifetime;
	public float maxLife;
	/** Set when a velocity was given from outside; it replaces this step's acceleration. */
	public boolean isNewVelocity;
	public boolean behindGround;
	/** 1: stuck to something else, which moves it. */
	public int physicsState;
	/** 1: removed, 2: at rest. */
	public int entityState;

	public void applyPhysics(float dt) {
		accumulateForces(dt);
		if (!isNewVelocity)
			velocity = CGPoint.ccpAdd(velocity, CGPoint.ccpMult(acceleration, dt));
		isNewVelocity = false;
		velocityZ += accelerationZ * dt;
		clampVelocity(dt);
		setPosition(CGPoint.ccpAdd(getPosition(), CGPoint.ccpMult(velocity, dt)));
		positionZ += velocityZ * dt;
		setRotation(getRotation() + rotVelocity * dt);
		float keep = (float) Math.pow(velocityDamping, dt);
		if (positionZ <= 0)
			keep *= (float) Math.pow(friction, dt);
		velocity = CGPoint.ccpMult(velocity, keep);
		rotVelocity *= (float) Math.pow(rotDamping, dt);
		applyConstraints(dt);
	}

	public void accumulateForces(float dt) {
	}

	public void clampVelocity(float dt) {
		if (CGPoint.ccpLength(velocity) > maxVelocity)
			velocity = CGPoint.ccpMult(CGPoint.ccpNormalize(velocity), maxVelocity);
	}

	/**
	 * Keeps the body on the floor; on landing it bounces back up with bounciness of its speed.
	 */
	public void applyConstraints(float dt) {
		if (positionZ < 0) {
			positionZ = 0;
			velocityZ *= -bounciness;
		}
	}

	/**
	 * True when the body is past groundY, up in the background behind the ground.
	 */
	public boolean isAboveGround(int groundY) {
		return getPosition().y > groundY;
	}

	/**
	 * For sprites kept in a batch node outside this node: the sprite is drawn positionZ above the
	 * node, with its rotation and scale.
	 */
	public void copyValuesToSprite() {
		sprite.setPosition(CGPoint.ccp(getPosition().x, getPosition().y + positionZ));
		sprite.setRotation(getRotation());
		sprite.setScaleX(getScaleX());
		sprite.setScaleY(getScaleY());
	}

	/**
	 * Shows the frame spriteName + suffix + ".png", e.g. "fiend" and "_slash_2".
	 */
	public void displayFrame(String suffix) {
		sprite.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(spriteName + suffix + ".png"));
	}

	public void playAnimation(CCAnimation animation, boolean loop) {
		sprite.stopAllActions();
		CCAnimate animate = CCAnimate.action(animation, false);
		if (loop)
			sprite.runAction(CCRepeatForever.action(animate));
		else
			sprite.runAction(animate);
	}

	public void setPushVelocity(CGPoint pushVelocity) {
		velocity = CGPoint.ccpMult(pushVelocity, receivePushFactor);
	}

	public void setPushVelocityZ(float pushVelocityZ) {
		velocityZ = pushVelocityZ * receivePushZFactor;
	}
}
