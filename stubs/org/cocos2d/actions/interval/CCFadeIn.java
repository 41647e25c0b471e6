// A stand-in for the cocos2d-android engine (no GL, nothing drawn): opacity from 0 to 255.
package org.cocos2d.actions.interval;

import org.cocos2d.protocols.CCRGBAProtocol;

public class CCFadeIn extends CCIntervalAction {
	public static CCFadeIn action(float duration) {
		return new CCFadeIn(duration);
	}

	protected CCFadeIn(float duration) {
		super(duration);
	}

	@Override
	public void update(float t) {
		((CCRGBAProtocol) target).setOpacity((int) (255 * t));
	}
}
