package com.quarino.battlebow.hudelements;

import java.util.ArrayList;

/**
 * One player's XP bar: items holds the fill sprite, the fill preview, the background and the gain
 * label, in that order. lastXp is the hero XP shown at the last bar update, extraXp the blessing
 * bonus gained since.
 */
public class XPHudElement {
	public ArrayList items = new ArrayList(4);
	public int lastXp;
	public int extraXp;

	public static XPHudElement create() {
		return new XPHudElement();
	}
}
