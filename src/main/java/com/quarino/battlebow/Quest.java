/*
 * Holds a fixed quest table, indexed first by category and then by row, and turns one row into a
 * Quest whose public fields copy its columns. A new quest comes from questWithIndex with its
 * progress count at zero. A saved quest comes from the map constructor, which rebuilds the same
 * row from its stored index and category and then restores count. Because a save keeps only those
 * three numbers, the name, goal and rewards always come from the table as it is at load time, so
 * reordering or removing rows changes what saved quests point to.
 */
package com.quarino.battlebow;

import java.util.Map;

import org.cocos2d.utils.CCFormatter;

/**
 * A quest from the catalogue below. questType 0 counts kills: killType is a
 * GameLayer.ProjectileTypes ordinal (15 a fall, 16 a melee blow), specialTag 0 an enemy slain in
 * the air. 1 counts survived waves, 6 specials: specialTag 1 a melee hit, 2 a blocked attack.
 * playerType is a hero type. A filter of -1 matches every event. GameState saves quests in its
 * JSON file and rebuilds them from questIndex and questCategory.
 */
public class Quest {
	/**
	 * Kept as a boxed Integer in the rows like every other filter value, so the constructor can
	 * unbox each filter column the same way.
	 */
	private static final int ANY = -1;
	// name, description taking totalCount, questType, enemyType, killType, playerType, specialTag,
	// totalCount, notifyAmount, goldReward, xpReward
	private static final Object[][][] CATALOGUE = { {
			{ "Fiend Hunter", "Slay %d fiends.", 0, 1, ANY, ANY, ANY, 25, 5, 80, 120 },
			{ "Harpy Hunter", "Slay %d harpies.", 0, 2, ANY, ANY, ANY, 15, 5, 90, 140 },
			{ "Bull Tamer", "Slay %d bulldemons.", 0, 3, ANY, ANY, ANY, 10, 5, 110, 160 },
			{ "Demon Slayer", "Slay %d demons.", 0, ANY, ANY, ANY, ANY, 50, 10, 100, 150 },
			{ "Survivor", "Survive %d waves.", 1, ANY, ANY, ANY, ANY, 5, 1, 60, 100 },
			{ "Skyshot", "Slay %d demons in the air.", 0, ANY, ANY, ANY, 0, 10, 5, 100, 150 },
			{ "Crossbow Drill", "Slay %d demons as the crossbowman.", 0, ANY, ANY, 1, ANY, 30, 10, 90, 140 },
			{ "Bow Drill", "Slay %d demons as the archeress.", 0, ANY, ANY, 2, ANY, 30, 10, 90, 140 },
			{ "Staff Drill", "Slay %d demons as the sorceress.", 0, ANY, ANY, 3, ANY, 30, 10, 90, 140 },
			{ "Cannon Drill", "Slay %d demons as the artilleryman.", 0, ANY, ANY, 4, ANY, 30, 10, 90, 140 },
			{ "Blade Work", "Slay %d demons in melee.", 0, ANY, 16, ANY, ANY, 15, 5, 100, 150 },
			{ "Steady Guard", "Block %d attacks.", 6, ANY, ANY, ANY, 2, 10, 5, 80, 120 },
			{ "Sword Practice", "Land %d melee hits.", 6, ANY, ANY, ANY, 1, 20, 5, 70, 110 },
			{ "Long Fall", "Let %d demons fall to their death.", 0, ANY, 15, ANY, ANY, 5, 1, 100, 150 },
			{ "Arrow Rain", "Slay %d demons with arrows.", 0, ANY, 0, ANY, ANY, 20, 5, 90, 140 },
			{ "Bolt Thrower", "Slay %d demons with bolts.", 0, ANY, 6, ANY, ANY, 20, 5, 90, 140 },
			{ "Cannoneer", "Slay %d demons with cannonballs.", 0, ANY, 3, ANY, ANY, 20, 5, 90, 140 } }, {
			{ "Fiend Bane", "Slay %d fiends.", 0, 1, ANY, ANY, ANY, 100, 25, 300, 450 },
			{ "Harpy Bane", "Slay %d harpies.", 0, 2, ANY, ANY, ANY, 60, 15, 320, 480 },
			{ "Bull Breaker", "Slay %d bulldemons.", 0, 3, ANY, ANY, ANY, 40, 10, 350, 520 },
			{ "Champion Slayer", "Slay %d bulldemon champions.", 0, 4, ANY, ANY, ANY, 3, 1, 400, 600 },
			{ "Demon Scourge", "Slay %d demons.", 0, ANY, ANY, ANY, ANY, 250, 50, 400, 600 },
			{ "Veteran", "Survive %d waves.", 1, ANY, ANY, ANY, ANY, 20, 5, 300, 450 },
			{ "Sky Cleaner", "Slay %d demons in the air.", 0, ANY, ANY, ANY, 0, 40, 10, 350, 520 },
			{ "Iron Wall", "Block %d attacks.", 6, ANY, ANY, ANY, 2, 40, 10, 300, 450 },
			{ "Blademaster", "Land %d melee hits.", 6, ANY, ANY, ANY, 1, 100, 25, 300, 450 },
			{ "Fire Archer", "Slay %d demons with burning arrows.", 0, ANY, 1, ANY, ANY, 25, 5, 250, 380 },
			{ "Arrow Fan", "Slay %d demons with spread arrows.", 0, ANY, 2, ANY, ANY, 25, 5, 250, 380 },
			{ "Grenadier", "Slay %d demons with grenades.", 0, ANY, 4, ANY, ANY, 25, 5, 250, 380 },
			{ "Scattershot", "Slay %d demons with buckshot.", 0, ANY, 5, ANY, ANY, 25, 5, 250, 380 },
			{ "Sticky Fingers", "Slay %d demons with sticky bolts.", 0, ANY, 7, ANY, ANY, 25, 5, 250, 380 },
			{ "Heavy Hand", "Slay %d demons with heavy bolts.", 0, ANY, 8, ANY, ANY, 25, 5, 250, 380 },
			{ "Stormbringer", "Slay %d demons with lightning.", 0, ANY, 9, ANY, ANY, 25, 5, 250, 380 },
			{ "Firestarter", "Slay %d demons with fireballs.", 0, ANY, 10, ANY, ANY, 25, 5, 250, 380 },
			{ "Melee Master", "Slay %d demons in melee.", 0, ANY, 16, ANY, ANY, 60, 15, 350, 520 },
			{ "Crossbow Veteran", "Survive %d waves as the crossbowman.", 1, ANY, ANY, 1, ANY, 10, 5, 300, 450 },
			{ "Bow Veteran", "Survive %d waves as the archeress.", 1, ANY, ANY, 2, ANY, 10, 5, 300, 450 },
			{ "Staff Veteran", "Survive %d waves as the sorceress.", 1, ANY, ANY, 3, ANY, 10, 5, 300, 450 },
			{ "Cannon Veteran", "Survive %d waves as the artilleryman.", 1, ANY, ANY, 4, ANY, 10, 5, 300, 450 },
			{ "Mind Breaker", "Slay %d demons with psycho bolts.", 0, ANY, 11, ANY, ANY, 25, 5, 250, 380 },
			{ "Gravity", "Let %d demons fall to their death.", 0, ANY, 15, ANY, ANY, 20, 5, 350, 520 },
			{ "Harpy Sniper", "Slay %d harpies with arrows.", 0, 2, 0, ANY, ANY, 20, 5, 300, 450 },
			{ "Bolt Storm", "Slay %d harpies with bolts.", 0, 2, 6, ANY, ANY, 20, 5, 300, 450 },
			{ "Fiend Roast", "Slay %d fiends with fireballs.", 0, 1, 10, ANY, ANY, 30, 10, 300, 450 },
			{ "Bullfighter", "Slay %d bulldemons in melee.", 0, 3, 16, ANY, ANY, 15, 5, 350, 520 } } };

