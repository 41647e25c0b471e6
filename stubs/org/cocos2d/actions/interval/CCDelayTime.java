// A stand-in for the cocos2d-android engine (no GL, nothing drawn): waits for its duration.
package org.cocos2d.actions.interval;

public class CCDelayTime extends CCIntervalAction {
	public static CCDelayTime action(float duration) {
		return new CCDelayTime(duration);
	}

	public static CCDelayTime action_3(float duration) {
		return new CCDelayTime(duration);
	}

	protected CCDelayTime(float duration) {
		super(duration);
	}
}
