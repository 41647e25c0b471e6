package com.quarino.battlebow;
import android.view.MotionEvent;

import com.badlogic.gdx.a.a;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Entity;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.hudelements.XPHudElement;
import com.quarino.battlebow.labels.AnnounceLabel;
import com.quarino.battlebow.labels.QuestUpdateLabel;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import java.util.ArrayList;
import java.util.Map;
import javax.microedition.khronos.opengles.GL10;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFuncBT;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCPropertyAction;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

import static org.cocos2d.types.CGPoint.ccp;
import static org.cocos2d.types.CGPoint.ccpAdd;
import static org.cocos2d.types.CGPoint.ccpLength;
import static org.cocos2d.types.CGPoint.ccpMult;
import static org.cocos2d.types.CGPoint.ccpSub;
import static org.cocos2d.utils.javolution.MathLib.CCRANDOM_0_1;
import static org.cocos2d.utils.javolution.MathLib.CCRANDOM_MINUS1_1;

public class GameLayer extends CCColorLayer implements MenuConfirmProtocol {
	protected boolean questsShown;
	
	protected ArrayList ammoSprites;
	protected ArrayList actionBars;


	protected ArrayList xpElements;
	
	protected ArrayList effectSprites;
	protected ArrayList overlaySprites;
	protected GameState gameState;

	protected ArrayList projectiles;
	protected ArrayList players;
	protected Player player1;
	protected Player player2;

	protected float slowTimer;
	private void updateAmmoVisibility()
	{
		GameState gs = GameState.sharedInstance();
		for ( int a = 0; a < players.size(); a++ )
		{
			HeroStat hs = gs.heroStatForSlot(a);
			CCSprite ammoSprite = (CCSprite) ammoSprites.get(a);
			// An ammo indicator shows only when more than one ammo type is unlocked. ammoSprites
			// must be in player order.
			ammoSprite.setVisible(hs.unlockedAmmo > 1);
		}
	}
	private void updateXpHud() {
        
        for (Player player : (ArrayList<Player>) players) {
            HeroStat hs = GameState.sharedInstance().heroStatForSlot(players.indexOf(player));
            XPHudElement xp = (XPHudElement) xpElements.get(players.indexOf(player));
            xp.xp = hs.xp;
            // The bonus is zeroed here and built up again by blessing payouts in grantKillXp.
            xp.bonus = 0;
        }

		
	}

	public void showAimpoints(int index) {
		Player player = (Player)players.get(index);
		// Dead players' aimpoints keep whatever visibility they had.
		if (player.health > 0)
		{
			CGSize winSize = CCDirector.sharedDirector().winSize();
			for (CCSprite node : (ArrayList<CCSprite>) player.getAimpoints()) {
				node.setVisible(true);
				float factor = 15;
				// Aimpoints sit along the aim vector from the gun, spaced by winHeight / 15 per
				// index. With a height of 320, index 2 lies 2 × 320 / 15 ≈ 42.7 aim-vector lengths
				// out.
				CGPoint pos = ccpAdd(player.getGunPosition(), ccpMult(player.getAimVector(), winSize.height * ((float)player.getAimpoints().indexOf(node))/factor));
				node.setPosition(pos);
				node.setRotation(GunnarExtensions.vectorToAngle(player.getAimVector()));
			}
		}
	}

