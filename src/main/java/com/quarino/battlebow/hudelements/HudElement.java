package com.quarino.battlebow.hudelements;

import java.util.ArrayList;

import org.cocos2d.nodes.CCNode;

/**
 * A HUD control made of sprites that its subclass creates and keeps in sprites.
 */
public class HudElement extends CCNode {
	protected ArrayList sprites;
}
