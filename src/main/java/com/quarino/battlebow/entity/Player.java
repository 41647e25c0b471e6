package com.quarino.battlebow.entity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.HeroStat;
import com.quarino.battlebow.extensions.GunnarExtensions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

/**
 * The hero of one player slot, standing at the bottom of the screen. GameLayer drives its
 * animation and weapons. Player states: 0 stand, 1 melee, 2 shooting, 3 block, 4 hurt, 5 dead.
 * Melee directions: 0 up, 1 right, 2 down (block), 3 left.
 */
public class Player extends Entity {
	public int playerIndex;
	public int health;
	public CGPoint headPosition;
	public Weapon gun;
	public Weapon meleeWeapon;
	public int meleeState;
	/** Pointer id of the finger that aims, -1 for none. */
	public int tapTouch = -1;
	public long touchBeganTimestamp;

	private int heroType;
	private int maxHealth;
	private ArrayList<Integer> inventory;
	private int playerState;
	private int meleeDirection;
	private float timeSinceMeleeAttack;
	private int rage;
	private int rageTimer;
	private int kills;
	private int shotsFired;
	private int shotsHit;
	private boolean touched;
	private CGPoint tapPosition;
	private CGPoint tapBeganPosition;
	private boolean usingBottomAiming;
	private boolean usingGamepad;
	private CGPoint aimVector;
	private ArrayList aimpoints = new ArrayList();
	private ccColor3B aimpointColor;

	/**
	 * The hero chosen for the slot, from the sheet heroes.plist. In coop slot 0 stands on the left
	 * half and slot 1 on the right half of the screen.
	 */
	private Player(int slot) {
		playerIndex = slot;
		HeroStat stat = GameState.sharedInstance().heroStatForSlot(slot);
		heroType = stat.heroType;
		maxHealth = (int) (100.0f * GunnarExtensions.sigmoidScale(stat.lvl) * stat.itemStatsSum.healthFactor);
		health = maxHealth;
		spriteName = GameState.heroTypeName(heroType);
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("heroes.plist");
		sprite = CCSprite.sprite(spriteName + "_stand.png", true);
		addChild(sprite);
		float scale = GameState.sharedInstance().getScaleForDevice();
		setScale(0.5f * scale);
		CGSize winSize = CCDirector.sharedDirector().winSize();
		float x = GameState.sharedInstance().isCoop() ? winSize.width * (0.25f + 0.5f * slot) : winSize.width / 2;
		setPosition(CGPoint.ccp(x, 60.0f * scale));
		headPosition = CGPoint.ccp(x, 60.0f * scale + 0.3f * sprite.getContentSize().height * getScaleY());
		// Frame time thresholds: melee up, right, block, left, then shoot and hurt.
		for (int i = 0; i < 6; i++)
			anims.add(new ArrayList<Float>(i == 2 ? Arrays.asList(0.1f, 0.2f, 0.3f, 0.6f) : Arrays.asList(0.06f, 0.12f, 0.18f, 0.3f)));
		updateInventory();
		gun = giveWeaponOfType(GameState.weaponTypeFor(heroType, 0));
		meleeWeapon = giveWeaponOfType(GameState.swordTypeFor(heroType));
	}

	/**
	 * The values saved in GameLayer.json, to be restored with loadRestoreValuesFrom. A null map
	 * gives a player without health.
	 */
	public Player(Map saved) {
		if (saved != null) {
			health = ((Number) saved.get("health")).intValue();
			maxHealth = ((Number) saved.get("maxHealth")).intValue();
			rage = ((Number) saved.get("rage")).intValue();
			kills = ((Number) saved.get("kills")).intValue();
			shotsFired = ((Number) saved.get("shotsFired")).intValue();
			shotsHit = ((Number) saved.get("shotsHit")).intValue();
		}
	}

	public static Player playerWithIndex(int slot) {
		return new Player(slot);
	}

	/**
	 * What GameLayer.json keeps of a player; the node itself is not written.
	 */
	@JsonValue
	public Map savedValues() {
		Map values = new HashMap();
		values.put("health", health);
		values.put("maxHealth", maxHealth);
		values.put("rage", rage);
		values.put("kills", kills);
		values.put("shotsFired", shotsFired);
		values.put("shotsHit", shotsHit);
		return values;
	}

	public void loadRestoreValuesFrom(Player saved) {
		health = saved.health;
		rage = saved.rage;
		kills = saved.kills;
		shotsFired = saved.shotsFired;
		shotsHit = saved.shotsHit;
	}