    public void grantKillXp(int playerIndex, int xpReward)
    {
            Player player = (Player)players.get(playerIndex);
            player.setKills(player.getKills() + 1) ;

            updateHud();
            GameState gs = GameState.sharedInstance();
            HeroStat hs = gs.heroStatForSlot(playerIndex);
            // Heroes at level 40 still get the kill counted but earn no XP.
            if (hs.lvl < 40) {					
                int lvl = gs.getWave();
                int delta =  GunnarExtensions.reverseScale(lvl) - hs.lvl;

                // The first factor comes from a.a; the second is min(1, reverseScale(wave)/40) +
                // 1, which is at most 2. For example, reverseScale returning 20 gives 1.5, so a
                // reward of 10 becomes 15 times the first factor, truncated to int.
                int newXP = (int) (a.a(1+0.1f * delta ,0.1f, 2) * (MathLib.min(1,((float)GunnarExtensions.reverseScale(lvl))/40) + 1) * xpReward);
                // Every kill below the cap earns at least 1 XP.
                newXP = (int) MathLib.max(newXP, 1);

                if (gs.isBlessingActive()) {
                    // Fractional blessing bonus carries over between kills in slowTimer and is
                    // paid only once it reaches 1, rounded, then reset. For example, 3 XP at 0.2
                    // adds 0.6 and pays nothing; the next 3 XP kill brings it to 1.2, which pays 1
                    // and drops the 0.2.
                    slowTimer = (float) (slowTimer + newXP * gs.getBlessingBonusAmount());
                    if (slowTimer >= 1) {
                        slowTimer = MathLib.round(slowTimer);
                        newXP = (int) (newXP + slowTimer);
                        XPHudElement xp = (XPHudElement) xpElements.get(playerIndex);
                        xp.bonus = (int) (xp.bonus + slowTimer);
                        slowTimer = 0;
                    }				
                }
                // XP is only accumulated here; hs.lvl is not changed.
                hs.xp = hs.xp + newXP;
            }
    }





    public void handleTouchMove(MotionEvent event) {
        {
            int count = event.getPointerCount();
            for (int i = 0; i < count; i++) {
                CGPoint pos = CGPoint.ccp(event.getX(i), event.getY(i));
                CGPoint posGL = CCDirector.sharedDirector().convertToGL(pos);
                Player player = player1;

                // Outside coop every pointer goes to player1. In coop a pointer goes to player2
                // only if it matches player2's tapTouch.
                if (gameState.isCoop()) {

                    if ((player2.tapTouch == event.getPointerId(i))) {
                        player = player2;
                    }			
                }

                // Act only for the player that owns this pointer. Pointers belonging to no touched
                // player are ignored.
                if ((player.isTouched()) && (player.tapTouch == event.getPointerId(i))) {
                    player.setTapPosition(posGL);
                    CGPoint aimPoint = computeAimPoint(CCDirector.sharedDirector().convertToGL(pos), player.playerIndex, 0);

                    player.setAimVector(aimPoint);
                    showAimpoints(player.playerIndex);
                }
            }
        }
    }	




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
	// The light grows to 6× height over 0.5 s and is removed 1.6 s later.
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
			// The second light spins the other way and is mirrored.
			rotation *= -1;
			node.setFlipX(true);
		}
		action = CCRepeatForever.action( CCRotateBy.action(12, rotation));
		node.runAction(action);
		node.runAction(CCSequence.actions( CCPropertyAction.action(1f,"setScale", node.getScaleY(), 14 * 0.2f), CCCallFuncBT.action(node,"removeFromParentAndCleanup")));
		
		// Opacity is zeroed so the fade-in starts from transparent. The 0.25 s in and 0.75 s out
		// match the 1 s scale-up that removes the node.
		node.setOpacity(0); 
		action = CCSequence.actions(CCFadeIn.action(0.25f), CCFadeOut.action(0.75f));
		node.runAction(action); 

	}	
	
	MyAudioEngine.sharedEngine().playEffectWithVolume ("SoundFX/LevelupEffect.wav", 3, 2f);
	
	
}

public void showQuestComplete(Quest quest) 
{
	String text = CCFormatter.format("Quest Accomplished\n%s\n\nRewards:\n%d XP\n%d Gold",quest.questName, quest.xpReward,quest.goldReward);
	QuestUpdateLabel node = QuestUpdateLabel.create(text, "GentiumGunnar20.fnt", GunnarExtensions.MAROON, ccp(0, 0), 0.5f);
	node.replaceSprite("Shop/ShelfBackgroundHigh.png");
	addChild(node, 3000);  
}


/**
 * Order matters. Apply the wave scale first, then floor at 1, then the coop factor, then the
 * early-wave cuts, and copy maxHitPoints last. For example, at scale 0.5 in coop on wave 4, 10 HP
 * becomes 10, then 14, then 8 (×0.6), then 4 (×0.5).
 */
