/*
 * Shows a bitmap-font text that drifts along y, tints and fades, then removes itself from its
 * parent. The constructor runs setup, which places and scales the node and then calls
 * startAnimation. When the move ends, finishedLabelAnimation is called by name and detaches the
 * node. The create overloads default to a centered position, scale 1 and a 2.5 s duration.
 */
package com.quarino.battlebow.labels;

import com.quarino.battlebow.GameState;

import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCTintTo;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class FlyingLabel extends CCNode {
	float scale;
	float duration;

	CCBitmapFontAtlas label;

	public FlyingLabel(String label, String font, ccColor3B color,
			CGPoint position, float scale, float duration) {
		setup(label, font, color, position, scale, duration);
	}
	
	public static FlyingLabel create(String label, String font, ccColor3B color) {
		return new FlyingLabel(label, font, color, CGPoint.ccp(0.0f, 0.0f), 1.0f, 2.5f);
	}

	public static FlyingLabel create(String label, String font, ccColor3B color,
			CGPoint position, float scale) {
		return new FlyingLabel(label, font, color, position, scale, 2.5f);
	}

	public static FlyingLabel create(String label, String font, ccColor3B color,
			CGPoint position, float scale, float duration) {
		return new FlyingLabel(label, font, color, position, scale, duration);
	}
	
	protected void setup(String label, String font, ccColor3B color,
			CGPoint position, float scale, float duration) {
		CGSize win = CCDirector.sharedDirector().winSize();

		// An x of exactly 0 means no position was given, so the node goes to the window center
		// whatever y is.
		if (position.x == 0.0f) {
			setPosition(CGPoint.ccp(win.width / 2, win.height / 2));
		} else {
			setPosition(position);
		}

		this.label = CCBitmapFontAtlas.bitmapFontAtlas(label, font);
		this.label.setColor(color);
		addChild(this.label, 1);
		this.label.setVertexZ(991);

		// The requested scale is multiplied by the device factor: 1.5 on a factor of 2 gives 3.
		this.scale = GameState.sharedInstance().getScaleForDevice() * scale;
		setScale(this.scale);

		this.duration = duration;

		startAnimation();
	}

	protected void startAnimation() {
		// Running actions are cleared first so a repeated call restarts the animation instead of
		// stacking a second one.
		stopAllActions();
		label.stopAllActions();

		// The y offset is negative: a label 40 high at scale 1.5 moves by -12 over the whole
		// duration.
		CGPoint moveUp = CGPoint.ccp(0.00f, -0.20f * label.getContentSize().height * label.getScale());

		runAction(CCSequence.actions(
				CCMoveBy.action_3(duration, moveUp),
				CCCallFuncN.action_2(this, "finishedLabelAnimation")));

		CCSequence fadeOut = CCSequence.actions(
				CCDelayTime.action_3(duration * 0.66f),
				CCFadeOut.action_3(duration));
		label.runAction(fadeOut);

		// Tinting toward RGB 255,255,200 starts a third of the way in, after about 0.83 s of a 2.5
		// s run.
		CCSequence colorFade = CCSequence.actions(
				CCDelayTime.action_3(duration * 0.33f),
				CCTintTo.action(duration, ccColor3B.ccc3(255, 255, 200)));
		label.runAction(colorFade);
	}

	/**
	 * Reached through CCCallFuncN by method name, so the name and Object parameter must stay;
	 * cleanup true also stops this node's actions.
	 */
	public void finishedLabelAnimation(Object sender) {
		getParent().removeChild(this, true);
	}

	@Override
	public void setScale(float scale) {
		label.setScale(scale);
	}
}