	/**
	 * Blocking (state 3) absorbs 90% of the damage and armour a share of the rest. A hit that is
	 * not blocked interrupts standing or shooting with the hurt animation. Returns the damage
	 * taken.
	 */
	public int receiveDamage(int damage) {
		float taken = damage * 100.0f / (100.0f + GameState.sharedInstance().heroStatForSlot(playerIndex).itemStatsSum.armor);
		if (playerState == 3)
			taken *= 0.1f;
		int damageTaken = MathLib.round(taken);
		health -= damageTaken;
		if (playerState == 0 || playerState == 2) {
			playerState = 4;
			animFrame = 0;
			timeSinceMeleeAttack = 0;
			displayFrame("_hurt_0");
		}
		return damageTaken;
	}

	public Weapon giveWeaponOfType(int type) {
		return new Weapon(type, GameState.sharedInstance().heroStatForSlot(playerIndex));
	}

	/**
	 * The ranged weapon types the hero has unlocked.
	 */
	public void updateInventory() {
		inventory = new ArrayList<Integer>();
		for (int i = 0; i < GameState.sharedInstance().heroStatForSlot(playerIndex).unlockedAmmo; i++)
			inventory.add(GameState.weaponTypeFor(heroType, i));
	}

	public ArrayList<Integer> getInventory() {
		return inventory;
	}

	public CGPoint getGunPosition() {
		return CGPoint.ccpAdd(getPosition(), CGPoint.ccp(0, 0.1f * sprite.getContentSize().height * getScaleY()));
	}

	public CGPoint getHeadPosition() {
		return headPosition;
	}

	public int getMaxHealth() {
		return maxHealth;
	}

	public int getHeroType() {
		return heroType;
	}

	public int getPlayerState() {
		return playerState;
	}

	public void setPlayerState(int playerState) {
		this.playerState = playerState;
	}

	public int getMeleeDirection() {
		return meleeDirection;
	}

	public void setMeleeDirection(int meleeDirection) {
		this.meleeDirection = meleeDirection;
	}

	public float getTimeSinceMeleeAttack() {
		return timeSinceMeleeAttack;
	}

	public void setTimeSinceMeleeAttack(float timeSinceMeleeAttack) {
		this.timeSinceMeleeAttack = timeSinceMeleeAttack;
	}

	public int getRage() {
		return rage;
	}

	public void setRage(int rage) {
		this.rage = rage;
	}

	/** Seconds of frenzy left. */
	public int getRageTimer() {
		return rageTimer;
	}

	public void setRageTimer(int rageTimer) {
		this.rageTimer = rageTimer;
	}

	public int getKills() {
		return kills;
	}

	public void setKills(int kills) {
		this.kills = kills;
	}

	public int getShotsFired() {
		return shotsFired;
	}

	public void setShotsFired(int shotsFired) {
		this.shotsFired = shotsFired;
	}

	public int getShotsHit() {
		return shotsHit;
	}

	public void setShotsHit(int shotsHit) {
		this.shotsHit = shotsHit;
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}

	public CGPoint getTapPosition() {
		return tapPosition;
	}

	public void setTapPosition(CGPoint tapPosition) {
		this.tapPosition = tapPosition;
	}

	public CGPoint getTapBeganPosition() {
		return tapBeganPosition;
	}

	public void setTapBeganPosition(CGPoint tapBeganPosition) {
		this.tapBeganPosition = tapBeganPosition;
	}

	public boolean isUsingBottomAiming() {
		return usingBottomAiming;
	}

	public void setUsingBottomAiming(boolean usingBottomAiming) {
		this.usingBottomAiming = usingBottomAiming;
	}

	public boolean isUsingGamepad() {
		return usingGamepad;
	}

	public void setUsingGamepad(boolean usingGamepad) {
		this.usingGamepad = usingGamepad;
	}

	/** Unit vector from the gun towards the aim. */
	public CGPoint getAimVector() {
		return aimVector;
	}

	public void setAimVector(CGPoint aimVector) {
		this.aimVector = aimVector;
	}

	public ArrayList getAimpoints() {
		return aimpoints;
	}

	public void setAimpoints(ArrayList aimpoints) {
		this.aimpoints = aimpoints;
	}

	public ccColor3B getAimpointColor() {
		return aimpointColor;
	}

	public void setAimpointColor(ccColor3B aimpointColor) {
		this.aimpointColor = aimpointColor;
	}
}
