// A stand-in for the cocos2d-android engine (no GL, nothing drawn): moves its node to a position.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveTo extends CCMoveBy {
	private final CGPoint end;

	public static CCMoveTo action(float duration, CGPoint position) {
		return new CCMoveTo(duration, position);
	}

	protected CCMoveTo(float duration, CGPoint position) {
		super(duration, position);
		end = delta;
	}

	@Override
	public void start(CCNode target) {
		super.start(target);
		delta = CGPoint.ccpSub(end, startPosition);
	}
}
