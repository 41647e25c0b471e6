// A stand-in for the cocos2d-android engine (no GL, nothing drawn): scales its node to a given scale.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCScaleTo extends CCIntervalAction {
	private final float endScale;
	private float startScaleX, startScaleY;

	public static CCScaleTo action(float duration, float scale) {
		return new CCScaleTo(duration, scale);
	}

	protected CCScaleTo(float duration, float scale) {
		super(duration);
		endScale = scale;
	}

	@Override
	public void start(CCNode target) {
		super.start(target);
		startScaleX = target.getScaleX();
		startScaleY = target.getScaleY();
	}

	@Override
	public void update(float t) {
		target.setScaleX(startScaleX + (endScale - startScaleX) * t);
		target.setScaleY(startScaleY + (endScale - startScaleY) * t);
	}
}
