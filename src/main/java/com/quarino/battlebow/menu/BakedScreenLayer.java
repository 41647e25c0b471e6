/*
 * Draws another layer once into an off-screen texture and shows the result as a darkened, still
 * backdrop. The constructor enables touches and calls bakeLayer only when it is given a layer.
 * bakeLayer sizes the texture to the real display size on SDK 16 and above, or to the director's
 * window size otherwise. It draws the layer into the texture between begin and end, then scales,
 * positions and tints the texture's sprite. If the texture has no sprite, nothing is added as a
 * child.
 */
package com.quarino.battlebow.menu;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.DisplayMetrics;

import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCRenderTexture;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

public class BakedScreenLayer extends CCLayer
{
	//#region Lifecycle
	/** Creates a layer showing a darkened snapshot of the given layer
 	*/
	public BakedScreenLayer(CCLayer layerToBake)
	{
		super();
		setupBakedLayer(layerToBake);
	}  
	//#endregion
	
	//#region Setup
	protected void setupBakedLayer(CCLayer layerToBake)
	{
		// Touches are enabled even when there is no layer to bake.
		setIsTouchEnabled(true);
		if(layerToBake != null) bakeLayer(layerToBake);
	}
	//#endregion
	
	//#region Baking
	@SuppressLint("NewApi") 
	public void bakeLayer(CCLayer layerToBake)
	{
		CGSize winSize = CCDirector.sharedDirector().winSize();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// On SDK 16 and up, the real display metrics, which include system bar areas, replace the
		// director's window size.
		if (Build.VERSION.SDK_INT >= 16)
		{
			CCDirector.sharedDirector().getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
			winSize = CGSize.make(displayMetrics.widthPixels, displayMetrics.heightPixels); 
		}	
		
	    CCRenderTexture renderTexture = CCRenderTexture.renderTexture((int)winSize.width, (int)winSize.height);
	    renderTexture.setPosition(CGPoint.ccp( winSize.width /2, winSize.height /2) );
	        
	    // Everything drawn by visit between begin and end goes into the texture instead of onto
	    // the screen.
	    renderTexture.begin();
	        
	    layerToBake.visit(CCDirector.gl); 
	        
	    renderTexture.end();
	        
	    if(renderTexture.getSprite() != null)
	    {
	    	// print the winSize and the contentSize 
	    	float widthRatio  = winSize.width / renderTexture.getSprite().getContentSize().width;
	    	float heightRatio = winSize.height / renderTexture.getSprite().getContentSize().height;
	    	ccMacros.CCLOGWARNING("BakedScreenLayer", "winSize: " + winSize.width + ", " + winSize.height );
	    	ccMacros.CCLOGWARNING("BakedScreenLayer", "contentSize: " + renderTexture.getSprite().getContentSize().width + ", " + renderTexture.getSprite().getContentSize().height) ; 
	    	ccMacros.CCLOGWARNING("BakedScreenLayer", "ratios - width: " + widthRatio + "height: " + heightRatio);   
	        
	    	// Only textures taller than 1024 are rescaled: X by the width ratio but never below
	    	// 0.5, and Y by the height ratio; a 2048-high sprite in a 1920-high window gets scaleY
	    	// 0.9375.
	    	if(renderTexture.getSprite().getContentSize().height > 1024)
	    	{
	    		//	try to squeeze down the sprite a bit
	    		renderTexture.setScaleX(MathLib.max(0.5f, widthRatio));
	    		renderTexture.setScaleY(heightRatio);
	    	}
	        
	    	// attempt to properly center the render texture
	    	renderTexture.setPosition(CGPoint.ccp( renderTexture.getSprite().getContentSize().width * renderTexture.getScaleX() /2, renderTexture.getSprite().getContentSize().height * renderTexture.getScaleY() /2) );
	    		    
	    	// Added with z 0 and tag 0 so later children draw on top of the snapshot.
	    	addChild(renderTexture,0,0);
	    	renderTexture.getSprite().setOpacity(255);
	    	// At full opacity, a 60/60/60 tint darkens the whole snapshot.
	    	renderTexture.getSprite().setColor(ccColor3B.ccc3(60,60,60));
	    }
	}
	//#endregion
}
