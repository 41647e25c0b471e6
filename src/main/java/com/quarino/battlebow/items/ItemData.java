package com.quarino.battlebow.items;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;

/**
 * The item catalogue, loaded once from the asset items.json.
 */
public class ItemData {
	private static ItemData instance;

	public ArrayList<EquippableItem> items;

	private ItemData() {
		try (InputStream in = CCDirector.sharedDirector().getActivity().getAssets().open("items.json")) {
			items = new ObjectMapper().readValue(in, new TypeReference<ArrayList<EquippableItem>>() {});
		} catch (IOException e) {
			throw new IllegalStateException("items.json cannot be read", e);
		}
	}

	public static ItemData getInstance() {
		if (instance == null)
			instance = new ItemData();
		return instance;
	}

	/**
	 * null for an unknown id, so also for 0 and -1, which mark empty slots.
	 */
	public EquippableItem itemById(int id) {
		for (EquippableItem item : items) {
			if (item.itemId == id)
				return item;
		}
		return null;
	}

	/**
	 * The item at a list position, or null outside the list.
	 */
	public EquippableItem getItem(int index) {
		return (index >= 0 && index < items.size()) ? items.get(index) : null;
	}

	/**
	 * Bit of a hero type in the unlocked-heroes mask and in EquippableItem.heroes. The
	 * crossbowman's bit is 0x4, the one the mask always keeps.
	 */
	public static int heroFlag(int heroType) {
		return 1 << (heroType + 1);
	}

	/**
	 * A rarer item is listed when a roll of 25 to 125 beats this: rarity 5 in 60% of the
	 * restocks, 15 in 30%, 25 and more in 5%.
	 */
	public static float shopChanceForRarity(int rarity) {
		return Math.min(120, 50 + 3 * rarity);
	}

	/**
	 * Loot of this rarity drops when a roll of 0 to 100 beats this.
	 */
	public static float rarityThreshold(int rarity) {
		return Math.min(95, 20 + 3 * rarity);
	}
}
