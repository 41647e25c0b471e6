// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a menu item showing one sprite, another while pressed.
package org.cocos2d.menus;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

public class CCMenuItemSprite extends CCMenuItem implements CCRGBAProtocol {
	protected CCSprite normalImage_, selectedImage_;

	public static CCMenuItemSprite item(CCSprite normalSprite, CCSprite selectedSprite, Object target, String selector) {
		return new CCMenuItemSprite(normalSprite, selectedSprite, target, selector);
	}

	/** The item takes the normal sprite's size; both sprites become its children at its origin. */
	public CCMenuItemSprite(CCSprite normalSprite, CCSprite selectedSprite, Object target, String selector) {
		super(target, selector);
		normalImage_ = normalSprite;
		normalImage_.setAnchorPoint(CGPoint.zero());
		super.addChild(normalImage_, 0, -1);
		contentSize_ = normalImage_.getContentSize();
		placeSelectedImage(selectedSprite);
	}

	private void placeSelectedImage(CCSprite image) {
		if (selectedImage_ != null)
			super.removeChild(selectedImage_, true);
		selectedImage_ = image;
		// A null selected image throws here, and selected() and unselected() need one as well;
		// cocos2d's own sprite item accepts no selected image and keeps showing the normal one
		// while pressed.
		image.setAnchorPoint(CGPoint.zero());
		image.setVisible(isSelected_);
		super.addChild(image, 0, -1);
	}

	public void setSelectedImage(CCSprite image) {
		placeSelectedImage(image);
	}

	public CCNode getSelectedImage() {
		return selectedImage_;
	}

	@Override
	public void selected() {
		super.selected();
		normalImage_.setVisible(false);
		selectedImage_.setVisible(true);
	}

	@Override
	public void unselected() {
		super.unselected();
		normalImage_.setVisible(true);
		selectedImage_.setVisible(false);
	}

	public void setColor(ccColor3B color) {
		normalImage_.setColor(color);
		selectedImage_.setColor(color);
	}

	public ccColor3B getColor() {
		return normalImage_.getColor();
	}

	public void setOpacity(int opacity) {
		normalImage_.setOpacity(opacity);
		selectedImage_.setOpacity(opacity);
	}

	public int getOpacity() {
		return normalImage_.getOpacity();
	}
}
