// A stand-in for the cocos2d-android engine (no GL, nothing drawn): colour from its current value to a given one.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.ccColor3B;

public class CCTintTo extends CCIntervalAction {
	private final ccColor3B to;
	private ccColor3B from;

	public static CCTintTo action(float duration, ccColor3B color) {
		return new CCTintTo(duration, color);
	}

	protected CCTintTo(float duration, ccColor3B color) {
		super(duration);
		to = ccColor3B.ccc3(color.r, color.g, color.b);
	}

	@Override
	public void start(CCNode target) {
		super.start(target);
		from = ((CCRGBAProtocol) target).getColor();
	}

	@Override
	public void update(float t) {
		((CCRGBAProtocol) target).setColor(ccColor3B.ccc3((int) (from.r + (to.r - from.r) * t),
				(int) (from.g + (to.g - from.g) * t), (int) (from.b + (to.b - from.b) * t)));
	}
}
