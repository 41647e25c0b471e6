package com.quarino.battlebow.entity;

import com.quarino.battlebow.GameState;

/**
 * A gib or explosion piece. It flies, bounces and comes to rest on the ground; once it is past
 * the ground's top edge it falls down behind the ground instead.
 */
public class Debris extends Entity {

	public static Debris create() {
		return new Debris();
	}

	@Override
	public void applyConstraints(float dt) {
		if (!behindGround && isAboveGround((int) GameState.sharedInstance().getMainGameLayer().getGroundHeight()))
			behindGround = true;
		if (!behindGround)
			super.applyConstraints(dt);
	}
}