protected void scaleEnemyStats(Enemy enemy) {
	float scale = GunnarExtensions.sigmoidScale((float) GunnarExtensions.reverseScale(GameState.sharedInstance().getWave()));
			
	enemy.attackDamage = (int) (enemy.attackDamage * scale  * 2);
	enemy.attackDamage = (int) MathLib.max(enemy.attackDamage, 1);
	enemy.hitPoints = (int) (enemy.hitPoints * scale  * 2);
	
	enemy.hitPoints = (int) MathLib.max(enemy.hitPoints, 1);
	if (gameState.isCoop()) {
		// Coop raises damage, HP and score by about the square root of two, truncating each.
		enemy.attackDamage = (int) (enemy.attackDamage * 1.414f);
		enemy.hitPoints = (int) (enemy.hitPoints * 1.414f);										
		enemy.scoreValue = (int) (enemy.scoreValue *1.414f);
	}


	if ( GameState.sharedInstance().getWave() < 5 ) {
		enemy.attackDamage = (int) MathLib.max(1, enemy.attackDamage * 0.5f);
		enemy.hitPoints = (int) MathLib.max(1, enemy.hitPoints * 0.6f);
		if ( GameState.sharedInstance().getWave() == 4 ) {
			enemy.hitPoints = (int) MathLib.max(1, enemy.hitPoints * 0.5f);
		}
	}
	else if ( GameState.sharedInstance().getWave() < 7)
		enemy.attackDamage = (int) MathLib.min(enemy.attackDamage, 2);
	
	
	// Copied after every adjustment so the enemy starts at full health.
	enemy.maxHitPoints = enemy.hitPoints;
}


public void fireLightningBall(Enemy enemy, int damage)
{
	Projectile proj = Projectile.create(ProjectileTypes.kTagProjectileTypeLightningBall.ordinal());
	projectiles.add(proj);
	proj.setScale((proj.baseScale + enemy.getScale())/2.0f);
	// Enemy type 5 gets a 1.5× larger projectile.
	if (enemy.enemyType == 5) {
		proj.setScale(proj.getScale() * 1.5f);
	}
	proj.setPosition(enemy.getPosition());
	addChild(proj, 2000, 4);
	proj.damage = damage;
	proj.bounces = 0;
	proj.setRotation(CCRANDOM_MINUS1_1() *360);
	int rotationBase = (int) (1500 + 800 * CCRANDOM_0_1());
	// Spin is 1500–2300 degrees per unit time, with a random direction.
	proj.rotVelocity = (CCRANDOM_0_1() < 0.5f?-rotationBase : rotationBase); 
	proj.physicsState = 1;
	proj.target = enemy;
}


public void spawnFireFromProjectile(Enemy attacker, int damage, Projectile template)
{
	Projectile proj = Projectile.create(ProjectileTypes.kTagProjectileTypeFire.ordinal());
	projectiles.add(proj);
	proj.setScale((proj.baseScale + attacker.getScale())/2.0f);
	if (attacker.enemyType == 5) {
		proj.setScale(proj.getScale() * 1.5f);
	}
	if (attacker.enemyType == 4) {
		proj.setScale(proj.getScale() * 1.8f);
	}
	
	proj.setPosition(attacker.getPosition());
	proj.sprite.setOpacity (180);
	
	proj.sprite.setFlipX((CCRANDOM_0_1() < 0.5f));
	
	addChild(proj, 2000, 4);
	proj.damage = damage;
	proj.pierceCount = template.pierceCount;
	proj.frameIndex = template.frameIndex;
	proj.turnRate = 0;
	proj.maxLife = template.frameIndex;
	proj.bounces = 0;
	proj.physicsState = 1;
		proj.target = attacker;
	
}

