package com.quarino.battlebow.items;

import org.cocos2d.nodes.CCSprite;

/**
 * A slot of the loadout: one of the hero's five equip slots, a bag slot, or the overflow slot,
 * which is neither. item is the item shown in it, null when empty.
 */
public class InventorySlot extends CCSprite {
	public InventoryItem item;
	public boolean isEquipSlot, isBagSlot;
	public int equipSlot = -1, bagIndex = -1;

	public InventorySlot(String imageFile) {
		super(imageFile);
	}

	public static InventorySlot create(String imageFile) {
		return new InventorySlot(imageFile);
	}
}
