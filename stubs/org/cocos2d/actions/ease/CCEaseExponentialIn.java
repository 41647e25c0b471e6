// A stand-in for the cocos2d-android engine (no GL, nothing drawn): eases in exponentially.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseExponentialIn extends CCEaseAction {
	public static CCEaseExponentialIn action(CCIntervalAction action) {
		return new CCEaseExponentialIn(action);
	}

	protected CCEaseExponentialIn(CCIntervalAction action) {
		super(action);
	}

	@Override
	public void update(float t) {
		other.update(t == 0 ? 0 : (float) Math.pow(2, 10 * (t - 1)));
	}
}
