package com.quarino.battlebow.items;

import com.quarino.battlebow.GameState;

/**
 * One entry of the item catalogue, read from items.json by ItemData. type is the equip slot, the
 * index into HeroStat.heroDoll: 0 ranged, 1 melee, 2 armor, 3 neck, 4 finger.
 */
public class EquippableItem {
	public int itemId;
	public String name;
	public int type;
	// 1 marks a special: always in the shop, and a purchase goes to the bag with a receipt.
	public int category;
	public int level;
	public int requiredLevel;
	public float rarity;
	public float price;
	// 0 gold, 1 sapphires
	public int currencyType;
	public String spriteSheetName;
	public String frameName;
	// Bits of ItemData.heroFlag for the heroes that may wear the item.
	public int heroes;
	public int health;
	public int damage;
	public int armor;
	public int primaryDamage;
	public float range;
	// Multiplied over the five slots, so 1 leaves a sum unchanged.
	public float attackSpeedMul = 1, reloadFactor = 1, dodgeFactor = 1, critMultiplier = 1, rangeMultiplier = 1;
	public float primaryMul = 1, knockbackMul = 1, poisonMul = 1, slowMul = 1, secondaryMul = 1, enrage = 1;
	// Summed over the five slots: each point heals 3 percent of the damage of melee and psycho bolt hits.
	public int lifeLeech;

	/**
	 * The hero's class may wear the item and the hero has reached its required level.
	 */
	public boolean canEquipByHero(int heroType) {
		return isUsableBy(heroType, true);
	}

	public boolean isUsableBy(int heroType, boolean checkLevel) {
		return (heroes & ItemData.heroFlag(heroType)) != 0
				&& (!checkLevel || GameState.sharedInstance().heroStatForHero(heroType).lvl >= requiredLevel);
	}

	/**
	 * Some unlocked hero may wear the item now.
	 */
	public boolean isUnlocked() {
		for (int hero = 1; hero <= 4; hero++) {
			if ((ItemData.heroFlag(hero) & GameState.sharedInstance().getUnlockedHeroes()) != 0 && isUsableBy(hero, true))
				return true;
		}
		return false;
	}

	/**
	 * The one hero the item is made for, or 0 when several may wear it.
	 */
	public int targetHeroType() {
		for (int hero = 1; hero <= 4; hero++) {
			if (heroes == ItemData.heroFlag(hero))
				return hero;
		}
		return 0;
	}
}
