package com.quarino.battlebow.items;

/**
 * A hero's item stats: the sums and products that HeroStat.updateItemStatsSum builds over the
 * five equip slots. Factors start at 1, which leaves a value unchanged.
 */
public class OverallStatsItem {
	public int damage, primaryDamage, secondaryDamage;
	public float health, armor, range, rangeSum, primaryScale, secondaryScale, damageBonusPercent;
	public float attackSpeedMul = 1, reloadFactor = 1, dodgeFactor = 1, critMultiplier = 1, rangeMultiplier = 1;
	public float primaryMul = 1, knockbackMul = 1, poisonMul = 1, slowMul = 1, secondaryMul = 1;
	// What the character and equip views and the battle read: itemLevel, lifeLeech and enrage are
	// built over the slots like the values above, the others derived from those.
	public int itemLevel;
	public float meleeCritChance, rangedCritChance, lifeLeech;
	public float healthFactor = 1, meleeInterval = 1, shootInterval = 1, defense = 1, enrage = 1;
	public float lifeDrain = 1, meleeSpeedFactor = 1, rageFactor = 1;

	public static OverallStatsItem create() {
		return new OverallStatsItem();
	}
}
