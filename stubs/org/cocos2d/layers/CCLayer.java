// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a full-window node that can take touches, keys and controller motion.
package org.cocos2d.layers;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCLayer extends CCNode {
	protected boolean isTouchEnabled_, isKeyEnabled_, isControllerEnabled_;

	public static CCLayer node() {
		return new CCLayer();
	}

	public CCLayer() {
		contentSize_ = CCDirector.sharedDirector().winSize();
		anchorPoint_ = CGPoint.ccp(0.5f, 0.5f);
		relativeAnchorPoint_ = false;
	}

	/** While on stage, a touch-enabled layer of the running scene gets every touch event. */
	public void setIsTouchEnabled(boolean enabled) {
		isTouchEnabled_ = enabled;
	}

	public boolean isTouchEnabled() {
		return isTouchEnabled_;
	}

	public void setIsKeyEnabled(boolean enabled) {
		isKeyEnabled_ = enabled;
	}

	public boolean isKeyEnabled() {
		return isKeyEnabled_;
	}

	public void setIsControllerEnabled(boolean enabled) {
		isControllerEnabled_ = enabled;
	}

	public boolean isControllerEnabled() {
		return isControllerEnabled_;
	}

	public boolean ccTouchesBegan(MotionEvent event) {
		return false;
	}

	public boolean ccTouchesMoved(MotionEvent event) {
		return false;
	}

	public boolean ccTouchesEnded(MotionEvent event) {
		return false;
	}

	public boolean ccTouchesCancelled(MotionEvent event) {
		return false;
	}

	/** True when handled: layers below do not get the key. */
	public boolean ccKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean ccKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean ccGenericMotion(MotionEvent event) {
		return false;
	}
}
