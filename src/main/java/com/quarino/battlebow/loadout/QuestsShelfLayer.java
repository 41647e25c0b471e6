/*
 * Shows the player's active quests as a vertical stack of shelf cards. buildItemShelves gets the
 * active quests from the game state and builds one card per quest with createQuestNode. It stacks
 * the cards downward from just below the menu bar and then stores the total stacked height in
 * bounds. When createQuestNode is given a layer, it records each card's labels, coin icon and
 * reward label in that layer's shared lists; with null it returns a card that records nothing.
 * onEnter shows a tutorial once, tracked under flag 16.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.Quest;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.InfoLayer;

import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class QuestsShelfLayer extends GenericShelfLayer {
	/**
	 * Returns a node with the shelf background's size and the background at its origin. The title,
	 * description, coin icon and reward label are children of the background and are placed with
	 * margins of 17 by 9 in background units.
	 */
	public static CCNode createQuestNode(Quest quest,
			QuestsShelfLayer shelfLayer, boolean withAchievement) {
		CGPoint margin = CGPoint.ccp(17f, 9f);

		// BACKGROUND
		CCNode returnNode = CCNode.node();

		CCLabelBMFont label = CCLabelBMFont.create(quest.questName,
				"GentiumGunnar30.fnt");
		label.setScale(0.5f);

		CCSprite background = CCSprite.sprite("Shop/ShelfBackground.png");
		background.setAnchorPoint(CGPoint.ccp(0, 0));
		returnNode.addChild(background, 0);
		returnNode.setContentSize(background.contentSize());

		// TITLE
		label.setPosition(CGPoint.ccp(margin.x, background.contentSize().height
				- (1 * margin.y) - (0.8f * label.contentSize().height * label
						.scaleY())));
		// With a bottom-left anchor, the title sits one margin plus 0.8 of its scaled height below
		// the background's top edge.
		label.setAnchorPoint(CGPoint.ccp(0, 0));
		label.setColor(GunnarExtensions.BLACK);
		if (shelfLayer != null) {
			shelfLayer.descriptions.add(label);
		}

		background.addChild(label, 0);

		// DESCRIPTION
		CCLabelBMFont description = CCLabelBMFont.create(quest.questDescription,
				"GentiumGunnar20.fnt");
		description.setScale(0.5f);
		description.setPosition(CGPoint.ccp(margin.x,
				label.getPosition().y - 1));
		// With a top anchor, the description hangs from 1 unit below the title's bottom edge.
		description.setAnchorPoint(CGPoint.ccp(0, 1));
		description.setColor(GunnarExtensions.BLACK);
		if (shelfLayer != null) {
			shelfLayer.descriptions.add(description);
		}

		background.addChild(description, 0);

		// ICON
		CCSprite currencyIcon = CCSprite.sprite(NSString
				.stringWithFormat("Shop/coin.png"));
		currencyIcon.setScale(0.5f);
		currencyIcon.setPosition(CGPoint.ccp(
				background.contentSize().width - margin.x, margin.y + 4
						+ (currencyIcon.contentSize().height * currencyIcon
								.scaleY())));
		// With a top-right anchor and a top at margin.y + 4 plus its scaled height, the icon's
		// bottom edge is 13 units above the card bottom. The icon is hidden when the quest pays no
		// gold.
		currencyIcon.setAnchorPoint(CGPoint.ccp(1, 1));
		if (quest.goldReward <= 0) {
			currencyIcon.setVisible(false);
		}
		if (shelfLayer != null) {
			shelfLayer.currencyIcons.add(currencyIcon);
		}
		background.addChild(currencyIcon, 0);

		// PRICE TAG
		String rewardText;
		if (withAchievement) {
			// Adds progress to the text, for example count 3, total 10 and 50 XP give
			// "Progress:3/10    Reward: 50 XP".
			rewardText = NSString.stringWithFormat("Progress:" + "%d/%d" + "    Reward: %d XP",
					quest.count, quest.totalCount, quest.xpReward);
		} else {
			rewardText = NSString.stringWithFormat("Reward: %d XP", quest.xpReward);
		}
		// The gold amount is appended after five spaces only when goldReward is above 0. Otherwise
		// the label is hidden below, so quests without gold show no reward line at all.
		CCLabelBMFont price = CCLabelBMFont.create((quest.goldReward > 0) ? NSString
				.stringWithFormat("%s" + "     %d", rewardText, quest.goldReward)
				: rewardText,
				"GentiumGunnar20.fnt");
		// The reward label's right edge stops 6 units left of the icon, and its top is 4 units
		// above the icon's top.
		price.setPosition(CGPoint
						.ccp(background.contentSize().width - 6 - margin.x
								- (currencyIcon.contentSize().width * currencyIcon
										.scaleX()), currencyIcon.getPosition().y+4));
		price.setAnchorPoint(CGPoint.ccp(1, 1));
		price.setScale(0.55f);
		price.setColor(GunnarExtensions.BLACK);
		if (quest.goldReward <= 0) {
			price.setVisible(false);
		}
		if (shelfLayer != null) {
			shelfLayer.priceLabels.add(price);
		}
		background.addChild(price, 0);

		return returnNode;
	}

	public static QuestsShelfLayer create() {
		return new QuestsShelfLayer();
	}

	@Override
	public void addHeader() {
	}

	@Override
	public void buildItemShelves() {
		CGSize s = CCDirector.sharedDirector().winSize();

		GameState gs = GameState.sharedInstance();
		CGPoint padding = CGPoint.ccp(28f, 4f); // x: left margin; y:
												// spacing between items
		padding.x *= GameState.sharedInstance().getScale();

		// Width is the screen width. The height of twice the screen is a starting value that is
		// replaced by the stacked height at the end.
		bounds = CGRect.make(0, 0, s.width, s.height * 2);

		// currentY counts down from the top of the screen. It starts 30 scaled units below the
		// menu bar, and each card adds its scaled height plus an unscaled gap of 4. With
		// menuHeight 40, scale 1 and two cards 100 high (108 after the 1.08 factor), the cards
		// land at s.height - 70 and s.height - 182, and the final height is 294.
		int currentY = (int) (gs.loadoutLayer.menuHeight + 30
				* gs.getScale());

		ArrayList quests = GameState.sharedInstance().getActiveQuests();
		for (Iterator questIterator = quests.iterator(); questIterator.hasNext();) {
			Quest quest = (Quest) questIterator.next();

			CCNode item = createQuestNode(quest, this, true);
			item.setScale(1f * GameState.sharedInstance().getScale() * 1.08f);
			item.setPosition(CGPoint.ccp(padding.x, s.height
					- currentY));
			// With a top-left anchor, the position set above is the card's top edge.
			item.setAnchorPoint(CGPoint.ccp(0, 1));
			addChild(item, 2 + 2);

			currentY += (int) (item.contentSize().height * item.scaleY());
			currentY += (int) (padding.y);
		}

		// The stored height includes the offset below the menu bar, not just the cards.
		bounds.size.height = currentY;
	}

	@Override
	public void onEnter() {
		super.onEnter();
		// Flag 16 marks the quests tutorial. It is recorded before the scene is pushed, so the
		// tutorial appears only once.
		if ((GameState.sharedInstance().getTutorialsShown() & 16) == 0) {
			GameState.sharedInstance().addTutorialShown(16);

			ArrayList buttons = new ArrayList();
			int eventIndex = -1;

			buttons.add("OK");
			BakedScreenScene screen = InfoLayer
					.createInfoScene(
							NSString.stringWithFormat("Quests" + "\n" + "\n"
									+ "Here you can find a list of active quests."
									+ "\n" + "You will be rewarded with XP and Gold when"
									+ "\n" + "a quest is accomplished."),
							GameState.sharedInstance().loadoutLayer,
							eventIndex, this);
			((InfoLayer) screen.layer).addHeading("Tutorial");
			((InfoLayer) screen.layer).addButtons(buttons);
			CCDirector.sharedDirector().pushScene(screen);
		}
	}
}
