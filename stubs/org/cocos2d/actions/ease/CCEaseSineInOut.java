// A stand-in for the cocos2d-android engine (no GL, nothing drawn): eases in and out along a sine.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseSineInOut extends CCEaseAction {
	public static CCEaseSineInOut action_3(CCIntervalAction action) {
		return new CCEaseSineInOut(action);
	}

	protected CCEaseSineInOut(CCIntervalAction action) {
		super(action);
	}

	@Override
	public void update(float t) {
		other.update((float) (1 - Math.cos(Math.PI * t)) / 2);
	}
}
