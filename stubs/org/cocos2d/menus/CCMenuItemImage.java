// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a sprite menu item made from two image files.
package org.cocos2d.menus;

import org.cocos2d.nodes.CCSprite;

public class CCMenuItemImage extends CCMenuItemSprite {
	public static CCMenuItemImage item(String normalImage, String selectedImage, Object target, String selector) {
		return new CCMenuItemImage(CCSprite.sprite(normalImage), CCSprite.sprite(selectedImage), target, selector);
	}

	public CCMenuItemImage(CCSprite normalSprite, CCSprite selectedSprite, Object target, String selector) {
		super(normalSprite, selectedSprite, target, selector);
	}
}
