// A stand-in for the cocos2d-android engine (no GL, nothing drawn): eases in along t to the power rate.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseIn extends CCEaseAction {
	private final float rate;

	public static CCEaseIn action(CCIntervalAction action, float rate) {
		return new CCEaseIn(action, rate);
	}

	protected CCEaseIn(CCIntervalAction action, float rate) {
		super(action);
		this.rate = rate;
	}

	@Override
	public void update(float t) {
		other.update((float) Math.pow(t, rate));
	}

	@Override
	public CCEaseIn reverse() {
		return new CCEaseIn((CCIntervalAction) other.reverse(), 1 / rate);
	}
}
