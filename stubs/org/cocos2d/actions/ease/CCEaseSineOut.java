// A stand-in for the cocos2d-android engine (no GL, nothing drawn): eases out along a sine.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseSineOut extends CCEaseAction {
	public static CCEaseSineOut action_3(CCIntervalAction action) {
		return new CCEaseSineOut(action);
	}

	protected CCEaseSineOut(CCIntervalAction action) {
		super(action);
	}

	@Override
	public void update(float t) {
		other.update((float) Math.sin(Math.PI / 2 * t));
	}
}
