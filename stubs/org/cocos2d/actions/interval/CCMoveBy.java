// A stand-in for the cocos2d-android engine (no GL, nothing drawn): moves its node by an offset.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

/**
 * Unlike cocos2d, where CCMoveBy extends CCMoveTo, this stub derives CCMoveBy straight from
 * CCIntervalAction, so a CCMoveBy is not a CCMoveTo here.
 */
public class CCMoveBy extends CCIntervalAction {
	protected CGPoint delta, startPosition;

	public static CCMoveBy action(float duration, CGPoint delta) {
		return new CCMoveBy(duration, delta);
	}

	public static CCMoveBy action_3(float duration, CGPoint delta) {
		return new CCMoveBy(duration, delta);
	}

	protected CCMoveBy(float duration, CGPoint p) {
		super(duration);
		delta = CGPoint.ccp(p.x, p.y);
	}

	@Override
	public void start(CCNode target) {
		super.start(target);
		startPosition = target.getPosition();
	}

	@Override
	public void update(float t) {
		target.setPosition(CGPoint.ccpAdd(startPosition, CGPoint.ccpMult(delta, t)));
	}

	@Override
	public CCMoveBy reverse() {
		return new CCMoveBy(duration, CGPoint.ccp(-delta.x, -delta.y));
	}
}
