// A stand-in for the cocos2d-android engine (no GL, nothing drawn): calls a public setter taking a float or an int, from one value to another.
package org.cocos2d.actions.interval;

import java.lang.reflect.Method;

import org.cocos2d.nodes.CCNode;

public class CCPropertyAction extends CCIntervalAction {
	private final String key;
	private final float from, to;
	private Method setter;

	public static CCPropertyAction action(float duration, String key, float from, float to) {
		return new CCPropertyAction(duration, key, from, to);
	}

	protected CCPropertyAction(float duration, String key, float from, float to) {
		super(duration);
		this.key = key;
		this.from = from;
		this.to = to;
	}

	/** A target without key(float) or key(int) is left as it is. */
	@Override
	public void start(CCNode target) {
		super.start(target);
		setter = null;
		for (Class<?> type : new Class<?>[] { float.class, int.class }) {
			try {
				setter = target.getClass().getMethod(key, type);
				return;
			} catch (NoSuchMethodException e) {
			}
		}
	}

	@Override
	public void update(float t) {
		if (setter == null)
			return;
		try {
			float value = from + (to - from) * t;
			setter.invoke(target, setter.getParameterTypes()[0] == int.class ? (Object) Math.round(value) : (Object) value);
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
	}
}
