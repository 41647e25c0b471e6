// A stand-in for the cocos2d-android engine (no GL, nothing drawn): repeats an interval action until stopped.
package org.cocos2d.actions.base;

import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.nodes.CCNode;

public class CCRepeatForever extends CCAction {
	private final CCIntervalAction other;

	public static CCRepeatForever action(CCIntervalAction action) {
		return new CCRepeatForever(action);
	}

	protected CCRepeatForever(CCIntervalAction action) {
		other = action;
	}

	@Override
	public void start(CCNode target) {
		super.start(target);
		other.start(target);
	}

	@Override
	public void step(float dt) {
		other.step(dt);
		if (target != null && other.isDone()) {
			// The time past the end carries over into the next round.
			float over = other.getElapsed() - other.getDuration();
			other.stop();
			other.start(target);
			other.step(over);
		}
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public void stop() {
		other.stop();
		super.stop();
	}
}
