/*
 * Builds a screen that compares two equippable items: the equipped item near the top and the
 * inspected item lower down. Each item has its inventory icon and a description panel below it. It
 * extends TreasureLayer, handing the previous layer to its constructor, and sets the inherited
 * fields chestOpened, eventIndex and item. createScene wraps a new layer in a BakedScreenScene
 * under tag 100 and stores the listener on the layer. initLayout finishes by scheduling
 * createContinueLabel every 0.05 seconds.
 */
package com.quarino.battlebow.menu;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.InventoryItem;
import com.quarino.battlebow.items.ItemDescription;
import com.quarino.battlebow.labels.CCLabelBMFont;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class CompareItemsLayer extends TreasureLayer
{
	public CompareItemsLayer(EquippableItem equippedItem, EquippableItem inspectedItem, CCLayer previousLayer, int shelfTag) 
	{
		super(previousLayer);
		initLayout(equippedItem, inspectedItem, previousLayer, shelfTag);
	}
	
	private InventoryItem addItemDisplay(EquippableItem item, CGPoint position)
	{
		InventoryItem treasure = InventoryItem.create(item);
		treasure.setPosition(position);
		treasure.setAnchorPoint(CGPoint.ccp(0.5f,0));
		// Scale is 0.5 plus half the game scale: 1.0 at scale 1, 1.5 at scale 2.
		treasure.setScale(0.5f + 0.5f * GameState.sharedInstance().getScale()); 
		this.addChild(treasure, 5);
		// Each call overwrites itemSprite, so after layoutItems it holds the inspected item's
		// icon.
		this.itemSprite = treasure.icon;
		
		CGPoint innerOffset = CGPoint.ccp(34,34);
		innerOffset.x *= GameState.sharedInstance().getScale();
		innerOffset.y *= GameState.sharedInstance().getScale();
		CGPoint descriptionOffset = CGPoint.ccp(18,5);
		
		// add the area where the description is placed
		CCSprite descriptionArea = CCSprite.sprite("Shop/ShelfBackground.png");
		descriptionArea.setScale(1.1f * GameState.sharedInstance().getScale());
		// The panel's left edge is half its scaled width left of the item's x, and its bottom is
		// one scaled height below the item's y, so it sits centred directly under the item.
		descriptionArea.setPosition(CGPoint.ccp(position.x - 0.5f * GunnarExtensions.getScaledWidth(descriptionArea), position.y - GunnarExtensions.getScaledHeight(descriptionArea)));
		descriptionArea.setAnchorPoint(CGPoint.ccp(0,0));
		addChild(descriptionArea, 6);
		
		// The description is given the panel's unscaled height minus 4 × 5 = 20 units. It is
		// pinned 18 units in from the left and 5 down from the panel's top, and as the panel's
		// child it shares the panel's scale.
		CCNode description = ItemDescription.create(item, (int)(descriptionArea.contentSize().height - 4 * descriptionOffset.y));
		description.setPosition(CGPoint.ccp(descriptionOffset.x,descriptionArea.contentSize().height - descriptionOffset.y));
		description.setAnchorPoint(CGPoint.ccp(0,0));
		descriptionArea.addChild(description,0);
		
		return treasure;
	}
	
	public static BakedScreenScene createScene(EquippableItem equippedItem, EquippableItem inspectedItem, CCLayer previousLayer, int shelfTag, MenuConfirmProtocol listener)
	{
		CompareItemsLayer layer = CompareItemsLayer.create(equippedItem, inspectedItem, previousLayer, shelfTag);
		// Set after construction, so the listener is still null while initLayout runs.
		layer.listener = listener;
		
		BakedScreenScene compareItemsScene = BakedScreenScene.create();
		compareItemsScene.layer = layer;
		// Z order 1, tag 100.
		compareItemsScene.addChild(layer, 1, 100);
		
		return compareItemsScene;
	}
	
	public static CompareItemsLayer create(EquippableItem equippedItem, EquippableItem inspectedItem, CCLayer previousLayer, int shelfTag)
	{
		return new CompareItemsLayer(equippedItem, inspectedItem, previousLayer, shelfTag);
	}
	
	public void layoutItems(EquippableItem equippedItem, EquippableItem inspectedItem)
	{	
		CGSize winSize = CCDirector.sharedDirector().winSize();
		// Both calls assign inventoryItem, so the field ends up holding the inspected item's
		// display; the equipped item is placed at 70% of the height and the inspected item at 25%.
		inventoryItem = addItemDisplay(equippedItem, CGPoint.ccp(winSize.width/2, winSize.height * 0.7f));		
		inventoryItem = addItemDisplay(inspectedItem, CGPoint.ccp(winSize.width/2, winSize.height * 0.25f));				
	}
	
	protected void initLayout(EquippableItem equippedItem, EquippableItem inspectedItem, CCLayer previousLayer, int shelfTag)
	{
		setIsTouchEnabled(true);
		// No chest here: the flow starts as opened, so a tap closes the comparison once the
		// continue prompt shows.
		chestOpened = true;
		// shelfTag is kept as eventIndex, and item holds the equipped item, not the inspected one.
		this.eventIndex = shelfTag;
		this.item = equippedItem;				
		
		CGSize winSize = CCDirector.sharedDirector().winSize();
		
		// add the equipped label
		titleLabel = CCLabelBMFont.create("Equipped:", "GentiumGunnarShadow30.fnt");
		titleLabel.setScale(1.0f  * GameState.sharedInstance().getScaleFactor());
		titleLabel.setPosition(CGPoint.ccp(winSize.width/2,winSize.height * 0.95f));
		titleLabel.setColor(ccColor3B.ccc3(200,200,200));
		addChild(titleLabel, 4, 0);	
		titleLabel.setString("Equipped:");
		
		// add the inspect hint
		CCLabelBMFont inspectHint = CCLabelBMFont.create("Inspect:", "GentiumGunnarShadow30.fnt");
		inspectHint.setScale(1.0f  * GameState.sharedInstance().getScaleFactor());
		// Placed at half the window height, between the two item displays at 70% and 25%.
		inspectHint.setPosition(CGPoint.ccp(winSize.width/2,winSize.height * 0.5f));
		inspectHint.setColor(ccColor3B.ccc3(200,200,200));
		addChild(inspectHint, 4, 0);	
		titleLabel.setString("Equipped:");
		
		//add the equippedItem at the top of the screen and the inspected item at the bottom of the screen
		layoutItems(equippedItem, inspectedItem);
		
	    // createContinueLabel is not defined here, so it comes from the inherited TreasureLayer
	    // and runs on a 0.05-second schedule.
	    schedule("createContinueLabel", 0.05f); 
	}
	
}
