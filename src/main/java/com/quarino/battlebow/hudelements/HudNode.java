package com.quarino.battlebow.hudelements;

/**
 * Display state of one player's weapon HUD: its opacity and the seconds left until it is
 * removed (0 or less: it stays).
 */
public class HudNode {
	public float alpha;
	public float timeLeft;

	public static HudNode create() {
		return new HudNode();
	}
}
