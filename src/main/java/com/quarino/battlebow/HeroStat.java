/*
 * Holds one hero's saved progress (type, level, experience, equipped item ids) and derives from
 * the equipped items one combined stats record. Both constructors finish by recomputing the
 * unlocked ammo count from the level. The map constructor leaves the stats record null until
 * updateItemStatsSum runs. updateItemStatsSum reads equipped ids from the shared game state's
 * entry for this hero type, not from this object's own list.
 */
package com.quarino.battlebow;

import com.badlogic.gdx.math.MathUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.OverallStatsItem;

import java.util.ArrayList;
import java.util.Map;

import org.cocos2d.utils.javolution.MathLib;

public class HeroStat
{
	@JsonIgnoreProperties({})
	public int heroType;
	public int lvl;
	public int xp;
	public int unlockedAmmo;
	public ArrayList heroDoll;

	@JsonIgnore
	public OverallStatsItem itemStatsSum;

	public HeroStat(int type)
	{
		initWithType (type);
	}
	
	@JsonCreator
	public HeroStat (Map jsonMap)
	{
		// Each cast unboxes the map value, so a missing key throws NullPointerException instead of
		// defaulting to zero.
		this.heroType = (Integer)jsonMap.get("heroType");
		this.lvl = (Integer)jsonMap.get("lvl");
		this.xp = (Integer)jsonMap.get("xp");
		this.heroDoll = (ArrayList)jsonMap.get("heroDoll");
		updateUnlockedAmmo ();
	}

	public static HeroStat heroOfType (int type)
	{
		return new HeroStat(type);
	}

	private void initWithType (int type)
	{
		this.heroType = GameState.HeroTypes.kTagHeroCrossbowman.ordinal();
		this.lvl = 1;
		this.xp = 0;
		this.unlockedAmmo = 1;
		itemStatsSum = OverallStatsItem.create();
		this.heroType = type;
		updateUnlockedAmmo ();
	}

	public void updateItemStatsSum()
	{
		itemStatsSum = null;
		itemStatsSum = OverallStatsItem.create();

		// sum up the stats of the five equipment slots
		for (int i = 0; i < 5; i++)
		{
			// Heroes are looked up at heroType - 1, so heroType is treated as 1-based here, and
			// that hero's doll must hold at least five ids.
			int itemId = (Integer)(((HeroStat) GameState.sharedInstance ().getHeroConsistentStats().get(heroType -1)).heroDoll.get(i));
			EquippableItem item = GameState.sharedInstance().getItemData().itemById(itemId);
			if(item != null)
			{
				itemStatsSum.health += item.health;
				itemStatsSum.damage += item.damage;
				// Slot 1 supplies the primary attack and slot 0 the secondary. For the sorceress,
				// slot 0 also sets primary, but slot 1 runs later and overwrites it when it holds
				// an item.
				if (i == 1)
				{
					itemStatsSum.primaryDamage = item.primaryDamage;
					itemStatsSum.primaryScale = GunnarExtensions.sigmoidScale(item.range);
					itemStatsSum.rangeSum += item.range;
				}
				else if (i == 0)
				{
					itemStatsSum.secondaryDamage = item.primaryDamage;
					itemStatsSum.secondaryScale = GunnarExtensions.sigmoidScale(item.range);

					if (heroType == GameState.HeroTypes.kTagHeroSorceress.ordinal())
					{
						itemStatsSum.primaryDamage = item.primaryDamage;
						itemStatsSum.primaryScale = GunnarExtensions.sigmoidScale(item.range);
					}
					itemStatsSum.rangeSum += item.range;
				}
				itemStatsSum.armor += item.armor;
				itemStatsSum.attackSpeedMul *= item.attackSpeedMul;
				itemStatsSum.reloadFactor *= item.reloadFactor;
				itemStatsSum.dodgeFactor *= item.dodgeFactor;
				itemStatsSum.critMultiplier *= item.critMultiplier;
				itemStatsSum.rangeMultiplier *= item.rangeMultiplier;
				itemStatsSum.primaryMul *= item.primaryMul;
				itemStatsSum.knockbackMul *= item.knockbackMul;
				itemStatsSum.poisonMul *= item.poisonMul;
				itemStatsSum.slowMul *= item.slowMul;
				itemStatsSum.secondaryMul *= item.secondaryMul;
				itemStatsSum.range += item.range;
				itemStatsSum.lifeLeech += item.lifeLeech;
				itemStatsSum.enrage *= item.enrage;
				itemStatsSum.itemLevel += item.level;
			}
		}

		// The reload and dodge products are inverted and then clamped. For example, a product of
		// 0.25 becomes 4 and is capped at 3, while 4 becomes 0.25 and is raised to 0.5.
		itemStatsSum.reloadFactor = MathUtils.clamp(1.0F/itemStatsSum.reloadFactor,0.5F,3);
		itemStatsSum.dodgeFactor = MathUtils.clamp(1.0F / itemStatsSum.dodgeFactor, 0.6F,3);
		// Health and range are divided by the five slots, so empty slots pull the average down as
		// zeros.
		itemStatsSum.health/=5;
		itemStatsSum.range/=5;
		itemStatsSum.primaryDamage = (int)(itemStatsSum.primaryDamage * itemStatsSum.primaryMul);
		itemStatsSum.secondaryDamage  = (int)(itemStatsSum.secondaryDamage  * itemStatsSum.secondaryMul);
		itemStatsSum.primaryScale *= itemStatsSum.primaryMul;
		itemStatsSum.secondaryScale *= itemStatsSum.secondaryMul;
		itemStatsSum.damageBonusPercent = (itemStatsSum.critMultiplier-1)*100;

		// rangeSum only collects slots 0 and 1, so the divisor of 2 averages them. For example, 40
		// and 60 give 50, while the sorceress keeps the full 100.
		int rangeWeight = ((heroType == GameState.HeroTypes.kTagHeroSorceress.ordinal()) ? 1:2);
		itemStatsSum.rangeSum = (int)(itemStatsSum.rangeSum / rangeWeight);

		// The values that the views and the battle read, each in its reader's scale: health points
		// as a factor, speeds as intervals, the crit multiplier as the roll's multiplier, armor as
		// the defense percent, life leech points above a drain of 1, and the items' average level.
		itemStatsSum.healthFactor = 1 + itemStatsSum.health / 100;
		itemStatsSum.meleeInterval = itemStatsSum.meleeSpeedFactor = 1.0F / itemStatsSum.attackSpeedMul;
		itemStatsSum.shootInterval = 1.0F / itemStatsSum.reloadFactor;
		itemStatsSum.meleeCritChance = itemStatsSum.rangedCritChance = itemStatsSum.critMultiplier;
		itemStatsSum.defense = 1 + itemStatsSum.armor / 100;
		itemStatsSum.lifeDrain = 1 + itemStatsSum.lifeLeech;
		itemStatsSum.rageFactor = itemStatsSum.enrage;
		itemStatsSum.itemLevel /= 5;
	}

	public boolean updateUnlockedAmmo()
	{
		int oldUnlockedAmmo = unlockedAmmo;
		// With lvl 1, floor(0.2 + 1) gives 1 ammo; level 5 gives 2; level 10 and above gives 3.
		// The boolean tells callers whether this call changed the count.
		unlockedAmmo = MathUtils.clamp( (int)(MathLib.floor((double)lvl/5 + 1)), 1,3);
		return unlockedAmmo != oldUnlockedAmmo;
	}
}