	public String questName, questDescription;
	/**
	 * questIndex and questCategory are the table coordinates this quest was built from; they are
	 * the only part of its identity that the map constructor reads back.
	 */
	public int questIndex, questCategory, questType, enemyType, killType, playerType, specialTag;
	/**
	 * count is the progress toward totalCount; it is 0 for a quest from questWithIndex and taken
	 * from the save otherwise.
	 */
	public int count, totalCount, notifyAmount, goldReward, xpReward;

	/**
	 * Both index and category must lie inside the table, or the row lookup throws
	 * ArrayIndexOutOfBoundsException; e.g. (3, 0) gives "Demon Slayer" with totalCount 50, every
	 * filter -1, 100 gold and 150 xp.
	 */
	private Quest(int index, int category) {
		Object[] row = CATALOGUE[category][index];
		questIndex = index;
		questCategory = category;
		// Columns are read by position, so each numeric column must hold an Integer; any other
		// type throws ClassCastException here.
		questType = (Integer) row[2];
		enemyType = (Integer) row[3];
		killType = (Integer) row[4];
		playerType = (Integer) row[5];
		specialTag = (Integer) row[6];
		totalCount = (Integer) row[7];
		notifyAmount = (Integer) row[8];
		goldReward = (Integer) row[9];
		xpReward = (Integer) row[10];
		questName = (String) row[0];
		// Must run after totalCount is set, since the description's %d takes it: "Slay %d demons."
		// with 50 becomes "Slay 50 demons.".
		questDescription = CCFormatter.format((String) row[1], totalCount);
	}

	/**
	 * Rebuilds a saved quest with its progress.
	 */
	public Quest(Map saved) {
		// Reads through Number so that an Integer or a Long from the JSON both work; a missing
		// questIndex, questCategory or count key throws NullPointerException on the unboxing.
		this(((Number) saved.get("questIndex")).intValue(), ((Number) saved.get("questCategory")).intValue());
		// The restored count is taken as stored, with no clamping to totalCount.
		count = ((Number) saved.get("count")).intValue();
	}

	/**
	 * Gives a fresh quest with count 0, for the same table coordinates a save would later record.
	 */
	public static Quest questWithIndex(int index, int category) {
		return new Quest(index, category);
	}
}
