package com.quarino.battlebow;

import java.util.Map;

/**
 * The player's totals, saved inside GameState.json. kills, accuracy, timeMapPlayed (seconds) and
 * mapWaves count the current map only; the others are totals over all games.
 */
public class Stats {
	public double totalWaves;
	public double totalKills;
	public double demonlordKills;
	public double levelGains;
	public double questsFinished;
	public double timePlayed;
	public double totalShotsFired;
	public double totalShotsHit;
	public double accuracy;
	public double timeMapPlayed;
	public double kills;
	public double mapWaves;

	public Stats() {
	}

	/**
	 * Numbers come back from JSON as Integer, Long or Double. A missing key keeps 0, so older
	 * saves still load.
	 */
	public Stats(Map map) {
		totalWaves = read(map, "totalWaves");
		totalKills = read(map, "totalKills");
		demonlordKills = read(map, "demonlordKills");
		levelGains = read(map, "levelGains");
		questsFinished = read(map, "questsFinished");
		timePlayed = read(map, "timePlayed");
		totalShotsFired = read(map, "totalShotsFired");
		totalShotsHit = read(map, "totalShotsHit");
		accuracy = read(map, "accuracy");
		timeMapPlayed = read(map, "timeMapPlayed");
		kills = read(map, "kills");
		mapWaves = read(map, "mapWaves");
	}

	private static double read(Map map, String key) {
		Number value = (Number) map.get(key);
		return value == null ? 0 : value.doubleValue();
	}

	public static Stats node() {
		return new Stats();
	}

	/**
	 * Clears the values of the current map before a new game starts.
	 */
	public void resetForNewGame() {
		kills = 0;
		accuracy = 0;
		timeMapPlayed = 0;
		mapWaves = 0;
	}
}
