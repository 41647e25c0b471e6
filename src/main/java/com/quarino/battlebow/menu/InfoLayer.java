/*
 * Extends the confirm dialog with an optional image or node (infoNode) placed at 70% height. The
 * message label (tag 103) is moved to hang below the info node or below the heading. The button
 * menu goes at quarter height, or below the message when an info node exists. The message already
 * exists from construction, so setInfoImage, setInfoNode and addHeading can move it. addButtons
 * reads infoNode when it runs, so an info node set afterwards does not move the menu.
 */
package com.quarino.battlebow.menu;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;

import java.util.ArrayList;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class InfoLayer extends ConfirmLayer {

    public InfoLayer(String msg, CCLayer lastLayer, int confirmIndex) {
		super(msg, lastLayer, confirmIndex);
	}
	
    public static InfoLayer createInfo(String msg, CCLayer lastLayer, int confirmIndex) {
    	return new InfoLayer(msg, lastLayer, confirmIndex);
    }
    
	public static BakedScreenScene createInfoScene(String msg, CCLayer lastLayer, int index, MenuConfirmProtocol listener) {
		InfoLayer layer= InfoLayer.createInfo(msg,lastLayer,index);

		layer.listener= listener;

	    BakedScreenScene scene= BakedScreenScene.create();
	
	    // add layer as a child to scene
	    scene.layer = layer;
	    scene.addChild(layer, 1, 100);
	    
	    return scene;
	}

	/**
	 * Stays null until setInfoImage or setInfoNode; several placement steps branch on it.
	 */
	public CCNode infoNode;

	@Override
	public void addMessage(String msg) {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CCBitmapFontAtlas msgLabel = CCBitmapFontAtlas.bitmapFontAtlas(msg, "GentiumGunnar20.fnt");
		msgLabel.setScale(0.65f * GameState.sharedInstance().getScale());
		
		msgLabel.setPosition(CGPoint.ccp(winSize.width/2, winSize.height*0.7f));
		// During construction infoNode is still null, so this only applies when addMessage is
		// called again later.
		if(infoNode!=null) {
			msgLabel.setPosition(CGPoint.ccp(msgLabel.getPosition().x , infoNode.getPosition().y-infoNode.getContentSize().height*(infoNode.getScaleY())));
		}
		msgLabel.setColor(ccColor3B.ccc3(255,255,255));
		addChild(msgLabel,4,103);
	}
	public void setInfoImage(String imageName, float scale) {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		infoNode = CCSprite.sprite(imageName);
		infoNode.setScale(scale);
		infoNode.setAnchorPoint(CGPoint.ccp(0.5f,0.5f));
		infoNode.setPosition(CGPoint.ccp(winSize.width/2,winSize.height*0.7f));
		addChild(infoNode);
		
		CCNode msgLabel = getChildByTag(103);
		// The message's top is put at the image's bottom edge: with a 480 px window, image height
		// 200 and scale 1, the image centre is at 336 and the message top at 236.
		msgLabel.setPosition(CGPoint.ccp(msgLabel.getPosition().x, infoNode.getPosition().y-infoNode.getContentSize().height*0.5f*infoNode.getScaleY()));
		msgLabel.setAnchorPoint(CGPoint.ccp(0.5f,1));
		
	}
	public void showInfoImage(String imageName) {
		setInfoImage(imageName,1.f);	
	}
	/**
	 * Unlike the base version, the gap is not halved for more than two buttons and items use
	 * getScaleForDevice.
	 */
	@Override
	public void addButtons(ArrayList<String> buttonTitles) {

		MenuItemWithLabel cancelButton = MenuItemWithLabel.item(CCBitmapFontAtlas.bitmapFontAtlas(buttonTitles.get(0), "GentiumGunnar20.fnt"), this, "confirmCallback");
		ArrayList<MenuItemWithLabel> items= new ArrayList<MenuItemWithLabel>(3);
		items.add(cancelButton);
		for(int i=1; i<buttonTitles.size();i++) {
			MenuItemWithLabel item = MenuItemWithLabel.itemWithLabel(CCBitmapFontAtlas.bitmapFontAtlas(buttonTitles.get(i), "GentiumGunnar20.fnt"),
					"Shop/side_button_bright.png", this, "confirmCallback");
			items.add(item);
		}
	    for (MenuItemWithLabel item : items) {
	        item.setTag(items.indexOf(item));
	        item.setScaleX(1.f*GameState.sharedInstance().getScaleForDevice());
	        item.setScaleY(1.f*GameState.sharedInstance().getScaleForDevice());
	    }
		int padding= 30;
		if(GameState.sharedInstance().isIPad()) {
			padding = 100;
		}
	
		CCMenu menu = CCMenu.menu(cancelButton);
		for (MenuItemWithLabel item : items) {
			if(item != cancelButton) {
				menu.addChild(item,1);

			}
		}
	    menu.alignItemsHorizontally(padding);

		CGSize winSize= CCDirector.sharedDirector().winSize();
		menu.setPosition(CGPoint.ccp(winSize.width/2, winSize.height/4));
		
		if(infoNode!=null) {
			CCNode msgLabel = getChildByTag(103);
			// The menu is lowered below the message by the message's and the cancel button's
			// getScaledHeight values.
			menu.setPosition(CGPoint.ccp(winSize.width/2,msgLabel.getPosition().y-GunnarExtensions.getScaledHeight(msgLabel)-GunnarExtensions.getScaledHeight(cancelButton)));
			
		}

	    // set the tag so we can easily retrieve it later
	    this.addChild(menu,4,30);
	    this.setIsTouchEnabled(false);
	}
	public void setInfoNode(CCNode node) {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		infoNode = node;
		infoNode.setAnchorPoint(CGPoint.ccp(0.5f,0.5f));
		infoNode.setPosition(CGPoint.ccp(winSize.width/2,winSize.height*0.7f));
		addChild(infoNode);
		CCNode msgLabel = getChildByTag(103);
		msgLabel.setPosition(CGPoint.ccp(msgLabel.getPosition().x, infoNode.getPosition().y-GunnarExtensions.getScaledHeight(infoNode)*0.5f));
		msgLabel.setAnchorPoint(CGPoint.ccp(0.5f,1));
	}
	@Override
	public void addHeading(String heading) {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CCBitmapFontAtlas headingLabel = CCBitmapFontAtlas.bitmapFontAtlas(heading, "GentiumGunnar30.fnt");
		headingLabel.setScale(1f*GameState.sharedInstance().getScale());
		headingLabel.setPosition(CGPoint.ccp(winSize.width/2, winSize.height * 0.9f));
		headingLabel.setColor(ccColor3B.ccc3(200,200,200));
		// Tag 104 here, not the base heading's 0.
		this.addChild(headingLabel, 4, 104);
		// With an info node present the message stays attached to the node, so the heading does
		// not move it.
		if (infoNode == null) {
			CCNode msgLabel = getChildByTag(103);
			// The message top goes 1.5 scaled heading heights below the heading's centre, which is
			// at 90% height.
			msgLabel.setPosition(CGPoint.ccp(msgLabel.getPosition().x, headingLabel.getPosition().y-1.5f*headingLabel.getContentSize().height*headingLabel.getScaleY()));
			msgLabel.setAnchorPoint(CGPoint.ccp(0.5f,1));
		}
	}
	
}
