package com.quarino.battlebow.menu;

import com.quarino.battlebow.extensions.GunnarExtensions;

import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCRenderTexture;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Info screen that can darken everything except a highlighted rectangle.
 */
public class TutorialLayer extends InfoLayer {

	/**
	 * Standard constructor
	 */
	public TutorialLayer(String message, CCLayer whiteMenu, int eventIndex)
	{
		super(message, whiteMenu, eventIndex);
	}
		
	/**
	 * Encapsulate instantiation in CCScene, include listener class reference
	 * @param message Text shown in the tutorial
	 * @param whiteMenu CCLayer with white menu image background
	 * @param eventIndex Index the event represents
	 * @param listener Class that implements results handling
	 * @return CCScene with a TutorialLayer 
	 */
	public static BakedScreenScene createTutorialScene(String message, CCLayer whiteMenu, int eventIndex, MenuConfirmProtocol listener) {
		// Create our layer
		TutorialLayer layer = TutorialLayer.createTutorial(message, whiteMenu, eventIndex);
		
		// Add listener
		layer.listener = listener;
		
		// Create an CCScene to hold it
		BakedScreenScene scene = BakedScreenScene.create();
		
		// Add layer to scene
		scene.layer = layer;
		
		// Retain a reference to it
		scene.addChild(layer, 1, 100);
		
		// Return scene
		return scene;
	}
	
	/**
	 * Instantiates a TutorialLayer 
	 * @param message Text shown in the tutorial
	 * @param whiteMenu CCLayer with white menu image background
	 * @param eventIndex Index the event represents
	 */
	public static TutorialLayer createTutorial(String message, CCLayer whiteMenu, int eventIndex) {
		return new TutorialLayer(message, whiteMenu, eventIndex);
	}	
	
	public void dimAroundRect(CGRect rect) {
		// Alpha 0 means no tint layer is added inside the rectangle.
		dimAroundRect(rect, ccColor4B.ccc4(0, 0, 0, 0));
	}
	
	/**
	 * Four strips at alpha 190 frame the rectangle, which should lie inside the window. Window
	 * 480×320, rect (100,50,80,40): top 480×230 at y 90, left 100×40, right 300×40 at x 180,
	 * bottom 480×50.
	 */
	public void dimAroundRect(CGRect rect, ccColor4B color) {
		
		ccColor4B darkColor = ccColor4B.ccc4(0, 0, 0, 190);
		
		CGSize size = CCDirector.sharedDirector().winSize();
		
		CCColorLayer top = CCColorLayer.node(darkColor, size.width, size.height - rect.origin.y - rect.size.height);
		top.setPosition(CGPoint.ccp(0, rect.origin.y + rect.size.height));
		
		CCColorLayer left = CCColorLayer.node(darkColor, rect.origin.x, rect.size.height);
		left.setPosition(CGPoint.ccp(0, rect.origin.y));
		
		CCColorLayer right = CCColorLayer.node(darkColor, MathLib.abs(size.width - (rect.origin.x + rect.size.width)), rect.size.height);
		right.setPosition(CGPoint.ccp(rect.origin.x + rect.size.width, rect.origin.y));		
		
		CCColorLayer bottom = CCColorLayer.node(darkColor, size.width, rect.origin.y);
		bottom.setPosition(CGPoint.ccp(0, 0));
		
		addChild(top);
		addChild(left);
		addChild(right);
		addChild(bottom);
		
		// The inside is tinted only for a colour with some alpha.
		if (color.a > 0) {
			CCColorLayer middle = CCColorLayer.node(color, rect.size.width, rect.size.height);
			middle.setPosition(rect.origin);
			addChild(middle);
		}
	}	
	
	/**
	 * Render a given layer as background
	 */
	@Override
	public void bakeLayer(CCLayer theLayer)
	{
		// Draws theLayer once into a window-sized texture that serves as a static background.
		CGSize size = CCDirector.sharedDirector().winSize();
		CCRenderTexture render = CCRenderTexture.renderTexture(
				(int) size.width, (int) size.height);
		render.setPosition(CGPoint.ccp(size.width / 2f, size.height / 2f));
		
		render.begin();
		theLayer.visit(CCDirector.gl);
		render.end();
		
		// Centres the texture so it covers the window.
		render.setPosition(CGPoint.ccp(
				render.getSprite().getContentSize().width / 2f,
				render.getSprite().getContentSize().height / 2f));
		
		// Halve textures wider than 1024 pixels
		if (render.getSprite().getContentSize().width > 1024f)
		{
			// At half scale the centre sits at a quarter of the texture size. A 2048-wide texture
			// shows 1024 wide, centred at 512.
			render.setScale(.5f);
			render.setPosition(CGPoint.ccp(
					render.getSprite().getContentSize().width / 4f,
					render.getSprite().getContentSize().height / 4f));
					
		}

		this.addChild(render, 0, 0);
		// Full opacity and a white tint draw the baked image unchanged.
		render.getSprite().setOpacity(255);
		render.getSprite().setColor(GunnarExtensions.WHITE);
	}
}
