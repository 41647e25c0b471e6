/*
 * Shows a modal dialog with a message and a row of buttons, and reports which button was chosen.
 * createScene builds the layer, stores the listener and wraps it in a scene. The constructor runs
 * setUp, which adds the message label (tag 103). The caller then calls addDefaultButtons or
 * addButtons to build the menu (tag 30), which delayConfirmMenu needs. A button tap or gamepad key
 * goes to confirmCallback, which pops the scene and passes index, answer and tag to the listener
 * once.
 */
package com.quarino.battlebow.menu;

import android.view.KeyEvent;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class ConfirmLayer extends BakedScreenLayer {
	/**
	 * Set by createScene; confirmCallback clears it after the first answer so later taps do
	 * nothing.
	 */
	MenuConfirmProtocol listener;
	public int tag;
	int index;
	
    public static ConfirmLayer create(String msg, CCLayer lastLayer, int confirmIndex) {
    	return new ConfirmLayer(msg, lastLayer, confirmIndex);
    }
    
	public ConfirmLayer(String msg, CCLayer lastLayer, int confirmIndex) {
		super(lastLayer);
		setUp(msg, lastLayer, confirmIndex);
	}

	/**
	 * Runs inside the constructor, so subclass overrides of setUp and addMessage run before the
	 * subclass's own constructor body.
	 */
	protected void setUp(String msg, CCLayer lastLayer, int confirmIndex) {
		this.setIsTouchEnabled(true);
		this.setIsKeyEnabled(true);
		this.index = confirmIndex;
		MyAudioEngine.sharedEngine().playEffect("SoundFX/BattlebowBassDrumQuick.wav", 3);
		addMessage(msg);
	}

	public void addMessage(String msg) {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CCBitmapFontAtlas msgLabel = CCBitmapFontAtlas.bitmapFontAtlas(msg, "GentiumGunnar20.fnt");
		msgLabel.setScale(1f * GameState.sharedInstance().getScaleFactor());
		
		// Bottom-centre anchor at 60% height keeps the message above the menu, which sits at half
		// height.
		msgLabel.setAnchorPoint(CGPoint.ccp(0.5f,0));
		msgLabel.setPosition(CGPoint.ccp(winSize.width/2, winSize.height*0.6f));
		msgLabel.setColor(ccColor3B.ccc3(255,255,255));
		addChild(msgLabel,4,103);
	}
	public void addDefaultButtons() {
		ArrayList<String> buttons= new ArrayList<String>();
		buttons.add("Cancel");
		buttons.add("OK");
		addButtons(buttons);
	}
	/**
	 * The list must have at least one title, since index 0 is read unconditionally. The first
	 * title becomes the plain button and later titles get the bright side-button image.
	 */
	public void addButtons(ArrayList<String> buttonTitles ) {

		MenuItemWithLabel cancelButton = MenuItemWithLabel.item(CCBitmapFontAtlas.bitmapFontAtlas(buttonTitles.get(0), "GentiumGunnar20.fnt"), this, "confirmCallback");
		ArrayList<MenuItemWithLabel> items= new ArrayList<MenuItemWithLabel>(3);
		items.add(cancelButton);
		for(int i=1; i<buttonTitles.size();i++) {
			MenuItemWithLabel item = MenuItemWithLabel.itemWithLabel(CCBitmapFontAtlas.bitmapFontAtlas(buttonTitles.get(i), "GentiumGunnar20.fnt"),
					"Shop/side_button_bright.png", this, "confirmCallback");
			items.add(item);
			
		}
	    for (MenuItemWithLabel item : items) {
	        // Tags equal list positions, so Cancel answers 0 and the following buttons answer 1, 2
	        // and so on; the items are distinct objects, so indexOf finds each one's own slot.
	        item.setTag(items.indexOf(item));
	        item.setScaleX(1.f*GameState.sharedInstance().getScale());
	        item.setScaleY(1.f*GameState.sharedInstance().getScale());
	    }
		int padding= 30;
		if(GameState.sharedInstance().isIPad()) {
			padding = 100;
		}
		// With more than two buttons the gap is halved, e.g. on iPad 100 becomes 50.
		if(buttonTitles.size()>2) {
			padding= (int)(padding*0.5f);
		}
	
		CCMenu menu = CCMenu.menu(cancelButton);
		for (MenuItemWithLabel item : items) {
			if(item != cancelButton) {
				menu.addChild(item,1);

			}
		}
	    menu.alignItemsHorizontally(padding);

		CGSize winSize= CCDirector.sharedDirector().winSize();
		menu.setPosition(CGPoint.ccp(winSize.width/2, winSize.height/2));
		

	    // set the tag so we can easily retrieve it later
	    this.addChild(menu,4,30);
	    // Only the layer's own touch input is switched off here; taps go through the menu's items.
	    this.setIsTouchEnabled(false);
	}

	public void addHeading(String heading) {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CCBitmapFontAtlas headingLabel = CCBitmapFontAtlas.bitmapFontAtlas(heading, "GentiumGunnar30.fnt");
		headingLabel.setScale(1f*GameState.sharedInstance().getScale());
		
		
		headingLabel.setPosition(CGPoint.ccp(winSize.width/2, winSize.height * 0.9f));
		headingLabel.setColor(ccColor3B.ccc3(200,200,200));
		// The heading uses tag 0, separate from the message's 103.
		this.addChild(headingLabel, 4, 0);
	}
	
    public void confirmCallback(Object sender){
    	if (listener != null) {
    		CCMenuItem item = (CCMenuItem)sender;
            HashMap<Object, Object> confirmValues = new HashMap<Object, Object>();
            confirmValues.put("kConfirmEventIndex", index);
            confirmValues.put("kConfirmEventAnswer", item.getTag());
            confirmValues.put("kConfirmEventTag", tag);
            // The dialog scene is popped before the listener runs, so the listener acts on the
            // scene underneath.
            CCDirector.sharedDirector().popScene();
            listener.onConfirm(confirmValues);
            listener = null;
    	}
     }

	@Override
	public boolean ccKeyDown(int keyCode, KeyEvent event) {
		
		// Built only to carry a tag, so confirmCallback can read the answer the same way as from a
		// real button.
		CCMenuItem item = new CCMenuItem(this,"confirmCallback");
		item.setTag(0);
	    switch (keyCode)
	    {
	        case KeyEvent.KEYCODE_BUTTON_B:
	        case KeyEvent.KEYCODE_BUTTON_START:
	        case KeyEvent.KEYCODE_BUTTON_SELECT:
	            // simulate tap on the left bottom option
	        	
	            item.setTag(0);
	        	confirmCallback(item);
	            break; 
	        case KeyEvent.KEYCODE_BUTTON_A:
	            // simulate tap on the right bottom option	    	
	        	item.setTag(1);
	        	confirmCallback(item);	            
	            break;
	    }
		// Every key is consumed, including keys that trigger nothing.
		return true;
	}
	@Override
	public boolean ccKeyUp(int keyCode, KeyEvent event) {
		return true;
	}
	
	/**
	 * Needs addButtons to have run first, or child 30 is missing. The exact class check skips
	 * items of other types. Items go transparent and fade back in over 0.1 s after the delay.
	 */
	public void delayConfirmMenu(float delay) {

	    for (Object item : this.getChildByTag(30).getChildren()) {
	    	if(item.getClass()==MenuItemWithLabel.class) {
	    		MenuItemWithLabel mitem = (MenuItemWithLabel)item;
	    		mitem.setOpacity(0);
	    		mitem.runAction(CCSequence.actions(CCDelayTime.action(delay),CCFadeTo.action(0.1f, 255)));
	    	}
		
	    }
	}
	public static BakedScreenScene createScene(String msg, CCLayer lastLayer, int index, MenuConfirmProtocol listener) {
		ConfirmLayer layer= ConfirmLayer.create(msg,lastLayer,index);
		layer.listener= listener;
	    BakedScreenScene scene= BakedScreenScene.create();
	
	    // add layer as a child to scene
	    scene.layer = layer;
	    scene.addChild(layer, 1, 100);
	    
	    return scene;
	}
}
