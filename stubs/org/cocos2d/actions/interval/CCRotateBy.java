// A stand-in for the cocos2d-android engine (no GL, nothing drawn): turns its node by an angle in degrees.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCRotateBy extends CCIntervalAction {
	private final float angle;
	private float startAngle;

	public static CCRotateBy action(float duration, float angle) {
		return new CCRotateBy(duration, angle);
	}

	protected CCRotateBy(float duration, float angle) {
		super(duration);
		this.angle = angle;
	}

	@Override
	public void start(CCNode target) {
		super.start(target);
		startAngle = target.getRotation();
	}

	@Override
	public void update(float t) {
		target.setRotation(startAngle + angle * t);
	}
}
