/*
 * A scene node for an equippable item's icon, drawn as a sprite inside a sprite sheet and scaled
 * to half the device scale. It positions itself centred on its assigned InventorySlot, either at
 * once or with an eased 0.1 second move. It also shows or hides an arrow marker for equipped and
 * an X marker for removal, and each show replaces any earlier marker of its kind.
 */
package com.quarino.battlebow.items;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;

import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGPoint;

public class InventoryItem extends CCNode {
	
	/**
	 * Copied from the item at setup; it stays 0 when the item is null.
	 */
	public int itemId;
	
	/**
	 * Assigned by callers; both positioning methods do nothing while it is null.
	 */
	public InventorySlot slot;
	
	public CCSprite icon;
	
	public CCSpriteSheet spriteSheet;

	public CCSprite removeMarker, equippedMarker;
	
	public InventoryItem(EquippableItem item ) {
		setup(item);
	}
	
	public static InventoryItem create(EquippableItem item) {
		return new InventoryItem(item);
	}

	/**
	 * A null item leaves the node empty, with no sheet, icon or content size. The icon is a child
	 * of the sheet rather than of this node.
	 */
	private void setup(EquippableItem item) {
		if(item != null) {
			this.setAnchorPoint(CGPoint.ccp(0, 0));
			this.spriteSheet = CCSpriteSheet.spriteSheet(NSString.stringWithFormat("Shop/%s.png", item.spriteSheetName));
			this.spriteSheet.setAnchorPoint(CGPoint.ccp(0, 0));
			this.addChild(this.spriteSheet,0);
			
			this.icon = CCSprite.sprite(NSString.stringWithFormat("%s.png",item.frameName), true);
			this.icon.setAnchorPoint(CGPoint.ccp(0, 0));
			this.spriteSheet.addChild(this.icon, 0);
			
			// A device scale of 2 gives a node scale of 1; the content size stays the unscaled
			// icon size, and the slot maths applies the scale.
			this.setScale(0.5f * GameState.sharedInstance().getScaleForDevice());
			this.setContentSize(this.icon.getContentSize());
			
			this.itemId = item.itemId;
		}
	}
	
	/**
	 * Target is the slot's position plus half its scaled size, minus half this item's scaled size.
	 * A slot at x 100, 80 wide at scale 1, with an item 60 wide at scale 0.5 gives 100 + 40 - 15 =
	 * 125.
	 */
	public void animateToSlot() {
		if(slot != null) {
			runAction(CCEaseSineOut.action_3(CCMoveTo.action( 0.1f, CGPoint.ccp(
					(float)(slot.getPosition().x + slot.getContentSize().width * slot.getScaleX() * 0.5f - getContentSize().width * getScaleX()*  0.5),
					(float)(slot.getPosition().y + slot.getContentSize().height * slot.getScaleY() * 0.5f - getContentSize().height * getScaleY() * 0.5)
	
			))));
		}
	}
	
	/**
	 * Same target as animateToSlot, applied at once with no action.
	 */
	public void snapToSlot() {
		if(slot != null) {
			setPosition(CGPoint.ccp(
					(float)(slot.getPosition().x + slot.getContentSize().width * slot.getScaleX() *  0.5 - getContentSize().width * getScaleX() *  0.5),
					(float)(slot.getPosition().y + slot.getContentSize().height * slot.getScaleY() * 0.5 - getContentSize().height * getScaleY() * 0.5)));
		}
	}
	
	/**
	 * Hiding the old marker first keeps repeated calls from stacking arrows. With anchor (0, 1)
	 * and a half turn, the sprite extends left and up from its position, so it sits 5 units inside
	 * the item's bottom right corner.
	 */
	public void showEquippedMarker() {
		CGPoint padding = CGPoint.ccp(5, 5);
		
		this.hideEquippedMarker();
		
		CCSprite marker = CCSprite.sprite("Loadout/loadout_arrow.png");
		
		marker.setScale(0.3f);
		marker.setColor(GunnarExtensions.GREEN);
		marker.setAnchorPoint(CGPoint.ccp(0, 1));
		marker.setOpacity(200);
		marker.setRotation(180);
		marker.setPosition(CGPoint.ccp(this.getContentSize().width - padding.x, padding.y + 0));
		
		this.addChild(marker,1);
		
		this.equippedMarker = marker;
	}
	
	/**
	 * Clearing the field makes a second call do nothing.
	 */
	public void hideEquippedMarker() {
		if(this.equippedMarker != null) {
			this.removeChild(this.equippedMarker, true);	
			this.equippedMarker = null;
		}
	}
	
	/**
	 * Same spot and layout as the equipped arrow, so both markers overlap when both are shown.
	 */
	public void showRemoveMarker() {
		CGPoint padding = CGPoint.ccp(5, 5);
		
		this.hideRemoveMarker();
		
		CCSprite marker = CCSprite.sprite("Loadout/loadout_x.png");
		
		marker.setScale(0.6f);
		marker.setColor(GunnarExtensions.RED);
		marker.setAnchorPoint(CGPoint.ccp(0, 1));
		marker.setOpacity(190);
		marker.setRotation(180);
		marker.setPosition(CGPoint.ccp(this.getContentSize().width - padding.x, padding.y + 0));
		
		this.addChild(marker,1);
		
		this.removeMarker = marker;
	}
	
	/**
	 * Clearing the field makes a second call do nothing.
	 */
	public void hideRemoveMarker() {
		if(this.removeMarker != null) {
			this.removeChild(this.removeMarker, true);	
			this.removeMarker = null;
		}
	}
	
}