public void shootAtEnemy(Enemy attacker, Enemy enemy, int playerId)
{
	Player player = (Player)players.get(playerId);
	Projectile proj = Projectile.create(player.gun.projectileType);
	
	projectiles.add(proj);
	proj.setScale(proj.baseScale);
	proj.setPosition(attacker.sprite.getPosition());
	addChild(proj, 2000, 4);
	
	
	
		CGPoint vBetween = ccpSub(enemy.sprite.getPosition(), attacker.sprite.getPosition());
		
		float power = player.gun.projectileSpeed;
		// Half the gun's bounce count, truncated: 3 gives 1 bounce. Enemies in state 10 get none.
		float bounces = player.gun.bounceCount * 0.5f;
				

	proj.damage = playerId;
	proj.velocity = ccpMult(vBetween, power);
	proj.isNewVelocity = true;
	proj.setRotation(GunnarExtensions.vectorToAngle(vBetween));
	proj.rotVelocity = 0;
	proj.bounces = (int) bounces;
	if (enemy.getEnemyState() == 10)
	proj.bounces = 0;
	proj.typeTag = player.gun.projectileType;
	proj.setAnchorPoint(ccp(0.5f, 0));
	proj.sprite.setAnchorPoint(ccp(0.5f, 0));
	proj.setScaleX(0.4f * gameState.getScale());
	// The sprite is anchored at its base and stretched from attacker to enemy: scaleY is distance
	// / 300, so a 600-unit gap gives 2.
	proj.setScaleY(ccpLength(ccpSub(enemy.sprite.getPosition(), attacker.sprite.getPosition()))/ 300);	
	proj.targetPosition = enemy.sprite.getPosition();
	proj.maxLife *= 1.5f;
	proj.hitCount = 1;
}
 

public void updateDepth( Entity entity , int skew, int base, int diff) {
	CGSize winSizeRaw = CCDirector.sharedDirector().winSize();
	// A lower screen position gives a larger val and so a larger vertexZ. For example, with height
	// 320, y 160, skew 0, base 100 and diff 200, val is 0.5 and z is 200.
	float val = (winSizeRaw.height - entity.getPosition().y + skew)/winSizeRaw.height;
	// Only write z when it moves by more than 2 units.
	if (MathLib.abs(entity.sprite.getVertexZ() -(diff*val + base)) > 2)
 	entity.sprite.setVertexZ(diff*val + base);
	
	
}


	@Override
	public void onConfirm(Map map) {
		// Unboxing requires both keys to be present in the map.
		int answer = (Integer) map.get("kConfirmEventAnswer");
		int index = (Integer) map.get("kConfirmEventIndex");
		ccMacros.CCLOGWARNING(logTag, "The answer was:" +answer);
		// Dialog 0 restarts only on answer 0. Dialogs 3 and 17 restart on any answer, and 12 opens
		// dialog 13. Any other index does nothing.
		if (index == 0) {
			if (answer == 0) {
				restartGame();
			}
		}
		else if (index == 3) {
			restartGame();	
		}
		else if (index == 12) {
			showDialog(13);
		}
		else if (index == 17) {
			restartGame();
		}
	}

 
	
	public void shootPlayer(CGPoint targetPosition, int index) {
		Player player = (Player)players.get(index);

		// States 1 and 5 block firing entirely: no shot, no sound, no shot count.
		if (player.getPlayerState() != 1 && player.getPlayerState() != 5) {

			// Cleared before firing and re-enabled below only while the touch is held on a weapon
			// that is not semi-automatic.
			player.gun.repeatFire = false;
			player.setTapPosition(targetPosition);	

			fireWeapon(targetPosition, player.playerIndex);

			player.gun.reloadTimer = 0;
			player.setPlayerState(2);
			player.displayFrame("_shoot_0");
			player.animFrame = 0;

			updateAimpoints(index);

			if (player.isTouched() && !player.gun.semiAutomatic) {
				player.gun.repeatFire = true;
			}


			// Counts every projectile of a multi-shot weapon, not one per trigger pull.
			player.setShotsFired(player.getShotsFired() + player.gun.shotsPerFire);


			// Weapon types without a code in this table play no sound.
			switch (getWeaponTypeCodes()[weaponTypes[player.gun.weaponType].ordinal()]) {
            case 1:
        MyAudioEngine.sharedEngine().playOnChannel ("SoundFX/CrossbowShootNormalBolt.wav", 1);
        break;
            case 2:
        MyAudioEngine.sharedEngine().playOnChannel ("SoundFX/CrossbowShoot.wav", 1);
        break;
            case 3:
        MyAudioEngine.sharedEngine().playOnChannel ("SoundFX/CrossbowShootHeavyBolts.wav", 1);
        break;
            case 4:
        MyAudioEngine.sharedEngine().playOnChannel ("SoundFX/BowShoot4.wav", 1);
        break;
            case 5:
        MyAudioEngine.sharedEngine().playOnChannel ("SoundFX/BowShootBurning.wav", 1);
        break;
            case 6:
        MyAudioEngine.sharedEngine().playOnChannel ("SoundFX/BowShoot4.wav", 1);
        break;
            case 7:
        MyAudioEngine.sharedEngine().playOnChannel ("SoundFX/CannoHeavyShoot1.wav", 1);
        break;
            case 8:
        MyAudioEngine.sharedEngine().playOnChannel ("SoundFX/CannonShoot1.wav", 1);
        break;
            case 9:
        MyAudioEngine.sharedEngine().playOnChannel ("SoundFX/CannonShoot2.wav", 1);
        break;
            case 10:
        MyAudioEngine.sharedEngine().playOnChannel ("SoundFX/SorceressLightning.wav", 1);
        break;
            case 11:
        MyAudioEngine.sharedEngine().playOnChannel ("SoundFX/FireballShoot.wav", 1);
        break;
            case 12:
        MyAudioEngine.sharedEngine().playOnChannel ("SoundFX/SorceressShootShort.wav", 1);
        break;

            default:
				break;
			}

			if (player.getRageTimer() > 0)
        MyAudioEngine.sharedEngine().playOnChannel ("SoundFX/RageEffect.wav", 6);
 	}

	}



