/*
 * Builds the quests screen: a background stretched to the window height, a single "Reload" button
 * just below the loadout menu bar, and a quests shelf layer. Pressing the button pushes a confirm
 * dialog, and the dialog reports back through onConfirm with the dialog index and the chosen
 * answer. Index 0 asks whether to spend one sapphire and starts a purchase when accepted. Index 1
 * reports too few sapphires and can switch the loadout screen to the coins view. refreshShelf
 * replaces the quests held in GameState and swaps in a fresh shelf layer.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import java.util.ArrayList;
import java.util.Map;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class QuestsSubView extends CCLayer implements MenuConfirmProtocol {
	public static QuestsSubView create() {
		return new QuestsSubView();
	}

	public QuestsSubView() {
		super();
		setupLayout();
	}

	private void setupLayout() {
		/* add background */
		CCSprite bg = CCSprite.sprite("Shop/shop_background.png");
		bg.setAnchorPoint(CGPoint.ccp(0, 0));
		bg.setPosition(CGPoint.ccp(0, 0));
		// Uniform scale first; on iPad it is replaced by a fixed 2.4, and the next line then
		// overrides only the Y scale.
		bg.setScale(GameState.sharedInstance().getScale() * 1f);
		if (GameState.sharedInstance().isIPad())
			bg.setScale(2.4F);
		// Stretches the background vertically to fill the window, taking 428 as the height it is
		// drawn for; a window 320 high gives a Y scale of about 0.748.
		bg.setScaleY((float) (CCDirector.sharedDirector().winSize().height / 428.0) * 1.0f);
		// Z order 0 keeps the background under the button menu (z 5) and the shelf (z 1); tag 4.
		addChild(bg, 0, 4);
		
		this.addReloadButton();
		
		/* add shelf */
		QuestsShelfLayer qsl = QuestsShelfLayer.create();
		this.addChild(qsl, 1);
	}
	
	
	@Override
	public void onConfirm(Map info) {
		// Both keys must be present as Integers; a missing key fails on unboxing.
		int answer = ((Integer) (info.get("kConfirmEventAnswer")));
		int index = ((Integer) (info.get("kConfirmEventIndex")));

		// Index 0 is the plain reload confirmation and index 1 is the not-enough-sapphires dialog,
		// matching the indices passed to ConfirmLayer.createScene in reloadButtonCallback.
		if (index == 0) {
			/* confirm reload */
			if (answer == 1 && GameState.sharedInstance().getJewels() >= 1.0) {
				GameState.sharedInstance().beginPurchase(1, 3, null);
			}

		} else if (index == 1) {
			/* not enough sapphires - open the coins menu */
			if (answer == 2) {
				GameState.sharedInstance().loadoutLayer
						.showSubview(LoadoutLayer.menuButtonTags.kTagMenuButtonCoins.ordinal());
			}
		}
	}
	
	
	
	public void addReloadButton() {
		             CGSize winSize = CCDirector.sharedDirector().winSize();

			CGPoint buttonRef = CGPoint.ccp(25, 1);
			CGPoint buttonOffset = CGPoint.ccp(2, 2);

			// Only the x reference is scaled; the y reference stays 1 point.
			buttonRef.x *= GameState.sharedInstance().getScale();
			buttonOffset = CGPoint.ccpMult(buttonOffset, GameState
					.sharedInstance().getScale());
			
			
			MenuItemWithLabel reloadButton = MenuItemWithLabel.itemWithLabel(CCLabelBMFont.create(
					"Reload", "GentiumGunnar30.fnt"), "Shop/side_button_bright.png",
					this, "reloadButtonCallback");
			reloadButton.setScale(GameState.sharedInstance().getScale() * 0.6f);
			reloadButton.setAnchorPoint(CGPoint.ccp(0f, 1f));
			// Anchored at its top-left corner, so its top edge sits 1 point below the loadout menu
			// bar, at winHeight - 1 - menuHeight.
			reloadButton.setPosition(CGPoint.ccp(buttonRef.x, winSize.height
					- buttonRef.y - GameState.sharedInstance().loadoutLayer.menuHeight));
			// The label gets its own 0.6 on top of the button's scale.
			reloadButton.label.setScale(0.6f);
			

			
			CCMenu menu = CCMenu.menu(reloadButton);
			menu.setPosition(CGPoint.ccp(0, 0));
			menu.setAnchorPoint(CGPoint.ccp(0, 0));
			// Z order 5 keeps the button above the shelf layer; tag 6.
			this.addChild(menu, 5, 6);
	}
	
	public void refreshShelf() {
		//replace all quests in the user data
		for(int i = 0; i < 4; i++) {
			GameState.sharedInstance().replaceQuest(i);
		}
		
		//destroy old shelf layers
		for(int i = 0; i < this.children_.size(); i++) {
			CCNode node = this.children_.get(i);
			// Matches the exact class only, so a subclass of QuestsShelfLayer would not be
			// removed.
			if(node.getClass().equals(QuestsShelfLayer.class)) {
				this.removeChild(node, true);
			}
		}
		
		//add new shelf layer
		QuestsShelfLayer qsl = QuestsShelfLayer.create();
		this.addChild(qsl, 1);	
	}
	
	/**
	 * Chooses the dialog by balance: below one sapphire it offers NO, FREE, BUY under index 1;
	 * otherwise CANCEL, YES under index 0.
	 */
	public void reloadButtonCallback(Object sender) {
		if(GameState.sharedInstance().getJewels() < 1.0) {
			ArrayList answers = new ArrayList();
			
			answers.add("NO");
			answers.add("FREE");
			
			answers.add("BUY");
			
			BakedScreenScene s = ConfirmLayer
					.createScene(
							NSString.stringWithFormat(
									"Reloading Quests costs\n%d Sapphire.\nNot enough Sapphires.\nGet more?",
									1),
							GameState.sharedInstance().loadoutLayer, 1, this);
			

			((ConfirmLayer)(s.layer)).addButtons(answers);

			CCDirector.sharedDirector().pushScene(s);
		} else {
			//just confirm the reload
			ArrayList answers = new ArrayList();
			
			answers.add("CANCEL");
			answers.add("YES");
			
			BakedScreenScene s = ConfirmLayer
					.createScene(
							NSString.stringWithFormat(
									"Reloading Quests costs\n%d Sapphire.\nProgress of current quests\nwill be lost.\nAre you sure?",
									1),
							GameState.sharedInstance().loadoutLayer, 0, this);
			

			((ConfirmLayer)(s.layer)).addButtons(answers);

			CCDirector.sharedDirector().pushScene(s);
		}
	}
	
}
