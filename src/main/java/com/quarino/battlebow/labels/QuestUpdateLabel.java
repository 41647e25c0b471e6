/*
 * Shows a text on a shelf-background sprite that slides down from above the top edge, waits,
 * fades, detaches and then tells GameState the announcement is finished. setup builds the white
 * label and the sprite, parks the node just above the window and calls slideIn. The sequence
 * started by slideIn ends in finishedLabelAnimation. replaceSprite repeats the slide with a new
 * image that keeps the current tint.
 */
package com.quarino.battlebow.labels;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;

import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCPropertyAction;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class QuestUpdateLabel extends AnnounceLabel {
	CCSprite sprite;
	
	public QuestUpdateLabel(String label, String font, ccColor3B color,
			CGPoint position, float scale, float duration) {
		super(label, font, color, position, scale, duration);
	}
	
	public static QuestUpdateLabel create(String label, String font, ccColor3B color,
			CGPoint position, float scale) {
		return new QuestUpdateLabel(label, font, color, position, scale, 2.5f);
	}
	
	public void replaceSprite(String imageFile) {
		ccColor3B color = this.sprite.getColor();
		this.sprite = CCSprite.sprite(imageFile);
		this.sprite.setAnchorPoint(CGPoint.ccp(0, 1));
		this.sprite.setColor(color);
		this.sprite.setVertexZ(990);
		setScale(scale);
		
		CGSize win = CCDirector.sharedDirector().winSize();
		// The node goes back above the top edge by one scaled sprite height so slideIn can bring
		// it down again.
		setPosition(CGPoint.ccp(getPosition().x, win.height + this.sprite.getContentSize().height * getScaleY()));
		addChild(this.sprite, 0);
		
		slideIn();
	}
	
	@Override
	protected void setup(String label, String font, ccColor3B color,
			CGPoint position, float scale, float duration) {		
		super.setup(label, font, color, position, scale, duration);
		this.label.setColor(GunnarExtensions.WHITE);
		// The label sits in the sprite's top-left corner, inset 8.5 right and 4.5 down before
		// scaling; both use anchor (0,1), so the node position is that corner.
		CGPoint inset = CGPoint.ccp(8.5f, 4.5f);
		inset = CGPoint.ccpMult(inset, GameState.sharedInstance().getScale());
		this.label.setAnchorPoint(CGPoint.ccp(0,1));
		this.label.setPosition(CGPoint.ccp(inset.x, 0 - inset.y));
		
		sprite = CCSprite.sprite("Shop/ShelfBackground.png");
		sprite.setAnchorPoint(CGPoint.ccp(0, 1));
		sprite.setColor(color);
		sprite.setVertexZ(990);

		this.scale = GameState.sharedInstance().getScale() * scale;
		setScale(this.scale);
		
		CGSize win = CCDirector.sharedDirector().winSize();
		setScale(GameState.sharedInstance().getScale() * scale);
		
		if (position.x == 0.0f) {
			// Default placement puts the sprite's right edge on the window's right side and its
			// bottom exactly at the top edge, fully out of view.
			setPosition(CGPoint.ccp(win.width - (sprite.contentSize().width) * sprite.scaleX(), win.height + sprite.contentSize().height * scaleY()));
		} else {
			setPosition(position);
		}

		addChild(sprite, 0);
		
		slideIn();
	}
	
	@Override
	public void startAnimation() {
		// Always uses 4.5 s whatever was passed in, and fades the label's opacity from 255 to 0
		// after 0.9 of that.
		duration = 4.5f;
		
		CCSequence seq1 = CCSequence.actions(
				CCDelayTime.action_3(duration * 0.9f),
				CCPropertyAction.action(duration, "setOpacity", 255.0f, 0.0f));
		label.runAction(seq1);
	}
	
	public void slideIn() {
		sprite.stopAllActions();
		
		// Drops the node by one scaled sprite height in 0.2 s, bringing the sprite from just above
		// the window into view at the top.
		runAction(CCMoveBy.action_3(0.20f, CGPoint.ccp(0, -1.0f * sprite.contentSize().height * scaleY())));
		
		// With duration 4.5 the sprite waits 4.05 s and fades over 4.5 s, so removal comes 8.55 s
		// after slideIn.
		CCSequence seq =  CCSequence.actions(
				CCDelayTime.action_3(duration * 0.9f),
				CCFadeOut.action_3(duration),
				CCCallFuncN.action_2(this, "finishedLabelAnimation"));
		
		sprite.runAction(seq);
	}
	
	@Override
	public void finishedLabelAnimation(Object sender) {
		super.finishedLabelAnimation(sender);
		
		// GameState is told only after the node has been detached.
		GameState.sharedInstance().finishAnnouncement();
	}
	
	@Override
	public void setScale(float scale) {
		super.setScale(scale);
		
		// setScale can run before setup assigns the sprite, so a null sprite is skipped.
		if (sprite != null) {
			sprite.setScale(scale);
		}
	}

}
