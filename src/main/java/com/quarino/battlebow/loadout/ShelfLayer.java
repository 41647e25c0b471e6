package com.quarino.battlebow.loadout;

import com.quarino.battlebow.items.EquippableItem;

import java.util.Map;

/**
 * The shop's item shelf. selectedItem is the item last bought, which the shop's question whether
 * to equip it refers to.
 */
public class ShelfLayer extends GenericShelfLayer {
	public EquippableItem selectedItem;

	public static ShelfLayer create() {
		return new ShelfLayer();
	}

	public void refreshItems() {
		rebuildShelves();
		refreshShelves();
	}

	/**
	 * A yes to the purchase dialog (1) buys pendingItem.
	 */
	@Override
	public void onConfirm(Map data) {
		if ((Integer) data.get("kConfirmEventIndex") == 1 && (Integer) data.get("kConfirmEventAnswer") == 1)
			selectedItem = (EquippableItem) pendingItem;
		super.onConfirm(data);
	}
}
