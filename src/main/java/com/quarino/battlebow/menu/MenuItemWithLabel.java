package com.quarino.battlebow.menu;

import com.quarino.battlebow.extensions.GunnarExtensions;

import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

/**
 * A menu item with a label centred on a background image, a label alone, or an image alone, and
 * an optional badge or icon at its top-right corner. Opacity reaches the label too; a colour
 * reaches it only when there is no background.
 */
public class MenuItemWithLabel extends CCMenuItemSprite {
	public CCBitmapFontAtlas label;
	public CCSprite badge;
	public CCSprite icon;
	private boolean labelOnly;

	private MenuItemWithLabel(CCSprite normal, CCSprite selected, Object target, String selector) {
		super(normal, selected, target, selector);
	}

	/**
	 * An image button; the pressed image is another sprite of imageFile.
	 */
	public static MenuItemWithLabel item(CCSprite normal, String imageFile, Object target, String selector) {
		return new MenuItemWithLabel(normal, CCSprite.sprite(imageFile), target, selector);
	}

	public static MenuItemWithLabel item(CCBitmapFontAtlas label, Object target, String selector) {
		CCSprite normal = new CCSprite();
		CCSprite selected = new CCSprite();
		normal.setContentSize(label.getContentSize());
		selected.setContentSize(label.getContentSize());
		MenuItemWithLabel item = new MenuItemWithLabel(normal, selected, target, selector);
		item.labelOnly = true;
		item.addLabel(label);
		return item;
	}

	/**
	 * The background is drawn darker while pressed.
	 */
	public static MenuItemWithLabel itemWithLabel(CCBitmapFontAtlas label, String backgroundImage, Object target, String selector) {
		CCSprite selected = CCSprite.sprite(backgroundImage);
		selected.setColor(GunnarExtensions.GRAY_127);
		MenuItemWithLabel item = new MenuItemWithLabel(CCSprite.sprite(backgroundImage), selected, target, selector);
		item.addLabel(label);
		return item;
	}

	private void addLabel(CCBitmapFontAtlas aLabel) {
		label = aLabel;
		label.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		label.setPosition(CGPoint.ccp(contentSize_.width / 2, contentSize_.height / 2));
		addChild(label, 1);
	}

	public void setString(String text) {
		label.setString(text);
	}

	@Override
	public void setOpacity(int opacity) {
		super.setOpacity(opacity);
		label.setOpacity(opacity);
	}

	@Override
	public void setColor(ccColor3B color) {
		super.setColor(color);
		if (labelOnly)
			label.setColor(color);
	}

	public void addBadge(String image) {
		badge = cornerSprite(image);
	}

	public void showBadge(String image) {
		if (badge == null)
			addBadge(image);
		badge.setVisible(true);
	}

	public void hideBadge() {
		if (badge != null)
			badge.setVisible(false);
	}

	public void setIcon(String image) {
		icon = cornerSprite(image);
	}

	private CCSprite cornerSprite(String image) {
		CCSprite sprite = CCSprite.sprite(image);
		sprite.setPosition(CGPoint.ccp(contentSize_.width, contentSize_.height));
		addChild(sprite, 2);
		return sprite;
	}
}
