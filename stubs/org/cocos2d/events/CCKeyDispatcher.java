// A stand-in for the cocos2d-android engine (no GL, nothing drawn): queues key events and hands them to key-enabled layers in the next frame.
package org.cocos2d.events;

import android.view.KeyEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.cocos2d.layers.CCLayer;

public class CCKeyDispatcher {
	private static final CCKeyDispatcher sharedDispatcher = new CCKeyDispatcher();
	private final ConcurrentLinkedQueue<KeyEvent> queue = new ConcurrentLinkedQueue<KeyEvent>();

	public static CCKeyDispatcher sharedDispatcher() {
		return sharedDispatcher;
	}

	public void queueMotionEvent(KeyEvent event) {
		queue.add(event);
	}

	/** Each queued press or release goes to the key-enabled layers, top-most first, until one returns true. */
	public void dispatchQueuedEvents() {
		for (KeyEvent event; (event = queue.poll()) != null;) {
			for (CCLayer layer : CCTouchDispatcher.layersTopFirst()) {
				if (!layer.isKeyEnabled())
					continue;
				if (event.getAction() == KeyEvent.ACTION_DOWN ? layer.ccKeyDown(event.getKeyCode(), event)
						: event.getAction() == KeyEvent.ACTION_UP && layer.ccKeyUp(event.getKeyCode(), event))
					break;
			}
		}
	}
}
