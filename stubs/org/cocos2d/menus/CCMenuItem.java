// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a menu entry that calls target.selector(Object item) when tapped.
package org.cocos2d.menus;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMenuItem extends CCNode {
	protected final Object targetCallback;
	protected final String selector;
	protected boolean isEnabled_ = true, isSelected_;

	public CCMenuItem(Object target, String selector) {
		targetCallback = target;
		this.selector = selector;
		anchorPoint_ = CGPoint.ccp(0.5f, 0.5f);
	}

	public void selected() {
		isSelected_ = true;
	}

	public void unselected() {
		isSelected_ = false;
	}

	public void activate() {
		if (isEnabled_)
			CCScheduler.perform(targetCallback, selector, Object.class, this);
	}

	public void setIsEnabled(boolean enabled) {
		isEnabled_ = enabled;
	}

	public boolean isEnabled() {
		return isEnabled_;
	}
}
