// A stand-in for the cocos2d-android engine (no GL, nothing drawn): the game's view; it hands touches and controller motion to the running scene.
package org.cocos2d.opengl;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;

public class CCGLSurfaceView extends GLSurfaceView {
	/** The context is the activity; the director knows it from here on. */
	public CCGLSurfaceView(Context context) {
		super(context);
		CCDirector.sharedDirector().setActivity((Activity) context);
		// Focus lets key events reach the view's key listener.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		CCTouchDispatcher.sharedDispatcher().touchEvent(event);
		return true;
	}

	/** Controller-enabled layers, top-most first, until one returns true. */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		for (CCLayer layer : CCTouchDispatcher.layersTopFirst()) {
			if (layer.isControllerEnabled() && layer.ccGenericMotion(event))
				return true;
		}
		return false;
	}
}