public void setPlayerAimColor(ccColor3B color, int index) {	
	Player player = (Player)players.get(index);

	// Recolors only on an actual change.
	if (!GunnarExtensions.colorsEqual(color, player.getAimpointColor())) {	
		for (CCSprite node :  (ArrayList<CCSprite>) player.getAimpoints())
		{
			node.setColor(color);
		}			
		player.setAimpointColor(color);
	}
}


public void announceGetReady(float dt) {
	// Unscheduled first so the announcement runs only once.
	this.unschedule("announceGetReady");
	
	String message = "GET READY"; 
	String Font = "GentiumGunnarShadow30.fnt";
	ccColor3B color = GunnarExtensions.GREEN;
	CCNode node = AnnounceLabel.announce ( message, Font, color); 
	addChild(node, 3000);


	// Active quests are shown at most once per layer.
	if (!questsShown)
		showActiveQuests();
}
protected void playIntroSounds()
{
	// Stopped first so intro sounds do not overlap leftovers.
	MyAudioEngine.sharedEngine().stopAllSounds();
	MyAudioEngine.sharedEngine().playEffect ("SoundFX/LevelupEffect.wav", 3);
	MyAudioEngine.sharedEngine().playEffect ("SoundFX/FiendHurt2.wav", 0);
}


	
	
public void hideAimpoints(int index) {
	for (CCSprite node : (ArrayList<CCSprite>) ((Player)players.get(index)).getAimpoints()) {
		node.setVisible(false);
		node.setColor(GunnarExtensions.PALE_YELLOW);
	}

	player1.setAimpointColor(GunnarExtensions.PALE_YELLOW);

}
	
	public void showQuestProgress(Quest quest)
	{
		{

			String name = "GentiumGunnar20.fnt";
			CGPoint position = ccp(0,0);
			ccColor3B color = GunnarExtensions.FOREST;
			float scale = 0.5f;
			String text = CCFormatter.format("%s\nProgress: %d/%d",quest.questName, quest.count, quest.totalCount);
			QuestUpdateLabel node = QuestUpdateLabel.create(text, name, color, position, scale );
			addChild(node, 3000);
			


		}
		
	}
	 
	
	
	
	
	

	protected int currentWave;

	public static final WeaponTypes[] weaponTypes = WeaponTypes.values();
	private static final String logTag = GameLayer.class.getSimpleName();

	private static int[] projectileTypeCodes;

	// Lazily built lookup from projectile type ordinal to its switch case number.
	static int[] getProjectileTypeCodes() {
		int[] codes = projectileTypeCodes;
		if (codes == null) {
			codes = new int[ProjectileTypes.values().length];
			try {
				// Each entry is guarded on its own, so a constant absent from ProjectileTypes
				// leaves its slot 0 and only that entry is skipped.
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
			// The cache is published only after every entry is filled.
			projectileTypeCodes = codes;
		}
		return codes;
	}

}
