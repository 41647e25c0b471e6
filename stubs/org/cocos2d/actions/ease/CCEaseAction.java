// A stand-in for the cocos2d-android engine (no GL, nothing drawn): runs an inner action along an easing curve.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.nodes.CCNode;

public class CCEaseAction extends CCIntervalAction {
	protected CCIntervalAction other;

	protected CCEaseAction(CCIntervalAction action) {
		super(action.getDuration());
		other = action;
	}

	@Override
	public void start(CCNode target) {
		super.start(target);
		other.start(target);
	}

	@Override
	public void stop() {
		other.stop();
		super.stop();
	}

	@Override
	public CCEaseAction copy() {
		CCEaseAction copy = (CCEaseAction) super.copy();
		copy.other = (CCIntervalAction) other.copy();
		return copy;
	}
}
