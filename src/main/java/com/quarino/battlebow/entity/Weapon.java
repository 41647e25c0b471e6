package com.quarino.battlebow.entity;

import com.quarino.battlebow.GameLayer;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.HeroStat;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.items.OverallStatsItem;

/**
 * A player's gun or melee weapon, of one of GameLayer.WeaponTypes. timeSinceFire is its clock: it
 * counts from the last shot, or from the moment the trigger went down, and measures both the
 * reload (fireInterval) and the charge (minChargeTime, maxChargeTime).
 */
public class Weapon {
	public int weaponType;
	public int projectileType;
	public int projectileCount = 1;
	public int damage;
	/** Splash damage around the hit; 0 for none. */
	public int splashDamage;
	/** Splash radius. */
	public float splashRadius;
	/** A burning arrow's fire: damage per second (burnDamage) for burnSeconds seconds. */
	public int burnDamage;
	public int burnSeconds;
	public float speed;
	public float range;
	public int maxTargets;
	public boolean chargeable;
	public boolean hasOvercharge;
	public boolean semiAutomatic;
	public boolean reloading;
	public boolean triggerDown;
	public float timeSinceFire;
	public float fireInterval;
	public float minChargeTime;
	public float maxChargeTime;

	/**
	 * Damage grows with the hero's level curve and with the damage of the equipped weapon item
	 * (slot 1 for melee, slot 0 for ranged) and jewellery.
	 */
	public Weapon(int type, HeroStat stat) {
		weaponType = type;
		OverallStatsItem items = stat.itemStatsSum;
		float scale = GameState.sharedInstance().getScaleForDevice();
		boolean melee = type > GameLayer.WeaponTypes.kTagWeaponUnused.ordinal();
		float points = (melee ? items.primaryDamage : items.secondaryDamage) + items.damage;
		float level = GunnarExtensions.sigmoidScale(stat.lvl);
		for (int i = 0; i < 3; i++) {
			if (GameState.weaponTypeFor(stat.heroType, i) == type)
				projectileType = GameState.projectileTypeFor(stat.heroType, i);
		}
		// damage per item damage point, projectile speed, seconds between shots
		float[] values;
		switch (GameLayer.weaponTypes[type]) {
		case kTagWeaponCrossbow: values = new float[] { 8, 700, 0.5f }; break;
		case kTagWeaponCrossbowSticky: values = new float[] { 5, 600, 0.7f }; splashRadius = 60; break;
		case kTagWeaponCrossbowHeavy: values = new float[] { 16, 800, 1.0f }; break;
		case kTagWeaponBow: values = new float[] { 10, 900, 0.2f }; break;
		case kTagWeaponBowBurning: values = new float[] { 8, 800, 0.2f }; burnSeconds = 3; break;
		case kTagWeaponBowSpread: values = new float[] { 6, 800, 0.2f }; projectileCount = 3; break;
		case kTagWeaponCannon: values = new float[] { 12, 500, 1.0f }; break;
		case kTagWeaponCannonGrenade: values = new float[] { 5, 400, 1.2f }; splashRadius = 80; break;
		case kTagWeaponCannonBuckshot: values = new float[] { 4, 600, 1.2f }; projectileCount = 5; break;
		case kTagWeaponStaffLightning: values = new float[] { 8, 0, 0.8f }; break;
		case kTagWeaponStaffFireball: values = new float[] { 6, 400, 1.0f }; splashRadius = 60; break;
		case kTagWeaponStaffPsychoBolt: values = new float[] { 8, 300, 0.8f }; splashRadius = 50; break;
		case kTagWeaponAxeArtilleryman: values = new float[] { 12, 0, 0 }; maxTargets = 3; break;
		case kTagWeaponSwordSorceress: values = new float[] { 8, 0, 0 }; maxTargets = 2; break;
		default: values = new float[] { 10, 0, 0 }; maxTargets = 2; break;
		}
		damage = (int) (points * level * values[0]);
		speed = values[1] * scale;
		fireInterval = values[2] / items.reloadFactor;
		// The action bar fills over minChargeTime: a bow's charge, the reload of the other guns.
		minChargeTime = fireInterval;
		if (splashRadius > 0)
			splashDamage = damage;
		splashRadius *= scale;
		if (burnSeconds > 0)
			burnDamage = damage / 4;
		if (melee)
			range = 60 * scale;
		// Bows charge while the trigger is held and shoot on release; cannons fire once per tap.
		if (type >= GameLayer.WeaponTypes.kTagWeaponBow.ordinal() && type <= GameLayer.WeaponTypes.kTagWeaponBowSpread.ordinal()) {
			chargeable = hasOvercharge = true;
			minChargeTime = 0.6f;
			maxChargeTime = 1.2f;
		}
		semiAutomatic = type >= GameLayer.WeaponTypes.kTagWeaponCannon.ordinal() && type <= GameLayer.WeaponTypes.kTagWeaponCannonBuckshot.ordinal();
	}
}
