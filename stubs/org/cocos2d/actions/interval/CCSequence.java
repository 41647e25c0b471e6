// A stand-in for the cocos2d-android engine (no GL, nothing drawn): runs actions one after another.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCSequence extends CCIntervalAction {
	private final CCFiniteTimeAction[] actions;
	private int current;
	private float currentBegin;

	public static CCSequence actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
		CCFiniteTimeAction[] all = new CCFiniteTimeAction[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return new CCSequence(all);
	}

	protected CCSequence(CCFiniteTimeAction[] actions) {
		super(0);
		this.actions = actions;
		for (CCFiniteTimeAction a : actions)
			duration += a.getDuration();
	}

	@Override
	public void start(CCNode target) {
		super.start(target);
		current = -1;
		currentBegin = 0;
	}

	@Override
	public void update(float t) {
		float time = t * duration;
		while (true) {
			if (current >= 0) {
				CCFiniteTimeAction a = actions[current];
				float d = a.getDuration(), local = time - currentBegin;
				a.update(local >= d ? 1 : local / d);
				// A callback may have stopped this sequence, e.g. by removing its node.
				if (target == null || local < d || current == actions.length - 1)
					return;
				a.stop();
				currentBegin += d;
			}
			actions[++current].start(target);
		}
	}

	@Override
	public void stop() {
		if (current >= 0 && current < actions.length)
			actions[current].stop();
		super.stop();
	}
}
