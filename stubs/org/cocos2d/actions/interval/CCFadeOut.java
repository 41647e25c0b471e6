// A stand-in for the cocos2d-android engine (no GL, nothing drawn): opacity from 255 to 0.
package org.cocos2d.actions.interval;

import org.cocos2d.protocols.CCRGBAProtocol;

public class CCFadeOut extends CCIntervalAction {
	public static CCFadeOut action(float duration) {
		return new CCFadeOut(duration);
	}

	public static CCFadeOut action_3(float duration) {
		return new CCFadeOut(duration);
	}

	protected CCFadeOut(float duration) {
		super(duration);
	}

	@Override
	public void update(float t) {
		((CCRGBAProtocol) target).setOpacity((int) (255 * (1 - t)));
	}
}
