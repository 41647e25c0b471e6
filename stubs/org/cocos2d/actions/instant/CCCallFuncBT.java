// A stand-in for the cocos2d-android engine (no GL, nothing drawn): calls target.selector(true).
package org.cocos2d.actions.instant;

import org.cocos2d.actions.CCScheduler;

public class CCCallFuncBT extends CCCallFuncN {
	public static CCCallFuncBT action(Object target, String selector) {
		return new CCCallFuncBT(target, selector);
	}

	protected CCCallFuncBT(Object target, String selector) {
		super(target, selector);
	}

	@Override
	public void update(float t) {
		CCScheduler.perform(callbackTarget, selector, boolean.class, true);
	}
}
