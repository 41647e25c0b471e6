/*
 * Builds a statistics screen for the loadout area from the stats held by the GameState singleton.
 * The constructor adds the background and title at once, then schedules initStatsView, which after
 * 0.1 seconds adds the stats text, a tweet button and a back button. addOverallStats must run
 * before the two button methods, because both place themselves relative to statsLabel, and
 * statsLabel is placed below titleLabel. Pressing the tweet button shares a stats summary and
 * pushes a "Sharing..." info scene. Pressing the back button asks the loadout layer to show its
 * social subview.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import java.util.ArrayList;
import java.util.Map;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.javolution.MathLib;

public class StatsSubView extends CCLayer implements MenuConfirmProtocol {
	/**
	 * Set by addOverallStats and read by addTweetButton and addBackButton for placement, so it
	 * stays null until initStatsView has run.
	 */
	private CCLabelBMFont	statsLabel;
	/**
	 * Set by addTitle; its scaled height sets how far below the menu bar the stats text starts.
	 */
	private CCLabelBMFont	titleLabel;

	public StatsSubView() {
		this.buildLayout();
	}

	public static StatsSubView create() {
		return new StatsSubView();
	}

	private void buildLayout() {
		CGSize screenSize = CCDirector.sharedDirector().winSize();

		/*
		 * Background
		 */
		CCSprite background = CCSprite.sprite("Shop/stone_background.png");
		background.setAnchorPoint(CGPoint.ccp(0, 0));
		background.setPosition(CGPoint.ccp(0, 0));

		float scale = 1.0f;
		scale *= GameState.sharedInstance().getScale();
		background.setScale(scale);

		// On iPad this fixed scale replaces the GameState scale set just above.
		if (GameState.sharedInstance().isIPad())
			background.setScale(2.4f);

		// Stretches only the height to fill the screen, whatever the scale above; a 320-high
		// screen gives 320 / 428 ≈ 0.748.
		background.setScaleY(1.0f * (float) (screenSize.height / 428.0));
		// At z 0 the background sits behind the labels (z 3) and the menus (z 5); it gets tag 7.
		this.addChild(background, 0, 7);

		this.setIsTouchEnabled(true);
		addTitle();

		// the remaining content is built once the layer is on screen
		this.schedule("initStatsView", 0.1f);
	}

	@Override
	public void onConfirm(Map data) {
	}

	public void addTitle() {

		CGSize screenSize = CCDirector.sharedDirector().winSize();

		// Window title
		titleLabel = CCLabelBMFont.create("STATISTICS", "GentiumGunnar30.fnt");
		float scale = 1.0f;
		scale *= GameState.sharedInstance().getScale();

		titleLabel.setScale(scale);
		titleLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1f));

		// With anchor (0.5, 1) this is the label's top-centre, so the title hangs just below the
		// loadout menu bar.
		titleLabel.setPosition(CGPoint.ccp(screenSize.width / 2,
				screenSize.height - GameState.sharedInstance().loadoutLayer.menuHeight));
		titleLabel.setColor(GunnarExtensions.WHITE);
		this.addChild(titleLabel, 3);

	}

	public void backButtonCallback(Object sender) {
		// back to socialView

		GameState.sharedInstance().loadoutLayer
				.showSubview(LoadoutLayer.menuButtonTags.kTagMenuButtonSocial.ordinal());
	}

	public void addOverallStats() {

		CGPoint margin = CGPoint.ccp(42.0f, 5.0f); // x: from left right,
													// y: from top to titlelabel
		margin.x = margin.x * GameState.sharedInstance().getScale();
		margin.y = margin.y * GameState.sharedInstance().getScale();

		CGSize screenSize = CCDirector.sharedDirector().winSize();

		// Treats timePlayed as seconds: 5000 gives floor(1.39) = 1 hour and floor((5000 % 3600) /
		// 60) = floor(23.3) = 23 minutes, shown as "1:23 h".
		double hours = MathLib.floor((float) (GameState.sharedInstance().getStats().timePlayed / 3600.0));
		double minutes = MathLib.floor((long) GameState.sharedInstance().getStats().timePlayed % 3600L / 60.0);

		String formattedTime = NSString.stringWithFormat("%.0f:%02.0f h", hours, minutes);

		// max(1, fired) keeps the divisor non-zero, so with no shots fired accuracy is 0; 150 hits
		// out of 200 shots gives 75.00.
		double accuracy = GameState.sharedInstance().getStats().totalShotsHit
				/ MathLib.max(1.0, GameState.sharedInstance().getStats().totalShotsFired) * 100.0d;

		// The %.0f specifiers print each count with no decimals; the rank title and the rank
		// number are printed last.
		statsLabel = CCLabelBMFont.create(
				NSString.stringWithFormat("Overall:\n" + "Waves survived: %.0f\n" + "Accuracy: %.2f%%\n" + "Demons slain: %.0f\n"
						+ "Demonlord kills: %.0f\n" + "\nTime played: %s\n" + "Level-Ups gained: %.0f\n"
						+ "Quests finished: %.0f\n" + "Rank: %s (%d)", GameState.sharedInstance().getStats().totalWaves,
						accuracy, GameState.sharedInstance().getStats().totalKills,GameState.sharedInstance().getStats().demonlordKills,
						formattedTime, GameState.sharedInstance().getStats().levelGains,
						GameState.sharedInstance().getStats().questsFinished,
						GameState.sharedInstance().getRankTitle(), GameState.sharedInstance().getRank()),
				"GentiumGunnar20.fnt");

		float scale = 0.7f;
		scale *= GameState.sharedInstance().getScale();

		statsLabel.setScale(scale);
		statsLabel.setAnchorPoint(CGPoint.ccp(0f, 1f));

		// With a top-left anchor the text starts margin.x from the left edge, and margin.y below
		// the title's scaled bottom.
		statsLabel.setPosition(CGPoint.ccp(margin.x, screenSize.height - GameState.sharedInstance().loadoutLayer.menuHeight
				- GunnarExtensions.getScaledHeight(titleLabel) - margin.y));
		statsLabel.setColor(GunnarExtensions.WHITE);
		this.addChild(statsLabel, 3);

	}

	public void addTweetButton() {
		CGPoint margin = CGPoint.ccp(42.0f, 1.0f); // x: from right side, y:
													// between label and titlekl
		CGPoint subButtonMargin = CGPoint.ccpMult(CGPoint.ccp(5.0f, 5.0f), GameState.sharedInstance().getScale());
		margin.x = margin.x * GameState.sharedInstance().getScale();

		CGSize screenSize = CCDirector.sharedDirector().winSize();

		// add tweet button bottom right
		CCMenuItemImage tweet = CCMenuItemImage.item("Social/short_button_tweet.png", "Social/short_button_tweet.png", this,
				"toggleTweetButton");
		// toggleTweetButton acts only on tag 1.
		tweet.setTag(1);

		float scale = 0.5f;
		scale *= GameState.sharedInstance().getScale();

		tweet.setScale(scale);
		tweet.setAnchorPoint(CGPoint.ccp(0, 0));
		// Puts the button's right edge margin.x in from the screen's right side and its bottom
		// level with the stats label's scaled bottom edge.
		tweet.setPosition(CGPoint.ccp(screenSize.width - GunnarExtensions.getScaledWidth(tweet) - margin.x,
				statsLabel.getPosition().y - statsLabel.contentSize().height * statsLabel.scaleY()));

		CCMenu tweetMenu = CCMenu.menu(tweet);
		// With the menu at the origin, item positions work as layer coordinates.
		tweetMenu.setPosition(CGPoint.ccp(0, 0));
		tweetMenu.setAnchorPoint(CGPoint.ccp(0, 0));
		this.addChild(tweetMenu, 5, 6);

	}

	public void addBackButton() {
		CGSize screenSize = CCDirector.sharedDirector().winSize();
		CGPoint margin = CGPoint.ccp(42.0f, 20.0f); // x:atHorizontalCenter,y:belowText
		margin.x = margin.x * GameState.sharedInstance().getScale();
		margin.y = margin.y * GameState.sharedInstance().getScale();

		MenuItemWithLabel back = MenuItemWithLabel.itemWithLabel(
				CCLabelBMFont.create("Back", "GentiumGunnar30.fnt"),
				"Shop/side_button_bright.png", this, "backButtonCallback");
		// scale button
		float scale = 0.6f;
		scale *= GameState.sharedInstance().getScale();

		back.setScale(scale);
		back.setAnchorPoint(CGPoint.ccp(0.5f, 1f));
		// The top-centre anchor puts the button's top edge margin.y below the stats label's
		// bottom.
		back.setPosition(CGPoint.ccp(screenSize.width / 2, statsLabel.getPosition().y
				- GunnarExtensions.getScaledHeight(statsLabel) - margin.y));
		// This 0.7 scales the label inside a button that is itself scaled by 0.6 times the game
		// scale.
		back.label.setScale(0.7f); // shrink label
		CCMenu backMenu = CCMenu.menu(back);
		backMenu.setPosition(CGPoint.ccp(0, 0));
		backMenu.setAnchorPoint(CGPoint.ccp(0, 0));
		this.addChild(backMenu, 5);

	}

	public void initStatsView(float dt) {
		// Unscheduling first makes the build run once rather than every 0.1 seconds.
		this.unschedule("initStatsView");

		this.addOverallStats();
		this.addTweetButton();
		this.addBackButton();
	}

	public void toggleTweetButton(Object sender) {
		// Only the item tagged 1 in addTweetButton starts sharing.
		if (((CCNode) sender).getTag() == 1) {
			GameState.sharedInstance().share(NSString.stringWithFormat(
					"My #Battlebow stats: %.0f waves, %.0f demons, %.0f quests, %.0f demonlords, rank:%s %s",
					GameState.sharedInstance().getStats().totalWaves,
					GameState.sharedInstance().getStats().totalKills,
					GameState.sharedInstance().getStats().questsFinished,
					GameState.sharedInstance().getStats().demonlordKills, GameState
							.sharedInstance().getRankTitle(), "http://shortlink.example/game"));

			// The info dialog gets a single OK button.
			ArrayList<String> buttons = new ArrayList<String>();
			buttons.add("OK");

			BakedScreenScene newScene = InfoLayer.createInfoScene(NSString.stringWithFormat("Sharing..."),
					GameState.sharedInstance().loadoutLayer, 0, this);
			((InfoLayer) newScene.layer).addButtons(buttons);

			// The info scene is pushed over the current scene after the share call has been made.
			CCDirector.sharedDirector().pushScene(newScene);
		}
	}
}
