/*
 * A TreasureLayer subclass whose protected constructor passes null upward.
 */
package com.quarino.battlebow.menu;

public class ReceiveItemLayer extends TreasureLayer {

	protected ReceiveItemLayer() {
		super(null);
	}

}
