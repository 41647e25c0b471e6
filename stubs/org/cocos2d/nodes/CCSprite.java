// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a sprite, sized by its texture, rectangle or frame.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.types.ccColor3B;

public class CCSprite extends CCNode implements CCRGBAProtocol {
	protected CCTexture2D texture_;
	protected CGRect rect_ = CGRect.zero();
	protected boolean flipX_, flipY_;
	protected ccColor3B color_ = ccColor3B.ccc3(255, 255, 255);
	protected int opacity_ = 255;
	protected ccBlendFunc blendFunc_;

	/** The image file from the assets, e.g. "HUD/button.png". */
	public static CCSprite sprite(String filepath) {
		return new CCSprite(filepath);
	}

	/** With isFrame, name is a frame of CCSpriteFrameCache, otherwise an image file. */
	public static CCSprite sprite(String name, boolean isFrame) {
		return isFrame ? new CCSprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(name)) : new CCSprite(name);
	}

	/** An empty sprite: no texture, zero size. */
	public CCSprite() {
		anchorPoint_ = CGPoint.ccp(0.5f, 0.5f);
	}

	public CCSprite(String filepath) {
		this(CCTextureCache.sharedTextureCache().addImage(filepath));
	}

	/** The whole texture. */
	public CCSprite(CCTexture2D texture) {
		this();
		texture_ = texture;
		contentSize_ = texture.getContentSize();
		rect_ = CGRect.make(0, 0, contentSize_.width, contentSize_.height);
	}

	public CCSprite(CCSpriteFrame frame) {
		this();
		showFrame(frame);
	}

	private void showFrame(CCSpriteFrame frame) {
		texture_ = frame.texture;
		rect_ = frame.rect;
		contentSize_ = frame.originalSize;
	}

	public void setDisplayFrame(CCSpriteFrame frame) {
		showFrame(frame);
	}

	/** The frame shown now. */
	public CCSpriteFrame displayedFrame() {
		return new CCSpriteFrame(texture_, rect_, contentSize_);
	}

	public void setTexture(CCTexture2D texture) {
		texture_ = texture;
	}

	/** The part of the texture shown; it sets the content size. */
	public void setTextureRect(CGRect rect) {
		rect_ = CGRect.make(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height);
		contentSize_ = CGSize.make(rect.size.width, rect.size.height);
	}

	public void setFlipX(boolean flipX) {
		flipX_ = flipX;
	}

	public boolean getFlipX() {
		return flipX_;
	}

	public void setFlipY(boolean flipY) {
		flipY_ = flipY;
	}

	public void setColor(ccColor3B color) {
		color_ = ccColor3B.ccc3(color.r, color.g, color.b);
	}

	public ccColor3B getColor() {
		return ccColor3B.ccc3(color_.r, color_.g, color_.b);
	}

	public void setOpacity(int opacity) {
		opacity_ = opacity;
	}

	public int getOpacity() {
		return opacity_;
	}

	public void setBlendFunc(ccBlendFunc blendFunc) {
		blendFunc_ = blendFunc;
	}
}
