// A stand-in for the cocos2d-android engine (no GL, nothing drawn): an action with a duration.
package org.cocos2d.actions.base;

public class CCFiniteTimeAction extends CCAction {
	protected float duration;

	public float getDuration() {
		return duration;
	}

	/** Sets the target to the state at t, from 0 (start) to 1 (end). */
	public void update(float t) {
	}

	public CCFiniteTimeAction copy() {
		try {
			return (CCFiniteTimeAction) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public CCFiniteTimeAction reverse() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " has no reverse");
	}
}
