// A stand-in for the cocos2d-android engine (no GL, nothing drawn): shows an animation's frames on a sprite, one per delay.
package org.cocos2d.actions.interval;

import java.util.ArrayList;

import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;

public class CCAnimate extends CCIntervalAction {
	private final CCAnimation animation;
	private final boolean restoreOriginalFrame;
	private CCSpriteFrame originalFrame;

	public static CCAnimate action(CCAnimation animation, boolean restoreOriginalFrame) {
		return new CCAnimate(animation, restoreOriginalFrame);
	}

	protected CCAnimate(CCAnimation animation, boolean restoreOriginalFrame) {
		super(animation.frames().size() * animation.delay());
		this.animation = animation;
		this.restoreOriginalFrame = restoreOriginalFrame;
	}

	@Override
	public void start(CCNode target) {
		super.start(target);
		originalFrame = ((CCSprite) target).displayedFrame();
	}

	@Override
	public void update(float t) {
		ArrayList<CCSpriteFrame> frames = animation.frames();
		((CCSprite) target).setDisplayFrame(frames.get(Math.min((int) (t * frames.size()), frames.size() - 1)));
	}

	@Override
	public void stop() {
		if (restoreOriginalFrame)
			((CCSprite) target).setDisplayFrame(originalFrame);
		super.stop();
	}
}
