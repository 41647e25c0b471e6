// A stand-in for the cocos2d-android engine (no GL, nothing drawn): opacity from its current value to a given one.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.protocols.CCRGBAProtocol;

public class CCFadeTo extends CCIntervalAction {
	private final int toOpacity;
	private int fromOpacity;

	public static CCFadeTo action(float duration, int opacity) {
		return new CCFadeTo(duration, opacity);
	}

	protected CCFadeTo(float duration, int opacity) {
		super(duration);
		toOpacity = opacity;
	}

	@Override
	public void start(CCNode target) {
		super.start(target);
		fromOpacity = ((CCRGBAProtocol) target).getOpacity();
	}

	@Override
	public void update(float t) {
		((CCRGBAProtocol) target).setOpacity((int) (fromOpacity + (toOpacity - fromOpacity) * t));
	}
}
