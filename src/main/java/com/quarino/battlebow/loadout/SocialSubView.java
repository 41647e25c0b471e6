/*
 * Builds the social tab once, in its constructor: a stretched stone background, a SOCIAL heading
 * under the loadout header, and a centred vertical menu of three buttons. Each button names a
 * callback method of this layer by string, so the method names must match the selector strings.
 * Statistics switches the loadout to its stats subview, Share hands a message to GameState's
 * share, and Rate pushes an info scene with a single OK button.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import java.util.ArrayList;
import java.util.Map;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * Social tab of the loadout screen: buttons that open the statistics, share the game and ask
 * for a rating.
 */
public class SocialSubView extends CCLayer implements MenuConfirmProtocol {
	public SocialSubView() {
		buildLayout();
	}

	public static SocialSubView create() {
		return new SocialSubView();
	}

	private void buildLayout() {
		CGSize screenSize = CCDirector.sharedDirector().winSize();

		// Background as in StatsSubView, stretched to the window height.
		CCSprite background = CCSprite.sprite("Shop/stone_background.png");
		background.setAnchorPoint(CGPoint.ccp(0, 0));
		background.setScale(GameState.sharedInstance().getScale());
		// On iPad the fixed 2.4 replaces the scale set on the line above.
		if (GameState.sharedInstance().isIPad())
			background.setScale(2.4f);
		// scaleY is the window height over 428, for example 1.25 for a 535-high window; this
		// overrides only the y part of the scale set above.
		background.setScaleY((float) (screenSize.height / 428.0));
		this.addChild(background, 0, 7);

		CCLabelBMFont titleLabel = CCLabelBMFont.create("SOCIAL", "GentiumGunnar30.fnt");
		titleLabel.setScale(GameState.sharedInstance().getScale());
		titleLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1f));
		// Anchored at its top centre, the title hangs just below the loadout header.
		titleLabel.setPosition(CGPoint.ccp(screenSize.width / 2, screenSize.height - GameState.sharedInstance().loadoutLayer.menuHeight));
		titleLabel.setColor(GunnarExtensions.WHITE);
		this.addChild(titleLabel, 3);

		// The selector strings name the callback methods below, so renaming one of those methods
		// would leave its button without a target.
		CCMenu menu = CCMenu.menu(createButton("Statistics", "statsButtonCallback"), createButton("Share", "shareButtonCallback"),
				createButton("Rate", "rateButtonCallback"));
		menu.alignItemsVertically();
		menu.setPosition(CGPoint.ccp(screenSize.width / 2, screenSize.height / 2));
		this.addChild(menu, 5);
	}

	private MenuItemWithLabel createButton(String text, String selector) {
		MenuItemWithLabel button = MenuItemWithLabel.itemWithLabel(CCLabelBMFont.create(text, "GentiumGunnar30.fnt"),
				"Shop/side_button_bright.png", this, selector);
		button.setScale(0.6f * GameState.sharedInstance().getScale());
		// The label's scale applies on top of the button's, so the text ends at 0.42 times the
		// device scale (0.6 × 0.7).
		button.label.setScale(0.7f);
		return button;
	}

	/**
	 * Nothing happens when a dialog opened from this view is confirmed.
	 */
	@Override
	public void onConfirm(Map data) {
	}

	public void statsButtonCallback(Object sender) {
		GameState.sharedInstance().loadoutLayer.showStatsSubview();
	}

	public void shareButtonCallback(Object sender) {
		// showSharePrompt in GunnarShareUtils builds the same text, so both share paths send the
		// same message.
		GameState.sharedInstance().share("I am fighting " + GameState.shareMessage);
	}

	public void rateButtonCallback(Object sender) {
		ArrayList<String> buttons = new ArrayList<String>();
		buttons.add("OK");
		// This layer is passed as the dialog's receiver, so the OK answer ends in onConfirm above,
		// which does nothing with it.
		BakedScreenScene scene = InfoLayer.createInfoScene(GameState.appRateString, GameState.sharedInstance().loadoutLayer, 0, this);
		((InfoLayer) scene.layer).addHeading("Rate");
		((InfoLayer) scene.layer).addButtons(buttons);
		// Pushing rather than replacing keeps the loadout scene underneath, so it shows again when
		// the dialog scene is popped.
		CCDirector.sharedDirector().pushScene(scene);
	}
}
