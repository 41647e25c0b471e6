/*
 * Builds one of five enemy kinds from a type code: configure() sets its stats, sprite frames, walk
 * and sprint animations, and behaviour. It then multiplies its speeds and ranges by the device
 * scale and schedules think() every half second. move() runs a state machine on the shared state
 * field: dropping in, chasing, jump attacks, sprints, attacks, recovery and dying. Each state sets
 * acceleration, or velocity, for the Entity physics that the overridden accumulateForces,
 * clampVelocity and applyConstraints then adjust, cap and clamp. takeDamage lowers hit points and
 * calls die(), which enters the die state and grants kill XP through the parent GameLayer.
 */
package com.quarino.battlebow.entity;

import com.badlogic.gdx.math.MathUtils;
import com.quarino.battlebow.GameLayer;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.extensions.GunnarExtensions;

import java.util.ArrayList;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class Enemy extends Entity {
    /**
     * Type codes passed to create(); each switch in this class branches on enemyType against these
     * values.
     */
    private static final int kFiend = 1;
	private static final int kHarpy = 2;
	private static final int kBulldemon = 3;
    private static final int kBulldemonMidBoss = 4;
	private static final int kDemonLord = 5;
	
	public float spawnTimer;
    public boolean isDying;
    public int enemyType;
	public CGPoint lastPosition;
	public int maxHitPoints;
	public int behavior;
	protected int state;
	public ccColor3B tintColor;	
	
	public int hitPoints;
	public int scoreValue;
	
	// AI
	public int attackRange;
	public int attackDamage;
	public int separationRadius;
	public float stateTimer;
	public float recoveryTimer;
	public float cruiseSpeed;
	public float jumpSpeed;
	public float dropAcceleration;
	public float chaseAcceleration;
	public float walkFrameDelay;
	public int moveDirection;
	public int jumpCount;
	public float scaleFactor;
	public float heightOffset;
	public float spriteOffsetX; 
	public float spriteOffsetY; 
	public float hitboxScale; 
	
	// States
	private static final int kStateDrop = 1;
	private static final int kStateJumpAttack = 2;
	private static final int kStateChase = 3;
	private static final int kStateHeavyImpact = 5;
	private static final int kStateStun = 6;
	private static final int kStateAttack = 7;
    private static final int kStateSprint = 8;
	private static final int kStateGetUp = 9;
	private static final int kStateDie = 10; 
	
	// Behaviors
	private static final int kBehaviorJump = 1;
	private static final int kBehaviorSprint = 2;
	private static final int kBehaviorFly = 3;
	private static final int kBehaviorBoss = 4;
	
	// Move directions chosen in think()
	private static final int kMoveVertical = 0;
	private static final int kMoveLeft = 1;
	private static final int kMoveRight = 2;
	
	// Jump directions
	private static final int kJumpRight = 1;
	private static final int kJumpVertical = 2;
	private static final int kJumpLeft = 3;
	
	public float pulseTimer;
	public int pulseDirection;
	public int lastHitBy;
	
	public Entity lastCollider;
	public CGSize contentSize;
	
	public Player targetPlayer;
	
	public static Enemy create(int type){
		Enemy result = new Enemy(type);
		return result;
	}
	
	public Enemy(int type) { configure(type); }

	/**
	 * Fills every per-type field before setupSprite() runs, because setupSprite reads
	 * walkFrameDelay and behavior to build the animations.
	 */
	private void configure(int type) 
	{
		enemyType = type;
		
		// Walk and sprint animations use this many frames; only the harpy raises it to 3.
		int frameCount = 2; 
		
		// New enemies start in the drop state behind the ground; move() clears this flag once the
		// enemy crosses the ground line.
		behindGround = true;
		
		isDying = false;
		
		scoreValue = 6;
		
		jumpCount = 0;
		
 		pulseDirection = 1;
		
		recoveryTimer = 0;
		
		spawnTimer = 0;

		tintColor = GunnarExtensions.WHITE;
		
		switch (enemyType) {
		
			case kFiend:
			
				spriteName = "fiend";
				
				hitPoints = 100;
				attackDamage = 10;
				behavior = kBehaviorJump;
				state = kStateDrop;
				
				maxVelocity = 600;
				cruiseSpeed = 60;
				jumpSpeed = 300;
				dropAcceleration = 100;
				chaseAcceleration = 400;
				attackRange = 30; 
				
				scaleFactor = 1.0f;
				
				velocityDamping = 0.7f;
				separationRadius = 40;
				
				bounciness = 0.0f;
				
				maxLife = 10;
				
				spriteOffsetX = -0.25f;
				spriteOffsetY = 0.35f;
				hitboxScale = 0.45f;

				walkFrameDelay = 0.20f;
				
				break;
				
			case kHarpy:
			
				spriteName = "harpy";
				
				positionZ = 50; 
				
				receivePushZFactor = 0.0f;
				
				hitPoints = 80;
				attackDamage = 6;
				behavior = kBehaviorFly;
				state = kStateDrop;
				
				maxVelocity = 600;
				cruiseSpeed = 80;
				jumpSpeed = 300;
				dropAcceleration = 100;
				chaseAcceleration = 400;
				attackRange = 25; 
				
				scaleFactor = 1.0f;

				velocityDamping = 0.7f;
				separationRadius = 40;

				bounciness = 0.0f;
				
				maxLife = 10;

				spriteOffsetX = -0.1f;
				spriteOffsetY = 0.4f;
				hitboxScale = 0.35f;
				
				walkFrameDelay = 0.13f;

				frameCount = 3; 

				break;	
				
				
			case kBulldemon:
				
				spriteName = "bulldemon";
				
				hitPoints = 130;
				attackDamage = 13;
				behavior = kBehaviorSprint;
				state = kStateDrop;
				
				maxVelocity = 600;
				cruiseSpeed = 25;
				jumpSpeed = 300;
				dropAcceleration = 100;
				chaseAcceleration = 400;
				attackRange = 30; 
				
				scaleFactor = 1.0f;
				
				velocityDamping = 0.7f;
				separationRadius = 50;
				
				bounciness = 0.0f;
				
				maxLife = 10;

				spriteOffsetX = -0.3f;
				spriteOffsetY = 0.3f;
				hitboxScale = 0.35f;

				walkFrameDelay = 0.25f;
				
				receivePushFactor = 0.2f;
				receivePushZFactor = 0.0f;
								
				break;	
				
			case kBulldemonMidBoss:
				
				spriteName = "bulldemon_midboss";
				
				hitPoints = 100;
				attackDamage = 13;
				behavior = kBehaviorSprint;
				state = kStateDrop;
				
				maxVelocity = 600;
				cruiseSpeed = 25;
				jumpSpeed = 300;
				dropAcceleration = 50;
				chaseAcceleration = 400;
				attackRange = 30; 
				
				scaleFactor = 1.0f;
				
				velocityDamping = 0.7f;
				separationRadius = 80;
				
				bounciness = 0.0f;
				
				maxLife = 10;

				spriteOffsetX = -0.3f;
				spriteOffsetY = 0.3f;
				hitboxScale = 0.35f;

				walkFrameDelay = 0.35f;
				
				receivePushFactor = 0.2f;
				receivePushZFactor = 0.0f;
								
				break;
				
			case kDemonLord:
				
				spriteName = "demonlord";
				
				hitPoints = 9000;
				attackDamage = 28;
				behavior = kBehaviorBoss;
				state = kStateDrop;
				
				maxVelocity = 50;
				cruiseSpeed = 20;
				jumpSpeed = 0;
				dropAcceleration = 50;
				chaseAcceleration = 200;
				attackRange = 120; 
				
				scaleFactor = 3.6f;
				
				velocityDamping = 0.7f;
				separationRadius = 90;
				
				bounciness = 0.0f;

				maxLife = 10;
				
				spriteOffsetX = -0.4f;
				spriteOffsetY = 0.25f;
				hitboxScale = 0.45f;
				
				walkFrameDelay = 0.45f;
				
				receivePushFactor = 0;
				
				receivePushZFactor = 0;
				
				scoreValue = 333;
				
				break;
		}
		
		lastCollider = null;
		
		// Must run after the switch, since spriteName, walkFrameDelay and behavior come from the
		// chosen case.
		setupSprite(spriteName, frameCount);
				
		loadAnimations();
		
		// think() then runs on a 0.5 second interval, separately from move().
		schedule("think", 0.5f);
		
		// Every case sets maxLife to 10, so each enemy ends with 20.
		maxLife *= 2;
		
		// Scaling happens after setupSprite, so the frame delays stay unscaled. Integer fields
		// such as attackRange are truncated by the compound assignment: for example, 25 at scale
		// 1.5 becomes 37.
		maxVelocity *= GameState.sharedInstance().getScaleForDevice();
		
		cruiseSpeed *= GameState.sharedInstance().getScaleForDevice();
		
		attackRange *= GameState.sharedInstance().getScaleForDevice();
		
		jumpSpeed *= GameState.sharedInstance().getScaleForDevice();
		chaseAcceleration *= GameState.sharedInstance().getScaleForDevice();
		dropAcceleration *= GameState.sharedInstance().getScaleForDevice();
		separationRadius *= GameState.sharedInstance().getScaleForDevice();
	}

	/**
	 * Returns the damage actually applied. A dying enemy takes none, and the demon lord takes none
	 * outside the get-up state.
	 */
	public int takeDamage(int amount, int slot) {
		int result = amount;
		
		if (state == kStateDie) {
			result = 0;
		}
		else if(enemyType == kDemonLord && state != kStateGetUp) {
			result = 0;
        }
		else {
			hitPoints -= result;
			
			if (hitPoints <= 0) {
				die("_dead", slot);
				// hitPoints is now zero or negative, so adding it trims the result to the points
				// that were left: for example, 30 HP hit for 50 leaves -20 and returns 30.
				result += hitPoints;
			}
			else {
				if(enemyType == kDemonLord) {
					displayFrame("_hurt_0");
				}
                // A hurt sound plays on about 40% of non-lethal hits; r then picks between two
                // clips for types that have a pair.
                if((MathUtils.random(1.0f) > 0.6f)) {
                    float r = MathUtils.random(1.0f);
                    switch(enemyType) {
                        case kFiend: {
                            if(r < 0.5f) {
	                            MyAudioEngine.sharedEngine().playEffect("SoundFX/DemonUah.wav", 0, 0.8f);
                            } else {
	                            MyAudioEngine.sharedEngine().playEffect("SoundFX/DemonLow.wav", 0, 0.8f);
                            }
                            break;
                        }
                        case kHarpy: {
	                        MyAudioEngine.sharedEngine().playEffect("SoundFX/HarpyAppear.wav", 0, 0.8f);
                            break;
                        }
                        case kBulldemon: case kBulldemonMidBoss: {
                            if(r < 0.5f) {
	                            MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonHurt.wav", 0, 0.8f);
                            } else {
	                            MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonHurt2.wav", 0, 0.8f);
                            }
                            break;
                        }
                        case kDemonLord: {
	                        MyAudioEngine.sharedEngine().playEffect("SoundFX/EndbossHurt.wav", 0);
                            break;
                        }
                    }
                }
			}
			// Recorded even on a lethal hit, so a later fall death in accumulateForces credits the
			// same slot.
			lastHitBy = slot;
		}
		
		return result;
	}
	
	/**
	 * Rebuilds anims from empty on each call. The demon lord fills four entries, the fiend and the
	 * bulldemons two, and the harpy one.
	 */
	public void loadAnimations() {
		anims.clear();
		// The index runs 0 to 3, and each type adds entries only for the indices it handles, so
		// anims ends up in index order.
		for(int i = 0; i < 4; i++){
			switch (enemyType) {
				case kDemonLord:
					switch (i) {
						case 0:
							ArrayList <Float> a0 = new ArrayList<Float>();
							a0.add(0.60f);
							a0.add(0.85f);
							anims.add(a0);
							break;
						case 1:
							ArrayList <Float> a1 = new ArrayList<Float>();
							a1.add(0.10f);
							anims.add(a1);
							break;
						case 2:
							ArrayList <Float> a2 = new ArrayList<Float>();
							a2.add(0.80f);
							anims.add(a2);
							break;
						case 3: {
							ArrayList<Float> a3 = new ArrayList<Float>();
							a3.add(1.00f);
							anims.add(a3);
							break;
						}
					}
					break;
				case kFiend: {
					switch (i) {
						case 0:
							ArrayList <Float> a0 = new ArrayList<Float>();
							a0.add(0.40f);
							a0.add(0.60f);
							a0.add(0.80f);
							anims.add(a0);
							break;
						case 1:
							ArrayList <Float> a1 = new ArrayList<Float>();
							a1.add(0.15f);
							a1.add(0.30f);
							anims.add(a1);
							break;
					}
					break;
				}
				case kBulldemon:
				case kBulldemonMidBoss: {
					switch (i) {
						case 0:
							ArrayList <Float> a0 = new ArrayList<Float>();
							a0.add(0.40f);
							a0.add(0.60f);
							anims.add(a0);
							break;
						case 1:
							ArrayList <Float> a1 = new ArrayList<Float>();
							a1.add(0.15f);
							a1.add(0.30f);
							anims.add(a1);
							break;
					}
					break;
				}
				case kHarpy:
					switch (i) {
						case 0:
							ArrayList <Float> a0 = new ArrayList<Float>();
							a0.add(0.15f);
							a0.add(0.30f);
							anims.add(a0);
							break;
					}
					break;
			}
		}
	}
	
	public void setupSprite(String spriteName, int frameCount) {
		this.spriteName = spriteName;
		// The visible sprite starts on walk frame 0; frames are looked up by name in the shared
		// sprite frame cache, so the sheet must already be loaded.
		sprite = AlphaSprite.spriteWithFrameName(CCFormatter.format("%s_walk_%d.png", spriteName, 0), true);
		
		ArrayList <CCSpriteFrame> frames = new ArrayList<CCSpriteFrame> ();		
		for(int i = 0; i < frameCount; i++)	{
			CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(CCFormatter.format("%s_walk_%d.png", spriteName, i));
			frames.add(frame);
		}
				
		// The random term adds up to 0.05 s to each frame delay, so enemies of one type animate at
		// slightly different speeds.
		animation1 = CCAnimation.animation("walk", walkFrameDelay + MathUtils.random(1.0f) * 0.05f, frames);

		// Only sprint enemies get animation2; the frame list is cleared and refilled with the
		// sprint frames, and move() plays it on entering the sprint state.
		if (behavior == kBehaviorSprint)
        {
            frames.clear();
            
            for (int i = 0; i < frameCount; i++)
            {
                CCSpriteFrame frame =
                	CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(CCFormatter.format("%s_sprint_%d.png", spriteName, i));
                frames.add(frame);
            }
          
            animation2 = CCAnimation.animation("sprint", walkFrameDelay + MathUtils.random(1.0f) * 0.05f, frames);
        }
        
        sprite.runAction(CCRepeatForever.action(CCAnimate.action(animation1, false)));
 				
		// Cached size used by the position clamps and the wall-distance tests in move().
		contentSize = sprite.getContentSize();
	}
	
	@Override
	public void accumulateForces(float timeDelta) {
		// Nothing here applies while dropping in; move() drives that phase itself.
		if (state != kStateDrop) {
			// A non-flying, non-boss enemy that crosses back above the ground line is killed as a
			// fall and credited to lastHitBy. The threshold is 15 scaled units past ground height
			// while alive and 15 before it while dying. Setting behindGround first stops this from
			// firing twice.
			if(isAboveGround((int)(GameState.sharedInstance().getMainGameLayer().getGroundHeight() + (state != kStateDie ? 15.0f : -15.0f) * GameState.sharedInstance().getScaleForDevice())) && (!behindGround) && (behavior != kBehaviorFly && behavior != kBehaviorBoss || state == kStateDie)) {
				behindGround = true;
				if (state != kStateDie) {
					die("_walk_0", lastHitBy);
					GameState.sharedInstance().progressQuests(0, enemyType, GameLayer.ProjectileTypes.kTagDeathTypeFall.ordinal(), GameState.sharedInstance().heroStatForSlot(lastHitBy).heroType);
				}
			}
			// Grounded enemies in the air (positionZ above 0) lose planar acceleration, so a jump
			// keeps the velocity it started with.
			if (state != kStateDie && (behavior != kBehaviorFly && positionZ > 0)) {
				acceleration = CGPoint.ccp(0, 0);
			}
		}
	}
	
	@Override
	public void applyConstraints(float timeDelta) {
		
		// Base constraints are skipped only for a dying enemy already behind the ground.
		if (!behindGround || state != kStateDie) {
			super.applyConstraints(timeDelta);
		}
		
		// Clamping and separation apply only while alive and when physicsState is not 1.
		if ((physicsState != 1) && state != kStateDie) {
			CGSize winSize = CCDirector.sharedDirector().winSize();
			
			if (!GameState.sharedInstance().getMainGameLayer().isWallDisabled()) {
				if (enemyType != kDemonLord) {
					// The lower y bound is the player–enemy wall, minus positionZ, plus a quarter
					// of the scaled sprite height; the upper bound is half a sprite above the
					// screen top.
					setPosition(CGPoint.ccpClamp(getPosition(), CGPoint.ccp(0, (float)(GameState.sharedInstance().getMainGameLayer().getPlayerEnemyWall() - positionZ * 1 + contentSize.height * 0.25 * getScaleY())), CGPoint.ccp (winSize.width, winSize.height + contentSize.height / 2)));
				}
				else {
					// While the demon lord is behind the ground, its lower bound drops by twice
					// its scaled height.
					float moveDown = behindGround ? contentSize.height * 2 * getScaleY() : 0;
					setPosition(CGPoint.ccpClamp(getPosition(), CGPoint.ccp(0, (float)(GameState.sharedInstance().getMainGameLayer().getPlayerEnemyWall() + contentSize.height * 0.5 * getScaleY() - moveDown)), CGPoint.ccp (winSize.width, winSize.height + contentSize.height)));
				}
			}
			else {
				// With the wall disabled, enemies may go as low as one screen height below the
				// origin.
				setPosition(CGPoint.ccpClamp(getPosition(), CGPoint.ccp(0, -1 * winSize.height), CGPoint.ccp (winSize.width, winSize.height + contentSize.height)));
			}
			
			ArrayList <Enemy> enemies = GameState.sharedInstance().getMainGameLayer().getEnemies();
			
			// Separation: each live, landed pair closer than separationRadius moves apart by half
			// their offset per second of timeDelta, and boss-behaviour enemies are never pushed.
			// For example, a 20-unit gap at dt 0.016 moves each enemy 0.16 units.
			for(Enemy enemy : enemies) {
				if ((this != enemy) && (enemy.state != kStateDie) && (enemy.state != kStateDrop) && (state != kStateDrop)) {
					CGPoint direction = CGPoint.ccpSub(enemy.getPosition(), getPosition());
                   
                    if (CGPoint.ccpLength(direction) < separationRadius) {
                        if (behavior != kBehaviorBoss) {
                        	setPosition(CGPoint.ccpSub(getPosition(), CGPoint.ccpMult(direction, 0.5f * timeDelta)));
                        }
                         
                        if (enemy.behavior != kBehaviorBoss) {
                        	enemy.setPosition(CGPoint.ccpAdd(enemy.getPosition(), CGPoint.ccpMult(direction, 0.5f * timeDelta)));
                        }
                    }
				}
			}
		}
	}
	
	public void playGibSound() {
		if (MathLib.CCRANDOM_0_1() < 0.5f) {
			MyAudioEngine.sharedEngine().playEffect("SoundFX/Gib1.wav", 0);
		}
		else {
			MyAudioEngine.sharedEngine().playEffect("SoundFX/Gib2.wav", 0);
		}
	}
	
	/**
	 * Stops the walk loop so the death frame stays shown, and restores tintColor to undo any
	 * low-health pulse from updateColors.
	 */
	public void die(String deathFrame, int slot) {
		sprite.stopAllActions();
		displayFrame(deathFrame);
		
		setEnemyState(kStateDie);
		
		lifetime = 0;
		
		// Vertical gravity makes the corpse fall in z.
		accelerationZ = gravityAcceleration;
		sprite.setColor(tintColor);

		// The parent must be the GameLayer; XP equals scoreValue, which is 6 for most types and
		// 333 for the demon lord.
		GameLayer gl = (GameLayer)getParent();
		gl.grantKillXp(slot, scoreValue);
	}

	public void playDeathSound() {
		switch (enemyType) {
			case kFiend:
				if (MathLib.CCRANDOM_0_1() < 0.5f) {
					// Volume is drawn between 0.4 and 0.9; the harpy case below uses 0.2 to 0.5.
					MyAudioEngine.sharedEngine().playEffect("SoundFX/FiendDie.wav", 0, MathLib.CCRANDOM_0_1() * 0.5f + 0.4f);
				}
				else {
					MyAudioEngine.sharedEngine().playEffect("SoundFX/FiendDie2.wav", 0, MathLib.CCRANDOM_0_1() * 0.5f + 0.4f);
				}
				break;
				
			case kHarpy:
				if (MathLib.CCRANDOM_0_1() < 0.5f) {
					MyAudioEngine.sharedEngine().playEffect("SoundFX/HarpyDie2.wav", 0, MathLib.CCRANDOM_0_1() * 0.3f + 0.2f);
				}
				else {
					MyAudioEngine.sharedEngine().playEffect("SoundFX/HarpyDie.wav", 0, MathLib.CCRANDOM_0_1() * 0.3f + 0.2f);
				}
				break;
				
			case kBulldemon:
			case kBulldemonMidBoss:
                MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonDie.wav", 0,
                                                             MathLib.CCRANDOM_0_1() * 0.5f + 0.4f);
				break;
				
			case kDemonLord:
				MyAudioEngine.sharedEngine().playEffect("SoundFX/EndbossHumm.wav", 0, 1.0f);
				break;
		}
	}
	
	@Override
	public void clampVelocity(float timeDelta) {
		// Chasing is capped at cruiseSpeed, so chaseAcceleration only sets how fast that speed is
		// reached. Every other state is capped at maxVelocity, including jump attack, die and
		// heavy impact in the else branch. For example, a fiend chasing at length 100 is rescaled
		// to 60 before device scaling.
		if ((state != kStateJumpAttack) && (state != kStateDie) && (state != kStateHeavyImpact)) {
			if (state == kStateChase) {
				if (CGPoint.ccpLength(velocity) > cruiseSpeed) {
					velocity = CGPoint.ccpMult(CGPoint.ccpNormalize(velocity), cruiseSpeed);
				}
			}
			else {
				if (CGPoint.ccpLength(velocity) > maxVelocity) {
					velocity = CGPoint.ccpMult(CGPoint.ccpNormalize(velocity), maxVelocity);
	 			}
	 		}
	    }
	 	else {
	 		if (CGPoint.ccpLength(velocity) > maxVelocity) {
				velocity = CGPoint.ccpMult(CGPoint.ccpNormalize(velocity), maxVelocity);
			}
	 	}
	}
	
	public int getEnemyState() {
		return state;
	}
	
	@Override
	public boolean isAboveGround(int groundHeight) {
		// Adds the shadow sprite's y offset, scaled by scaleY, to the node's y before comparing
		// with the given height.
		return (getPosition().y + shadowSprite.getPosition().y * getScaleY() > groundHeight);
	}
	
	public void move(float timeDelta) {
		// Dropping enemies accelerate upward in y at dropAcceleration, drawn at vertexZ 9, until
		// they pass 15 scaled units short of ground height. They then switch to chase, and the
		// shadow is shown at vertexZ 11.
		if (state == kStateDrop) {
			acceleration = CGPoint.ccp(0, dropAcceleration);
			
			sprite.setVertexZ(9);
		
			if(isAboveGround((int)(GameState.sharedInstance().getMainGameLayer().getGroundHeight() - 15.0f * GameState.sharedInstance().getScaleForDevice()))) {
				
				behindGround = false; 
				
				setEnemyState(kStateChase);
				
                if(shadowSprite != null){
					shadowSprite.setVertexZ(11);
				}

				shadowSprite.setVisible(true);

			}	
		}
		else if (state == kStateJumpAttack) {
			acceleration = CGPoint.ccp(0, 0);
			
			// stateTimer counts time in the air; the jump ends when positionZ returns to 0 or
			// below.
			stateTimer += timeDelta;
						
			if (positionZ <= 0) {
				setEnemyState(kStateChase);
				
				playAnimation(animation1, true);
				
				MyAudioEngine.sharedEngine().playEffect("SoundFX/FiendLandHard.wav", 0, 0.5f);
			}
		}
		else if (state == kStateAttack) {
			// Attacking freezes the enemy; isNewVelocity flags the overwritten velocity.
			acceleration = CGPoint.ccp(0, 0);
			velocity = CGPoint.ccp(0, 0);
			isNewVelocity = true;
		}
		else if (state == kStateChase) {
			if (behavior == kBehaviorJump) {
				// Jump chance per call is 1%, or 3% once jumpCount reaches 4. A jump also needs
				// the enemy not above the ground line minus 20, and more than 80 scaled units away
				// from the wall line.
				float jumpChance = jumpCount >= 4 ? 0.03f : 0.01f;
		
				if (MathUtils.random(1.0f) < jumpChance && !isAboveGround((int)(GameState.sharedInstance().getMainGameLayer().getGroundHeight() - 20.0f * GameState.sharedInstance().getScaleForDevice()))) {
					CGSize winSize = CCDirector.sharedDirector().winSize();
					
					if (MathLib.abs(getPosition().y - GameState.sharedInstance().getMainGameLayer().getPlayerEnemyWall() - contentSize.getHeight() * 0.25 * getScale()) > 80 * GameState.sharedInstance().getScaleForDevice()) {
						int jumpDirection = 0;
						float r = MathUtils.random(1.0f);
						
						// 40% jump right unless beyond 80% of the screen width, 40% jump left
						// unless within 20% of it, 20% straight down. For example, r = 0.3 at x =
						// 90% of the width jumps left.
						if (r < 0.4) {
							jumpDirection = getPosition().x < winSize.width * 0.8 ? kJumpRight : kJumpLeft;
						} else if (r < 0.8) {
							jumpDirection = getPosition().x > winSize.width * 0.2 ? kJumpLeft : kJumpRight;
						} else {
							jumpDirection = kJumpVertical;
						}
						
						if (jumpDirection == kJumpRight) {
							velocity = CGPoint.ccp(jumpSpeed, 0);
							isNewVelocity = true;
						} else if (jumpDirection == kJumpLeft) {
							velocity = CGPoint.ccp(jumpSpeed * -1, 0);
							isNewVelocity = true;
						} else {
							velocity = CGPoint.ccp(0, jumpSpeed * -1);
							isNewVelocity = true;
						} 
						
						setEnemyState(kStateJumpAttack);
						stateTimer = 0;
						velocityZ = jumpSpeed;
						accelerationZ = gravityAcceleration;
						displayFrame("_jump_0");
						MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonAttack.wav", 0);
						// Returning skips the chase steering below, so the jump velocity is not
						// overridden on this call.
						return;
					}
                }
			}
            else if (behavior == kBehaviorSprint) {
				float sprintChance = 0.01f;
                
                // A 1% chance per call, and only when more than 80 scaled units from the wall
                // line, starts a 0.8 s sprint straight down at cruiseSpeed.
                if (MathUtils.random(1.0f) < sprintChance && MathLib.abs(getPosition().y - GameState.sharedInstance().getMainGameLayer().getPlayerEnemyWall() - contentSize.getHeight() * 0.25f * getScale()) > 80.0f * GameState.sharedInstance().getScaleForDevice()) {
                    setEnemyState(kStateSprint);
                    
                    playAnimation(animation2, true);
                    
                    recoveryTimer = 0.8f;
                    
                    velocity = CGPoint.ccp(0, cruiseSpeed * -1); 
                    isNewVelocity = true;
                     
                    if (MathUtils.random(1.0f) < 0.5f) {
                        if (MathUtils.random(1.0f) < 0.5f) {
                            MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonRun.wav", 0, 0.8f);
                        }
                        else {
                            MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonRun2.wav", 0, 0.8f);
                        }
                    }
                    return;
                }
            }
			
			// targetPlayer is cached. When it is unset, it becomes player 1 or, in co-op,
			// whichever player's head is nearer, while the local variable stays player 1.
			Player player = targetPlayer;
			
			if(player == null) {
				player = ((GameLayer)getParent()).getPlayer();
				
				if (player != null) {
					if (GameState.sharedInstance().isCoop()) {
						Player player2 = ((GameLayer)getParent()).getPlayer2(); 
						
						if (CGPoint.ccpLength(CGPoint.ccpSub(player.headPosition, getPosition())) < CGPoint.ccpLength(CGPoint.ccpSub(player2.headPosition, getPosition())))
							targetPlayer = player;
						else  {
							targetPlayer = player2; 
						}
					}
					else {
						targetPlayer = player;
					}
				}
			}
			
			// If the checked player is dead, retarget to a living player, or clear the target if
			// both are dead.
			if (player != null && player.health <= 0) {
				Player player1 = ((GameLayer)getParent()).getPlayer();
				Player player2 = ((GameLayer)getParent()).getPlayer2();

				if (player1.health > 0) {
					targetPlayer = player1;
				} else if (player2 != null && player2.health > 0) {
					targetPlayer = player2;
				}
				else { targetPlayer = null; } 
			}
			
			if (enemyType == kDemonLord) {
				// The demon lord attacks when its target is within attackRange of a point a
				// quarter of its scaled height below its position.
				if (targetPlayer != null && CGPoint.ccpDistance(targetPlayer.getPosition(), CGPoint.ccp(getPosition().x, (float)(getPosition().y - contentSize.getHeight() * 0.25 * getScale()))) < attackRange) {
					setEnemyState(kStateAttack);
					displayFrame("_rest_0");
				}
			}
			
			// No target gives straight down. Within 80 scaled units of the wall line, the enemy
			// steers at the target's head. Farther away, moveDirection picks a diagonal (flatter,
			// 2 to 1, for flyers) or steers at the head when vertical.
			CGPoint direction = targetPlayer == null ? CGPoint.ccp(0, -1) : 
					(MathLib.abs(getPosition().y - GameState.sharedInstance().getMainGameLayer().getPlayerEnemyWall() - contentSize.height * 0.25 * getScale()) < 80 * GameState.sharedInstance().getScaleForDevice()) ? CGPoint.ccpSub(targetPlayer.headPosition, sprite.getPosition()) :
					moveDirection == kMoveLeft ? (behavior == kBehaviorFly) ? CGPoint.ccpNormalize(CGPoint.ccp(-2, -1)) : CGPoint.ccpNormalize(CGPoint.ccp(-1, -1)) :
					moveDirection == kMoveRight ? (behavior == kBehaviorFly) ? CGPoint.ccpNormalize(CGPoint.ccp(2, -1)) : CGPoint.ccpNormalize(CGPoint.ccp(1, -1)) :
					CGPoint.ccpSub(targetPlayer.headPosition, sprite.getPosition());
					
			// The direction is normalized, so only chaseAcceleration sets the magnitude;
			// clampVelocity then limits the speed to cruiseSpeed.
			acceleration = CGPoint.ccpMult(CGPoint.ccpNormalize(direction), chaseAcceleration);
		}
        else if (state == kStateSprint) {
			// Sprint pushes downward at 105% of chaseAcceleration, or 102.5% when jumpCount is
			// exactly 4, until recoveryTimer runs out.
			float pct = jumpCount == 4 ? 1.025f : 1.05f;
			
            acceleration = CGPoint.ccpMult(CGPoint.ccpNormalize(CGPoint.ccp(0, -1)), pct * chaseAcceleration);
            
            recoveryTimer -= timeDelta;
            if (recoveryTimer <= 0) {
                setEnemyState(kStateChase);
                playAnimation(animation1, true);
            }
        }
		else if (state == kStateHeavyImpact) {
			// Heavy impact and get-up both hold still and count recoveryTimer down, then return to
			// chase with the walk animation.
			acceleration = CGPoint.ccp(0, 0);
			
			recoveryTimer -= timeDelta;
			
			if (recoveryTimer <= 0) {
				setEnemyState(kStateChase);
				playAnimation(animation1, true);
			}
		}
		else if (state == kStateGetUp) {
			acceleration = CGPoint.ccp(0, 0);
			
			recoveryTimer -= timeDelta;
			
			if (recoveryTimer <= 0) {
				setEnemyState(kStateChase);
				playAnimation(animation1, true);
			}
		} 
		else if (state == kStateDie) {
			// Dying enemies still behind the ground keep accelerating upward in y by
			// gravityAcceleration; others stop accelerating.
			if(behindGround) {
				acceleration = CGPoint.ccp(0, gravityAcceleration);
			}
			else {
				acceleration = CGPoint.ccp(0, 0);
			}
		}
		else if (state == kStateStun) {
			acceleration = CGPoint.ccp(0, 0);
			
			// A stunned boss is also held at zero velocity; other stunned enemies keep their
			// velocity under the stun friction.
			if (behavior == kBehaviorBoss) {
				velocity = CGPoint.ccp(0, 0);
				isNewVelocity = true;
			}
		}
		
	}

	public void setEnemyState(int newstate) {
		// A heavy impact is ignored while stunned or already in heavy impact. Every accepted state
		// sets friction: 0.01 dying, 0.005 heavy impact, 0.2 stunned and 0.1 otherwise.
		if (!((state == kStateStun && newstate == kStateHeavyImpact) || (state == kStateHeavyImpact && newstate == kStateHeavyImpact))) {
			state = newstate;
			
			if (state == kStateDie) {
				friction = 0.01f;
			}
			else if (state == kStateHeavyImpact) {
				friction = 0.005f;
			}
			else if (state == kStateStun) {
				friction = 0.2f;
			}
			else {
				friction = 0.1f;
			}
		}
	}
	
	public void think(float timeDelta) {
		// Each call has a 50% chance to reroll the direction, and only while chasing. Sprint and
		// boss enemies always go vertical. The others go vertical half the time, otherwise to a
		// uniform pick of 0 to 2, so vertical comes up two thirds of the time.
		if (MathUtils.random(1.0f) < 0.5 && state == kStateChase) {
			if (behavior == kBehaviorSprint) {
				moveDirection = kMoveVertical;
			}
            else if (behavior == kBehaviorBoss){
                moveDirection = kMoveVertical;
            }
			else {
				moveDirection = MathUtils.random(1.0f) < 0.5 ? kMoveVertical : MathUtils.floor(MathUtils.random(1.0f) * 3.0f);
			}
		}
	}
	
	public void updateColors(float dt) {
		float maxDelta = 0.5f;
		// Apply special effects dependent on current hitpoint state
		if(hitPoints < maxHitPoints * 0.5f && hitPoints > 0) {
			
			// Urgency level is dependent on how much life you have left
			int deltaColor = 60;
			if(hitPoints < maxHitPoints * 0.25f) {
				maxDelta = 0.2f;
				deltaColor = 100;
			}
			
			// pulseTimer bounces between 0 and maxDelta, reversing at each end. That is 0.5 below
			// half health and 0.2 below a quarter, so the pulse quickens as health drops.
			pulseTimer += pulseDirection * dt;
			if(pulseTimer > maxDelta) {
				pulseDirection = -1;
				pulseTimer = maxDelta;
			} else if(pulseTimer < 0) {
				pulseDirection = 1;
				pulseTimer = 0;
			}
			
			// Green and blue drop by up to deltaColor at the pulse peak: for example, white at
			// pulseTimer 0.25 of 0.5 with deltaColor 60 gives 225. Channels are floored at 0.
			sprite.setColor(
				new ccColor3B(
						(int) MathLib.max(tintColor.r - (pulseTimer/maxDelta), 0),
						(int) MathLib.max(tintColor.g - deltaColor * (pulseTimer/maxDelta), 0),
						(int) MathLib.max(tintColor.b - deltaColor * (pulseTimer/maxDelta), 0)
				)
			);
		}
	}
}
