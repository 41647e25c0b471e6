/*
 * Keeps a gold readout in step with GameState. buildLayout, run once from the constructor, places
 * the coin icon, the count label and a flipped side plate, then fills in the label. While the node
 * is on stage it listens to GameState's property changes, and a coin or jewel-spending event
 * rewrites the label from getCoins().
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

/**
 * Shows the gold count beside a coin icon at the top left, below the loadout header, the mirror
 * image of JewelsShelf.
 */
public class CoinsShelf extends CCNode implements PropertyChangeListener {
	private CCLabelBMFont scoreLabel;

	public CoinsShelf() {
		buildLayout();
	}

	public static CoinsShelf create() {
		return new CoinsShelf();
	}

	public void updateCoinCount(boolean shouldAnimate) {
		// %.0f rounds the floating gold count to a whole number, so 1234.6 shows as 1235.
		scoreLabel.setString(CCFormatter.format("%.0f", GameState.sharedInstance().getCoins()));
	}

	private void buildLayout() {
		CGSize win = CCDirector.sharedDirector().winSize();
		float margin = 5 * GameState.sharedInstance().getScaleForDevice();
		float spacing = 6 * GameState.sharedInstance().getScaleForDevice();

		CCSprite scoreFrame = CCSprite.sprite("Shop/coin.png");
		scoreFrame.setScale(GameState.sharedInstance().getScaleForDevice() * 0.5f);
		scoreFrame.setAnchorPoint(CGPoint.ccp(0, 1));
		// With its anchor at the top left, the icon's top sits one scaled icon height below the
		// header's bottom edge, which is the window height minus menuHeight.
		scoreFrame.setPosition(CGPoint.ccp(margin, win.height - GameState.sharedInstance().loadoutLayer.menuHeight - scoreFrame.getContentSize().height * scoreFrame.getScaleY()));
		addChild(scoreFrame, 6, 10);

		// The label's left edge sits spacing right of the icon.
		scoreLabel = CCLabelBMFont.create("00", "GentiumGunnar20.fnt");
		scoreLabel.setAnchorPoint(CGPoint.ccp(0, 1));
		// The label uses the icon's y, so both tops line up.
		scoreLabel.setPosition(CGPoint.ccp(margin + spacing + scoreFrame.getContentSize().width * scoreFrame.getScaleX(), scoreFrame.getPosition().y));
		scoreLabel.setScale(0.6f * GameState.sharedInstance().getScaleForDevice());
		addChild(scoreLabel, 6, 9);

		CCSprite scoreFrameSide = CCSprite.sprite("Shop/side_plate.png");
		scoreFrameSide.setScale(GameState.sharedInstance().getScaleForDevice() * 0.5f);
		scoreFrameSide.setAnchorPoint(CGPoint.ccp(0, 1));
		// The plate shares the icon's anchor and position and is mirrored horizontally; z 5 keeps
		// it under the icon and the label at z 6.
		scoreFrameSide.setPosition(scoreFrame.getPosition());
		scoreFrameSide.setFlipX(true);
		addChild(scoreFrameSide, 5, 11);

		// scoreLabel must exist before this call, so the count is filled in only at the end of the
		// layout.
		updateCoinCount(false);
	}

	@Override
	public void onEnter() {
		super.onEnter();
		// Registration begins in onEnter and is undone in onExit, so the count only updates while
		// the shelf is on stage.
		GameState.sharedInstance().addPropertyChangeListener(this);
	}

	@Override
	public void onExit() {
		super.onExit();
		GameState.sharedInstance().removePropertyChangeListener(this);
	}

	/**
	 * The gold exchange adds coins with only a "jewelswerespent" event.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equalsIgnoreCase("coins") || evt.getPropertyName().equalsIgnoreCase("jewelswerespent")) {
			updateCoinCount(false);
		}
	}
}
