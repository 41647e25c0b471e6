// A stand-in for the cocos2d-android engine (no GL, nothing drawn): timers called by selector name and the running actions, ticked by the director's frame loop.
package org.cocos2d.actions;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

public class CCScheduler {
	private static final CCScheduler sharedScheduler = new CCScheduler();

	private static class Timer {
		final Object target;
		final String selector;
		// As in the engine, a timer's first tick only starts its clock.
		float interval, elapsed = -1;
		boolean dead;

		Timer(Object target, String selector, float interval) {
			this.target = target;
			this.selector = selector;
			this.interval = interval;
		}
	}

	// Copy-on-write lists: callbacks may schedule, unschedule and run actions while a tick walks
	// them, and start-up builds scenes on another thread.
	private final List<Timer> timers = new CopyOnWriteArrayList<Timer>();
	private final List<CCAction> actions = new CopyOnWriteArrayList<CCAction>();
	private final Set<Object> pausedTargets = ConcurrentHashMap.newKeySet();

	public static CCScheduler sharedScheduler() {
		return sharedScheduler;
	}

	/**
	 * Calls target.selector(arg), a public method taking argType; what the method throws is
	 * printed and swallowed.
	 */
	public static void perform(Object target, String selector, Class<?> argType, Object arg) {
		try {
			target.getClass().getMethod(selector, argType).invoke(target, arg);
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls target.selector(float dt) every interval seconds, with the time since its last call.
	 * Scheduling a selector again only changes its interval.
	 */
	public void schedule(String selector, Object target, float interval, boolean paused) {
		for (Timer t : timers) {
			if (t.target == target && t.selector.equals(selector)) {
				t.interval = interval;
				return;
			}
		}
		timers.add(new Timer(target, selector, interval));
		if (paused)
			pausedTargets.add(target);
	}

	public void unschedule(String selector, Object target) {
		for (Timer t : timers) {
			if (t.target == target && t.selector.equals(selector)) {
				t.dead = true;
				timers.remove(t);
			}
		}
	}

	public void unscheduleAllSelectors(Object target) {
		for (Timer t : timers) {
			if (t.target == target) {
				t.dead = true;
				timers.remove(t);
			}
		}
		pausedTargets.remove(target);
	}

	public void pauseTarget(Object target) {
		pausedTargets.add(target);
	}

	public void resumeTarget(Object target) {
		pausedTargets.remove(target);
	}

	public void addAction(CCAction action, CCNode target, boolean paused) {
		action.start(target);
		actions.add(action);
		if (paused)
			pausedTargets.add(target);
	}

	public void removeActionByTag(int tag, CCNode target) {
		for (CCAction a : actions) {
			if (a.getTarget() == target && a.getTag() == tag) {
				a.stop();
				actions.remove(a);
				return;
			}
		}
	}

	public void removeAllActions(CCNode target) {
		for (CCAction a : actions) {
			if (a.getTarget() == target) {
				a.stop();
				actions.remove(a);
			}
		}
	}

	/** One frame: due timers fire, then every action of a target that is not paused steps. */
	public void tick(float dt) {
		for (Timer t : timers) {
			if (t.dead || pausedTargets.contains(t.target))
				continue;
			t.elapsed = t.elapsed < 0 ? 0 : t.elapsed + dt;
			if (t.elapsed >= t.interval) {
				float elapsed = t.elapsed;
				t.elapsed = 0;
				perform(t.target, t.selector, float.class, elapsed);
			}
		}
		for (CCAction a : actions) {
			// A stopped action has no target.
			if (a.getTarget() == null || pausedTargets.contains(a.getTarget()))
				continue;
			a.step(dt);
			if (a.getTarget() != null && a.isDone()) {
				a.stop();
				actions.remove(a);
			}
		}
	}
}
