// A stand-in for the cocos2d-android engine (no GL, nothing drawn): calls target.selector(Object node) with the node it runs on.
package org.cocos2d.actions.instant;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.base.CCFiniteTimeAction;

public class CCCallFuncN extends CCFiniteTimeAction {
	protected final Object callbackTarget;
	protected final String selector;

	public static CCCallFuncN action(Object target, String selector) {
		return new CCCallFuncN(target, selector);
	}

	public static CCCallFuncN action_2(Object target, String selector) {
		return new CCCallFuncN(target, selector);
	}

	protected CCCallFuncN(Object target, String selector) {
		callbackTarget = target;
		this.selector = selector;
	}

	@Override
	public void step(float dt) {
		update(1);
	}

	@Override
	public void update(float t) {
		CCScheduler.perform(callbackTarget, selector, Object.class, target);
	}
}
