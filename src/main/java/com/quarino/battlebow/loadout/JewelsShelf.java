/*
 * Shows the player's jewel count from GameState as a right-aligned label beside a sapphire icon
 * and side plate, placed just below the loadout menu bar. buildLayout adds the children under tags
 * 9 to 11, and updateJewelCount finds the label again by tag 9, so it only works after
 * buildLayout. While on stage the node listens to GameState and refreshes the number when the
 * jewels property changes.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.labels.CCLabelBMFont;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.CCFormatter;

public class JewelsShelf extends CCNode implements PropertyChangeListener {
	public JewelsShelf() {
		init();
	}
	
	public static JewelsShelf create() {
		return new JewelsShelf();
	}
	
	private void init() {
		buildLayout();
	}
	
	public void updateJewelCount(boolean shouldAnimate) {
		CCLabelBMFont scoreLabel = (CCLabelBMFont)getChildByTag(9);
		// %.0f prints the count with no decimals.
		scoreLabel.setString(CCFormatter.format("%.0f", GameState.sharedInstance().getJewels()));
	}
	
	public void buildLayout() {
		CGSize win = CCDirector.sharedDirector().winSize();
		
		CGPoint margin = CGPoint.make(5, 0);
		CGPoint spacing = CGPoint.make(6, 0);
		
		margin.x *= GameState.sharedInstance().getScaleForDevice();
		spacing.x *= GameState.sharedInstance().getScaleForDevice();
		
		margin.y *= GameState.sharedInstance().getScaleForDevice();
		spacing.y *= GameState.sharedInstance().getScaleForDevice();
		
		CCLabelBMFont scoreLabel = CCLabelBMFont.create("00", "GentiumGunnar20.fnt");
    	CCSprite scoreFrame = CCSprite.sprite("Shop/sapphire.png");

    	addChild(scoreLabel, 6, 9);
    	addChild(scoreFrame, 6, 10);
    	
    	scoreFrame.setScale(GameState.sharedInstance().getScaleForDevice() * 0.5f);
    	// With anchor (1,1), the frame's top-right corner sits margin.x from the right edge and
    	// one frame height below the menu bar.
    	scoreFrame.setPosition(CGPoint.ccp(win.width - margin.x, win.height - GameState.sharedInstance().loadoutLayer.menuHeight - scoreFrame.getContentSize().height * scoreFrame.getScaleY()));
    	scoreFrame.setAnchorPoint(CGPoint.ccp(1, 1));
    	
    	// The label's right edge sits spacing.x left of the frame's scaled left edge, with tops
    	// aligned: a window 960 wide, device factor 2 and a frame 64 wide give a frame spanning
    	// 886 to 950 and a label ending at 874.
    	scoreLabel.setPosition(CGPoint.ccp(scoreFrame.getPosition().x - spacing.x - scoreFrame.getContentSize().width * scoreFrame.getScaleX(), scoreFrame.getPosition().y - spacing.y));
    	scoreLabel.setAnchorPoint(CGPoint.ccp(1, 1));
    	scoreLabel.setScale(0.6f * GameState.sharedInstance().getScaleForDevice());

    	scoreLabel.setString(CCFormatter.format("%.0f", GameState.sharedInstance().getJewels()));
		
    	CCSprite scoreFrameSide = CCSprite.sprite("Shop/side_plate.png");
    	scoreFrameSide.setScale(GameState.sharedInstance().getScaleForDevice() * 0.5f);
    	scoreFrameSide.setPosition(scoreFrame.getPosition());
    	scoreFrameSide.setAnchorPoint(CGPoint.ccp(1, 1));
    	
    	// Same position and anchor as the frame but at z 5, so it draws behind the frame and label
    	// at z 6.
    	addChild(scoreFrameSide, 5, 11);
    	
    	updateJewelCount(false);
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		// Removed again in onExit, so the count follows changes again after a dialog closes.
		GameState.sharedInstance().addPropertyChangeListener(this);
		
		GameState.sharedInstance().showTapjoyOffers();
	}
	
	@Override
	public void onExit() {
		super.onExit();
		
		// Unregistering stops GameState from calling back into a shelf that is off stage.
		GameState.sharedInstance().removePropertyChangeListener(this);
	}
	
	// PROPERTY CHANGE
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Names match case-insensitively; every other property is ignored.
		if (evt.getPropertyName().equalsIgnoreCase("jewels")) {
			updateJewelCount(false);
		}
	}
}
