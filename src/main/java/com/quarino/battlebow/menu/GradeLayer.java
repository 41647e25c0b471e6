/*
 * Shows the end-of-map results screen on top of InfoLayer. The constructor's setUp also calls
 * showResults, which adds the time, accuracy and "Grade:" labels and a grade image. Each label
 * appears on a staggered timer with a sound, then the grade image drops in scale. addButtons adds
 * the inherited menu but hides and disables each item. A 2 s action per item then calls
 * activateConfirmMenu, so no answer can be given before the results have played.
 */
package com.quarino.battlebow.menu;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.CCLabelBMFont;

import java.util.ArrayList;

import org.cocos2d.actions.ease.CCEaseExponentialIn;
import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

 public class GradeLayer extends InfoLayer {

	public GradeLayer(String msg, CCLayer lastLayer, int confirmIndex) {
		super(msg, lastLayer, confirmIndex);
	}
	
    public static GradeLayer createGrade(String msg, CCLayer lastLayer, int confirmIndex) {
    	return new GradeLayer(msg, lastLayer, confirmIndex);
    }
    
	public static BakedScreenScene createGradeScene(String msg, CCLayer lastLayer, int index, MenuConfirmProtocol listener) {
		GradeLayer layer= GradeLayer.createGrade(msg,lastLayer,index);

		layer.listener= listener;
		
	    BakedScreenScene scene= BakedScreenScene.create();
	
	    // add layer as a child to scene
	    scene.layer = layer;
	    scene.addChild(layer, 1, 100);
	    
	    return scene;
	}



	@Override
	public void addButtons(ArrayList<String> buttonTitles ) {
		super.addButtons(buttonTitles);
	    CCMenu menu = (CCMenu) getChildByTag(30);
	    // Only exact MenuItemWithLabel children are affected; each gets its own delayed call to
	    // activateConfirmMenu.
	    for (Object item : menu.getChildren()) {
	    	if(item.getClass()==MenuItemWithLabel.class) {
		    	MenuItemWithLabel mitem = (MenuItemWithLabel)item;
		    	mitem.setIsEnabled(false);
		    	mitem.setOpacity(0);
		    	CCSequence seq = CCSequence.actions(CCDelayTime.action(2),CCCallFuncN.action(this,"activateConfirmMenu"));
		    	mitem.runAction(seq);
	    	}
	    	
	    }
	}

	
	/**
	 * The sender is ignored: each call re-shows and enables every item, so the calls from all
	 * items end in the same state.
	 */
	public void activateConfirmMenu(Object sender) {
		CCMenu menu = (CCMenu) getChildByTag(30);
	    for (Object item : menu.getChildren()) {
	    	if(item.getClass()==MenuItemWithLabel.class) {
	    		MenuItemWithLabel mitem = (MenuItemWithLabel)item;
	            mitem.setOpacity(255);
	            mitem.setIsEnabled(true);
	    	}

	    }
	}
	
	public void showResults() {
		// Example: 125 s played gives 2.083 minutes, floored to 2, and 125 % 60 = 5 seconds, shown
		// as "2:05 min" by the zero-padded format.
		float minutesPlayed = (float)(GameState.sharedInstance().getStats().timeMapPlayed / 60.0);
		float seconds = (float)((long)(GameState.sharedInstance().getStats().timeMapPlayed) % 60);
		String playTimeString = NSString.stringWithFormat("%.0f:%02.0f min",MathLib.floor(minutesPlayed),seconds);
		String timeString = NSString.stringWithFormat("Time survived: %s", playTimeString);
		// accuracy is treated as a fraction, so 0.8734 prints as "Accuracy: 87.34%".
		double accuracyPercent =  GameState.sharedInstance().getStats().accuracy * 100.0;
		String accuracyString = NSString.stringWithFormat("Accuracy: %.2f%%", accuracyPercent);
		CGSize win = CCDirector.sharedDirector().winSize();
		CCLabelBMFont lPlayTime = CCLabelBMFont.create(timeString, "GentiumGunnar30.fnt");
		lPlayTime.setScale(GameState.sharedInstance().getScale()*0.5f);
		lPlayTime.setAnchorPoint(CGPoint.ccp(0,1));
		// Top-left anchor, with x set back by half the scaled width, centres the label
		// horizontally; the two labels below reuse this x so all three start at the same left
		// edge.
		lPlayTime.setPosition(CGPoint.ccp(win.width/2-lPlayTime.contentSize().width*0.5f*lPlayTime.scaleX(),win.height*0.7f));
		lPlayTime.setColor(ccColor3B.ccc3(255,255,255));
		lPlayTime.setOpacity(0);
		this.addChild(lPlayTime, 4, 103);

		CCLabelBMFont accuracyLabel = CCLabelBMFont.create(accuracyString, "GentiumGunnar30.fnt");
		accuracyLabel.setScale(GameState.sharedInstance().getScale()*0.5f);
		accuracyLabel.setAnchorPoint(CGPoint.ccp(0,1));
		
		// Each following label's top sits at the previous label's bottom, found from its content
		// height times its scale.
		accuracyLabel.setPosition(CGPoint.ccp(lPlayTime.getPosition().x,lPlayTime.getPosition().y-lPlayTime.contentSize().height * lPlayTime.scaleY()));
		accuracyLabel.setColor(ccColor3B.ccc3(255,255,255));
		accuracyLabel.setOpacity(0);
		this.addChild(accuracyLabel, 4,104);
		
		CCLabelBMFont lGradeString = CCLabelBMFont.create("Grade:", "GentiumGunnar30.fnt");
		lGradeString.setScale(GameState.sharedInstance().getScale()*0.5f);
		lGradeString.setAnchorPoint(CGPoint.ccp(0,1));
		lGradeString.setPosition(CGPoint.ccp(lPlayTime.getPosition().x,accuracyLabel.getPosition().y - accuracyLabel.contentSize().height * accuracyLabel.scaleY()));
		lGradeString.setColor(ccColor3B.ccc3(255,255,255));
		lGradeString.setOpacity(0);
		this.addChild(lGradeString, 4,105);
		
		// Delays of 0.3, 0.6 and 0.9 s show the three labels one after another, each with a
		// near-instant fade and a sound.
		lPlayTime.runAction(CCSequence.actions(CCDelayTime.action(0.3f),CCFadeIn.action(0.01f),CCCallFuncN.action(this,"playLabelSound")));
		accuracyLabel.runAction(CCSequence.actions(CCDelayTime.action(0.6f),CCFadeIn.action(0.01f),CCCallFuncN.action(this,"playLabelSound")));
		lGradeString.runAction(CCSequence.actions(CCDelayTime.action(0.9f),CCFadeIn.action(0.01f),CCCallFuncN.action(this,"playLabelSound")));
		
		ccMacros.CCLOGWARNING("GradeLayer", NSString.stringWithFormat("Seconds Played: %f, Minutes Played: %f ,Time played: %s", 
				GameState.sharedInstance().getStats().timeMapPlayed, minutesPlayed , playTimeString));
		

		// The image file comes from the grade name, as Grades/grade_<name>.png.
		CCSprite grade = CCSprite.sprite(NSString.stringWithFormat("Grades/grade_%s.png",GameState.sharedInstance().getGradeName()));
		grade.setScale(GameState.sharedInstance().getScale()*0.5f);
		float scale = grade.getScale();
		// The scale is already final here, so the image's top lines up with the bottom of the
		// "Grade:" label.
		grade.setPosition(CGPoint.ccp(win.width/2, lGradeString.getPosition().y - lGradeString.contentSize().height*lGradeString.scaleY()-grade.contentSize().height/2*grade.getScale()));
		grade.setOpacity(0);
		
		// Animate Grade Sprite
		grade.setScale(3 * scale);
		grade.runAction(CCSequence.actions(CCDelayTime.action(1.5f),CCEaseExponentialIn.action(CCScaleTo.action(0.3f, scale)),CCCallFuncN.action(this,"playGradeSound")));
		grade.runAction(CCSequence.actions(CCDelayTime.action(1.55f),CCFadeIn.action(0.2f)));
		this.addChild(grade);
	}
	
	public void playGradeSound(Object sender) {
		MyAudioEngine.sharedEngine().playEffect("SoundFX/EquipRingEffect.wav",3);
	}
	public void playLabelSound(Object sender) {
		MyAudioEngine.sharedEngine().playEffect("SoundFX/CrossbowShootHeavyBolts.wav",3);		
	}
	
	@Override
	protected void setUp(String msg, CCLayer lastLayer, int confirmIndex) {
		super.setUp(msg, lastLayer, confirmIndex);
		// Runs during construction, so the results are on screen before the caller adds buttons.
		showResults();
	}	
	
	@Override
	public void delayConfirmMenu(float delay) {

	    // Only opacity is animated; the items stay disabled until activateConfirmMenu runs.
	    for (Object item : this.getChildByTag(30).getChildren()) {
	    	if(item.getClass()==MenuItemWithLabel.class) {
	    		MenuItemWithLabel mitem = (MenuItemWithLabel)item;
	    		mitem.setOpacity(0);
	    		mitem.runAction(CCSequence.actions(CCDelayTime.action(delay),CCFadeTo.action(0.1f, 255)));
	    	}
		
	    }
	}
}
