// A stand-in for the cocos2d-android engine (no GL, nothing drawn): an action that changes its target node over frames.
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public class CCAction implements Cloneable {
	protected CCNode target;
	private int tag = -1;

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	/** The node the action runs on; null once stopped. */
	public CCNode getTarget() {
		return target;
	}

	public void start(CCNode target) {
		this.target = target;
	}

	public void stop() {
		target = null;
	}

	/** Advances the action by dt seconds. */
	public void step(float dt) {
	}

	public boolean isDone() {
		return true;
	}
}
