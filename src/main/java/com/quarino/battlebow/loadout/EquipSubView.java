/*
 * Builds and runs the loadout screen, where a hero's five equipment slots, a 15-slot bag and an
 * optional overflow slot are shown as InventorySlot nodes holding draggable InventoryItem sprites.
 * initLayout runs once from the constructor and must keep its order: the title is sized before the
 * hero portrait is placed, and the portrait and the items list exist before any slot is built.
 * Touch handling hit-tests the shared items and slots lists, moves one dragged sprite and writes
 * item ids back to GameState (hero doll, owned bag list, overflow list). After a hero switch or a
 * sale, the sync methods rebuild or reuse sprites from GameState so the screen matches the saved
 * ids.
 */
package com.quarino.battlebow.loadout;

import android.view.MotionEvent;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.HeroStat;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.InventoryItem;
import com.quarino.battlebow.items.InventorySlot;
import com.quarino.battlebow.items.ItemData;
import com.quarino.battlebow.items.ItemDescription;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.ease.CCEaseIn;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Implements MenuConfirmProtocol so the sell confirmation scene pushed from toggleSellButton
 * reports its answer back through onConfirm.
 */
public class EquipSubView extends CCLayer implements MenuConfirmProtocol {

	private static final String TAG = EquipSubView.class.getSimpleName();
	/**
	 * Every InventoryItem sprite on screen, whether in an equip, bag or overflow slot. Touch-down
	 * hit tests scan it in order, and the find methods search it by slot. It is created in
	 * createHeroSprite, so that method must run before any slot is populated.
	 */
	private ArrayList items;
	/**
	 * All slot nodes in build order: the five equip slots, then the 15 bag slots, then the
	 * overflow slot if one was built. Drop hit tests use the first visible slot found in this
	 * order.
	 */
	private ArrayList slots;
	/**
	 * Filled in the same index order as LoadoutLayer.equipStatsLabelValues; refreshStatLabels
	 * picks each label's text by that shared index.
	 */
	private ArrayList statLabels;
	private CCSprite heroSprite;
	/**
	 * Hero index starting at 1; hero stats are read at currentHero - 1, and the hero buttons carry
	 * tags 1 to 4 that are copied straight into this field.
	 */
	private int currentHero;
	private MenuItemWithLabel sellButton;
	/**
	 * The ItemDescription currently shown inside the shelf background; refreshDescription finds
	 * the shelf through this node's parent and replaces the node.
	 */
	private CCNode itemDescription;
	/**
	 * The item under the selection frame, and the item a sale acts on.
	 */
	private InventoryItem selectedItem;
	private CCLabelBMFont titleLabel;
	private CCSprite selectionFrame;
	/**
	 * Becomes true only once a touch that started on an item has moved past the drag threshold;
	 * while true, hero switching and selling are ignored.
	 */
	private boolean dragging;
	/**
	 * Stays null when the overflow list was empty while the layout was built.
	 */
	private InventorySlot overflowSlot;
	/**
	 * Set on touch-down over an item even before a drag starts, so a plain tap can be told apart
	 * from a drag when the touch ends.
	 */
	private InventoryItem draggedItem;
	/**
	 * Both points are kept in GL coordinates, converted on arrival.
	 */
	private CGPoint touchStart;
	private CGPoint lastTouch;
	private CCSprite lockIcon;
	
	/**
	 * The whole screen is built during construction, reading the current GameState.
	 */
	public EquipSubView() {
		initLayout();
	}
	
	/**
	 * A quarter of the price, never below 5, rounded to a whole number. Example: price 100 gives
	 * 25; price 12 gives 3, which is raised to 5.
	 */
	private float sellValue(float price) {
		return MathLib.round(MathLib.max(5.0f, price * 0.25f));
	}
	public static EquipSubView create() {
		
		return new EquipSubView();
	}
	
	/**
	 * Linear scan of items for the first sprite whose slot is an equip slot with this index;
	 * returns null when none matches. Every sprite in items must have a non-null slot.
	 */
	private InventoryItem findEquippedItem(int slot) {
		for(int i = 0; i < items.size(); i++) {
			InventoryItem item = (InventoryItem) items.get(i);
			if(item.slot.isEquipSlot && item.slot.equipSlot == slot) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Same scan as findEquippedItem, but matching a bag slot by its bag index.
	 */
	private InventoryItem findOwnedItem(int bagIndex) {
		for(int i = 0; i < items.size(); i++) {
			InventoryItem item = (InventoryItem) items.get(i);
			if(item.slot.isBagSlot && item.slot.bagIndex == bagIndex) {
				return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Scans slots rather than items, so it also finds an empty equip slot.
	 */
	private InventorySlot findEquipSlot(int slot) {
		for(int i = 0; i < slots.size(); i++) {
			InventorySlot s = (InventorySlot) slots.get(i);
			if(s.isEquipSlot && s.equipSlot == slot) {
				return s;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds every node once. The order below matters: createTitle precedes createHeroSprite
	 * because the portrait is placed under the title's height, and createHeroSprite creates items
	 * and heroSprite before the slot and stat methods use them.
	 */
	private void initLayout() {
		// The starting hero comes from player 1's hero in GameState.
		currentHero = GameState.sharedInstance().getPlayer1Hero();
		CGSize wsize = CCDirector.sharedDirector().winSize();
		
		// background
		CCSprite bg = CCSprite.sprite("Shop/stone_background.png");
		bg.setAnchorPoint(CGPoint.ccp(0, 0));
		bg.setPosition(CGPoint.ccp(0,0));
		// The device scale is set first, then replaced by a fixed 2.4 on iPad.
		bg.setScale(GameState.sharedInstance().getScaleForDevice() * (1.0f));
		
		if(GameState.sharedInstance().isIPad()) {
			bg.setScale(2.4f);
		}
		
		// Stretches the background vertically relative to a 460-point screen; a 920-point-high
		// window gives a Y scale of 2.0.
		bg.setScaleY((float) (1.0f * (wsize.height / 460.0)));
		// Tag 7 identifies the background among the layer's children.
		addChild(bg, 0, 7);
		
        // Hidden until selectItem positions it; its bottom-left anchor matches the slots' anchor,
        // so copying a slot's position aligns the frame with that slot.
        selectionFrame = CCSprite.sprite("Loadout/item_markframe.png");
        selectionFrame.setVisible(false);
        selectionFrame.setAnchorPoint(CGPoint.ccp(0, 0));
        selectionFrame.setScale(0.5f * GameState.sharedInstance().getScaleForDevice());
        addChild(selectionFrame, 10);
		
		// Capacity hint only: 5 equip slots plus 15 bag slots.
		slots = new ArrayList(20);
		
		String textureAtlasFile = NSString.stringWithFormat("Shop/items.plist");
		// Loads the item atlas into the shared frame cache; the sync methods later look item
		// frames up there by name when they reuse a sprite for a different item.
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(textureAtlasFile);
		
		CoinsShelf shelf = CoinsShelf.create();
		// Tag 2 is how onConfirm finds this shelf to refresh the coin count.
		addChild(shelf, 3, 2);
		
		JewelsShelf jewelsShelf = JewelsShelf.create();
		// Tag 11 identifies the jewels shelf among the layer's children.
		addChild(jewelsShelf, 3, 11);
		
		createTitle();
		createHeroSprite();
		populateHeroSlots();
		createTabButtons();
		// Builds the description shelf under the portrait before anything is selected;
		// refreshDescription later reuses this shelf.
		showItemInfo(-1);
		
		layoutOwnedItems();
		layoutOverflowSlot();
		createStatLabels();
		updateHeroSprite();
		syncEquippedItems();
		updateSlotColors();
		// The sync steps above may have changed equipped items, so the stat totals are recomputed
		// once more.
		refreshStatLabels();
		// Enables the ccTouches callbacks below.
		setIsTouchEnabled(true);

	}

	/**
	 * Makes one bobbing arrow used to mark a valid drop slot. Tag 8 lets removeSlotArrows find and
	 * delete all of them when the touch ends.
	 */
	private CCSprite createSelectionArrow() {
		CCSprite arrow = CCSprite.sprite("Loadout/loadout_arrow.png");
		arrow.setScale(0.5f * GameState.sharedInstance().getScaleForDevice());
		arrow.setColor(GunnarExtensions.WHITE);
		arrow.setAnchorPoint(CGPoint.ccp(0,0));
		arrow.setOpacity(126);
		// Moves down by 30% of the arrow's scaled height over 0.25 seconds with ease-in; the
		// sequence then plays the reverse, so the arrow bobs in place forever.
		CCFiniteTimeAction moveBy = CCEaseIn.action(CCMoveBy.action(0.25f, CGPoint.ccp(0, -0.3f * arrow.getContentSize().height * arrow.getScaleY())), 2.0f);
		arrow.runAction(CCRepeatForever.action(CCSequence.actions(moveBy.copy(), moveBy.reverse())));
		addChild(arrow, 10, 8);
				
		return arrow;		
	}

	/**
	 * Swaps the portrait to the current hero and shows the lock state. The texture rect is reset
	 * to the new texture's full size, so a portrait with different dimensions is not clipped to
	 * the old rect.
	 */
	private void updateHeroSprite() {
		String fname = "CharacterSubview/" + NSString.stringWithFormat("%s%s", "character_",  GameState.heroTypeName(currentHero)) + ".png";
		CCTexture2D tex = CCTextureCache.sharedTextureCache().addImage(fname);
		heroSprite.setTexture(tex);
		// update the texture rectangle
		CGRect rect = CGRect.zero();
		rect.size = tex.getContentSize();
		heroSprite.setTextureRect(rect);
		
		// A hero counts as unlocked when its flag bit is set in the unlocked-heroes mask; locked
		// heroes are grayed out and show the lock icon.
		if(((ItemData.heroFlag(currentHero) & GameState.sharedInstance().getUnlockedHeroes()) != 0)) {
			lockIcon.setVisible(false);
			heroSprite.setColor(GunnarExtensions.WHITE);
		}
		else {
			lockIcon.setVisible(true);
			heroSprite.setColor(GunnarExtensions.MID_GRAY);
		}
	}
	
	/**
	 * Creates one slot at offset under parent and, if item is non-null, a sprite linked both ways
	 * to it. Returns a map with the slot under kItemSpaceSprite and the sprite (or null) under
	 * kItemSprite. The sprite is snapped to the slot's position at creation time, so callers that
	 * move the slot afterwards must re-snap or move the sprite too.
	 */
	Map createSlotWithItem(EquippableItem item, CGPoint offset, CCNode parent) {
		String itemSlot = "Shop/ShelfItemSpace.png";
		InventorySlot newSlot = InventorySlot.create(itemSlot);
		newSlot.setScale(0.5f * GameState.sharedInstance().getScale());
		newSlot.setPosition(offset);
		newSlot.setAnchorPoint(CGPoint.ccp(0,0));
		parent.addChild(newSlot, 4);
		
		InventoryItem newItem = null;
		if(item != null) {
			newItem = InventoryItem.create(item);
			
			newItem.slot = newSlot;
			newSlot.item = newItem;
			newItem.snapToSlot();
			
			parent.addChild(newItem, 5);
		}
		
        // now I need to pass the reference to the item and the slot out
		Map dictionary = new HashMap();
        dictionary.put("kItemSpaceSprite", newSlot);
        dictionary.put("kItemSprite", newItem);
        return dictionary;
	}
	
	
	/**
	 * Adds a new shelf background below the portrait and fills it with a description of itemId.
	 * Each call adds a new shelf; initLayout calls it once, and refreshDescription then replaces
	 * only the description inside that shelf.
	 */
	public void showItemInfo(int itemId) {
		CGPoint infoCellOffset = CGPoint.make(34.0f, 34.0f);
		infoCellOffset.x *= GameState.sharedInstance().getScaleForDevice();
		infoCellOffset.y *= GameState.sharedInstance().getScaleForDevice();
		
		// iPad only: the offset is shifted right by 20.
		if(GameState.sharedInstance().isIPad()) {
			infoCellOffset.x += 20.0f;
		}
		CGPoint padding = CGPoint.make(18.0f, 5.0f);
		EquippableItem item = GameState.sharedInstance().getItemData().itemById(itemId);
		
		// background
		CGSize wsize = CCDirector.sharedDirector().winSize();
		CCSprite bg = CCSprite.sprite("Shop/ShelfBackground.png");
		bg.setScale(1.0f * GameState.sharedInstance().getScaleForDevice());
		
		// The shelf is centred horizontally, and its top sits 10 points below the portrait's
		// bottom on iPad and 1 point below it elsewhere.
		if(GameState.sharedInstance().isIPad()) {
			bg.setPosition(CGPoint.ccp((wsize.width / 2.0f) - bg.contentSize().width * bg.getScaleX() * 0.5f,
					heroSprite.getPosition().y - heroSprite.contentSize().height * heroSprite.getScaleY() - 10.0f - bg.contentSize().height * bg.getScaleY()));
		}
		else {
			bg.setPosition(CGPoint.ccp((wsize.width / 2.0f) - bg.contentSize().width * bg.getScaleX() * 0.5f,
					heroSprite.getPosition().y - heroSprite.contentSize().height * heroSprite.getScaleY() - 1.0f - bg.contentSize().height * bg.getScaleY()));
		}
		bg.setAnchorPoint(CGPoint.ccp(0,0));
		
		addChild(bg, 4);

		// The description height is the shelf height minus four times padding.y (20 points), and
		// it is placed 5 points below the shelf's top edge.
		ItemDescription desc = ItemDescription.create(item, (int) (bg.contentSize().height - 4.0f * padding.y));
		desc.setPosition(CGPoint.ccp(padding.x, bg.contentSize().height - padding.y));
		desc.setAnchorPoint(CGPoint.ccp(0, 0));
		bg.addChild(desc, 0);
		itemDescription = desc;
		
		// The green arrow appears only for items GameState allows on the current hero.
		if(item != null && GameState.sharedInstance().canEquipToHero(item, currentHero)) {
			addSlotArrow(bg);
		}		
	}
	
	/**
	 * Adds a bobbing arrow over each equip slot whose index equals the item's type, only if the
	 * current hero's class can use the item.
	 */
	public void highlightValidSlots(InventoryItem item) {
		EquippableItem equipItem = GameState.sharedInstance().getItemData().itemById(item.itemId);
		// show arrows for all available equip slots
		if(equipItem.canEquipByHero(currentHero)) {
			
			for(int i = 0; i < slots.size(); i++) {
				InventorySlot slot = (InventorySlot) slots.get(i);
				if(slot.isEquipSlot) {
					if(!(slot.equipSlot == equipItem.type)) {
						continue;
					}
					
					// When the dragged item comes from the overflow slot and the matching equip
					// slot is already filled, the method returns, so that slot gets no arrow. A
					// drop there is also rejected in ccTouchesEnded.
					if(overflowSlot != null && item == overflowSlot.item && slot.item != null) {
						return;
					}
					
					CCSprite arrow = createSelectionArrow();
					// Centres the arrow over the slot; the next step raises it by half its scaled
					// height. Example: an arrow 40 points tall at scale 0.5 is raised by 10.
					float x = slot.getPosition().x + slot.getContentSize().width * slot.getScaleX() * 0.5f - arrow.getContentSize().width * arrow.getScaleX() * 0.5f;
					float y = slot.getPosition().y + slot.getContentSize().height * slot.getScaleY() * 0.5f - arrow.getContentSize().height * arrow.getScaleY() * 0.5f;
					
					// center the arrow on the slot, then shift it up by half its height
					arrow.setPosition(CGPoint.ccp(x, y));
					arrow.setPosition(CGPoint.ccpAdd(arrow.getPosition(), CGPoint.ccp(0, arrow.getContentSize().height * 0.5f * arrow.getScaleY())));
				}
			}
		}		
	}
	
	/**
	 * Sets the two markers independently, so an item can show both, one or neither. One marker
	 * follows GameState.canEquipToHero for the current hero; the other appears when the hero's
	 * class cannot equip the item.
	 */
	public void refreshItemState(InventoryItem inventoryItem, EquippableItem item) {
		
		if(GameState.sharedInstance().canEquipToHero(item, currentHero)) {
			inventoryItem.showEquippedMarker();
		}
		else {
			inventoryItem.hideEquippedMarker();
		}
		
		if(!item.canEquipByHero(currentHero)) {
			inventoryItem.showRemoveMarker();
		}
		else {
			inventoryItem.hideRemoveMarker();
		}
	}
	
	/**
	 * Persists an item id into GameState for the slot's role: the current hero's doll for an equip
	 * slot, or the owned list at the bag index for a bag slot. -1 marks an empty slot. The
	 * overflow slot is neither kind, so nothing is written for it; overflow entries are removed
	 * from their own list instead.
	 */
	public void saveSlotValue(InventorySlot slot,int value) {
		if(slot.isEquipSlot) {
			((HeroStat)GameState.sharedInstance().getHeroConsistentStats().get(currentHero - 1)).heroDoll.set(slot.equipSlot, value);
		}
		else if(slot.isBagSlot) {
			GameState.sharedInstance().getOwnedItems().set(slot.bagIndex, value);
		}
	}

	/**
	 * Called by the confirm scene. Only index 0, the sell prompt, acts; index 1 is the plain
	 * notice from toggleSellButton and is ignored. Within index 0, answer 1 sells selectedItem.
	 */
	@Override
	public void onConfirm(Map notice) {
		// get the answer
		int answer = ((Integer) notice.get("kConfirmEventAnswer")).intValue();
		int role = ((Integer) notice.get("kConfirmEventIndex")).intValue();
		ccMacros.CCLOGWARNING(TAG, "The answer was:" + answer);
		if(role == 0) {
			if(answer == 1) {
				// sell the item and update Gold. 
				EquippableItem item = GameState.sharedInstance().getItemData().itemById(selectedItem.itemId);
				GameState.sharedInstance().setCoins(GameState.sharedInstance().getCoins() + sellValue(item.price));
				// Tag 2 is looked up here; the sell button also uses tag 2, but it sits inside the
				// menu, so the direct-child lookup returns the shelf.
				CoinsShelf shelf = (CoinsShelf)getChildByTag(2);
				if(shelf != null) {
					shelf.updateCoinCount(true);
				}
				
				// remove from bag or overflow slot
				if(selectedItem.slot == overflowSlot) {
					GameState.sharedInstance().getOverflowItems().remove(0);
				}
				else {
					int idx = selectedItem.slot.bagIndex;
					// -1 empties the bag index; syncOwnedItems then removes the sprite for it.
					GameState.sharedInstance().getOwnedItems().set(idx, -1);
				}

				// References are cleared before resyncing so no field points at the sprite the
				// sync methods are about to remove.
				selectedItem = null;
				draggedItem = null;
				selectionFrame.setVisible(false);
				
				// Rebuilds everything from GameState: the sold bag sprite disappears, and the
				// overflow slot shows the next entry or hides when the list is empty.
				updateHeroSprite();
				syncEquippedItems();
				syncOwnedItems();
				syncOverflowSlot();
				updateSlotColors();
				refreshStatLabels();
				refreshDescription();
			}
		}
	}
	
	/**
	 * Adds a green arrow, rotated 180 degrees, near the shelf's right edge and 10 points below its
	 * bottom. It is attached to itemDescription rather than the shelf, so it is removed whenever
	 * the description is replaced.
	 */
	public void addSlotArrow(CCSprite parent) {
		CGPoint padding = CGPoint.make(18.0f, 5.0f);
	
		CCSprite arrow = CCSprite.sprite("Loadout/loadout_arrow.png");
		arrow.setScale(0.3f);
		arrow.setColor(GunnarExtensions.GREEN);
		arrow.setAnchorPoint(CGPoint.ccp(0,0));
		arrow.setOpacity(200);
		arrow.setRotation(180.0f);
		arrow.setPosition(CGPoint.ccp(parent.contentSize().width - padding.x * 2.0f, 0.0f - padding.y * 2.0f));
		
		itemDescription.addChild(arrow, 1);
	}

	/**
	 * Removes every direct child tagged 8, which are the drop-target arrows made by
	 * createSelectionArrow.
	 */
	public void removeSlotArrows() {
		for(int i = 0; i < children_.size(); i++) {
			CCNode node = (CCNode) children_.get(i);
			if(node.getTag() == 8) {
				removeChild(node, true);
			}
		}
	}
	
	/**
	 * Moves the frame onto the item's slot, records the selection and rebuilds the description for
	 * it.
	 */
	public void selectItem(InventoryItem item) {
		selectionFrame.setPosition(item.slot.getPosition());
		// show it if it's hidden or the current one if it's already shown
		selectionFrame.setVisible(true);
		selectedItem = item;
		
		refreshDescription(); 
	}

	
	/**
	 * Builds the five equip slots, indices 0 to 4, around the portrait. Indices 0 to 2 stack
	 * upward in a column left of the portrait, and 3 and 4 stack upward on its right. Example with
	 * slot height h: slots 0, 1 and 2 sit at the portrait's bottom, bottom+h and bottom+2h on the
	 * left; slots 3 and 4 sit at bottom and bottom+h on the right.
	 */
	public void populateHeroSlots() {
		// the left column
		CCSprite heroSpr = heroSprite;
		// The portrait is anchored at its top-left, so position y minus its scaled height is its
		// bottom edge.
		CGPoint pos = CGPoint.ccp(heroSpr.getPosition().x, heroSpr.getPosition().y - heroSpr.contentSize().height * heroSpr.getScaleY()); 
		
		
		
		for(int i = 0; i < 5; i++) {
			
			// Reads the saved item id for equip index i from the current hero's doll.
			int itemId = (Integer) ((HeroStat) GameState.sharedInstance().getHeroConsistentStats().get(currentHero - 1)).heroDoll.get(i);
			EquippableItem item = GameState.sharedInstance().getItemData().itemById(itemId);
			
			
			
			// Resets the column start to the portrait's bottom-right corner for the right-hand
			// column.
			if(i == 3) {
				// this is the right cell
				pos = CGPoint.ccp(heroSpr.getPosition().x + heroSpr.contentSize().width * heroSpr.getScaleX(), 
						heroSpr.getPosition().y - heroSpr.contentSize().height * heroSpr.getScaleY());
			}
			Map slotItem = createSlotWithItem(item, pos, this);
			InventoryItem itemSprite = (InventoryItem) slotItem.get("kItemSprite");
			InventorySlot slotNode = (InventorySlot) slotItem.get("kItemSpaceSprite");
			slotNode.equipSlot = i;
			slotNode.isEquipSlot = true;
			
			if(i < 3) {
				// Left-column slots are moved one slot width left so they sit beside the portrait;
				// the sprite was snapped before the move, so it is snapped again.
				slotNode.setPosition(CGPoint.ccpSub(slotNode.getPosition(), CGPoint.ccp(slotNode.contentSize().width * slotNode.getScaleX(), 0)));
				if(itemSprite != null) {
					itemSprite.snapToSlot();
				}
			}
			
			// The next slot in the column goes one scaled slot height higher.
			pos = CGPoint.ccp(pos.x, pos.y + slotNode.contentSize().height * slotNode.getScaleY());
			
			slots.add(slotNode);
			if(itemSprite != null) {
				items.add(itemSprite);
			}
		}
	}
	
	/**
	 * Handles only single-pointer touches. It records the start point and selects the first
	 * visible item, in items order, whose world bounding box contains the touch. Touches in the
	 * menu band at the top of the screen select nothing.
	 */
	@Override
    public boolean ccTouchesBegan(MotionEvent event) {
        switch (event.getPointerCount()) {
            case 1:
                CGSize wsize = CCDirector.sharedDirector().winSize();
                
                CGPoint touchPoint = CGPoint.ccp(event.getX(), event.getY());
                CGPoint point = CCDirector.sharedDirector().convertToGL(touchPoint);
                touchStart = point;
                lastTouch = point;
                
                // check whether one of the items was touched
                draggedItem = null;
                
                // GL y grows upward, so the menu band is everything above winSize.height minus
                // menuHeight.
                if(point.y < wsize.height - GameState.sharedInstance().loadoutLayer.menuHeight) {
                	Iterator itemIterator = items.iterator();
                	while (itemIterator.hasNext()) {
                		InventoryItem item = (InventoryItem) itemIterator.next();

                		CGRect box = GunnarExtensions.getWorldBoundingBox(item);
                		if (CGRect.containsPoint(box, point) && item.getVisible()) {
                			draggedItem = item;
                			selectItem(draggedItem);
                			break;
                		}
                	}
                	
                }

                break;
        }
        return true;
    }

	/**
	 * Completes a drag when dragging is set and the release is below the menu band. The dragged
	 * sprite's position, offset by half its scaled size, is tested against slots. Only the first
	 * visible slot containing that point is considered. A valid drop moves or swaps items and
	 * persists them; otherwise the sprite animates back. Every path ends with the drag state
	 * cleared and the arrows removed.
	 */
	@Override
    public boolean ccTouchesEnded(MotionEvent event) {
		CGSize wsize = CCDirector.sharedDirector().winSize();
		CGPoint touchPoint = CGPoint.ccp(event.getX(), event.getY());
        CGPoint point = CCDirector.sharedDirector().convertToGL(touchPoint);
        
        // now we need to check if we have dropped onto one of the slots
        boolean slotFound = false; 
        
        // drops over the menu region are ignored
        if(point.y < wsize.height - GameState.sharedInstance().loadoutLayer.menuHeight && dragging) {
			// put the item back to its normal z-order
			draggedItem.getParent().reorderChild(draggedItem, 5);
			
			// The sprite's position offset by half its scaled size, not the finger position,
			// decides the target slot.
			CGPoint itemPos = CGPoint.ccpAdd(draggedItem.getPosition(), CGPoint.ccp(draggedItem.contentSize().width * 0.5f * draggedItem.getScaleX(), draggedItem.contentSize().height * 0.5f * draggedItem.getScaleY()));
			
			// check in which slot we can drop the item
			EquippableItem item = GameState.sharedInstance().getItemData().itemById(draggedItem.itemId);
			Iterator slotIterator = slots.iterator();
			while (slotIterator.hasNext()) {
				InventorySlot slotItem = (InventorySlot) slotIterator.next();
				// check if the item is inside one of the slots
				CGRect box = GunnarExtensions.getWorldBoundingBox(slotItem);
                if (CGRect.containsPoint(box, itemPos) && slotItem.getVisible()) {
                	// check if the target slot is valid for our item
                	boolean validSlot = true;
                	// An equip target must have the item's type as its index, and the current
                	// hero's class must be able to use the item.
                	if(slotItem.isEquipSlot) {
                		if(slotItem.equipSlot != item.type) {
                			validSlot = false;
                		}
                		else if (!item.canEquipByHero(currentHero)) {
                            validSlot = false;
                        }
                	}
                	
                	// check if we might swap items
                	if(draggedItem.slot.isEquipSlot) {
                		
                		if(slotItem.item != null) {
                			EquippableItem targetItem = GameState.sharedInstance().getItemData().itemById(slotItem.item.itemId);
                			// is the item we try to equip matching the slot?
	                		if(draggedItem.slot.equipSlot != targetItem.type) {
	                			validSlot = false;
	                		}
	                		else if (!targetItem.canEquipByHero(currentHero)) {
	                            validSlot = false;
	                        }
	                		
                		}
                		else {
                			// weapons can't be moved from an equip slot into an empty slot
                			if(item.type == 0 || item.type == 1) {
                				validSlot = false;
                			}
                			
                		}
                	}
                	
                	// did we select our overflow slot?
                	if(slotItem == overflowSlot) {
                		validSlot = false;
                	}
                	
                	if(draggedItem.slot == overflowSlot && slotItem.item != null) {
                		validSlot = false;
                	}
                	
                	// Swap example: dragging bag item 7 from bag index 2 onto equip slot 2 holding
                	// item 9 saves 9 at bag index 2 and 7 at equip slot 2, and animates item 9 to
                	// the bag.
                	if(validSlot) {
                		// might have swapped
                		InventoryItem swapped = null;
                		if(slotItem.item != null) {
                			slotItem.item.slot = draggedItem.slot;
                			slotItem.item.slot.item = slotItem.item;

                			saveSlotValue(slotItem.item.slot, slotItem.item.itemId);
                			slotItem.item.animateToSlot();
                			swapped = slotItem.item;
                			slotItem.item = null;
                			
                			// The target is saved as -1 before being overwritten with the dragged
                			// id below.
                			saveSlotValue(slotItem, -1);
                		}
                		else {
                			// just clear the old slot
                			draggedItem.slot.item = null;
                			// For an overflow source this writes nothing, since the overflow slot
                			// is neither kind; its entry is removed just below instead.
                			saveSlotValue(draggedItem.slot, -1);
                		}
                		
                		// The overflow slot always shows entry 0 of the overflow list, so moving
                		// its item out removes that entry.
                		if(draggedItem.slot == overflowSlot) {
                			GameState.sharedInstance().getOverflowItems().remove(0);
                		}
                		
                		draggedItem.slot = slotItem;
            			slotItem.item = draggedItem;
            			saveSlotValue(slotItem, draggedItem.itemId);
                		selectItem(draggedItem);
                		// All bag markers are recomputed from GameState after the move. The
                		// swapped item is refreshed on its own because it may now be in an equip
                		// slot, which refreshOwnedItemStates skips.
                		refreshOwnedItemStates();

            			if(swapped != null) {
            				refreshItemState(swapped, GameState.sharedInstance().getItemData().itemById(swapped.itemId));
            			}
                		slotFound = true;
                    	break;
                	}
                	// only the first slot under the item counts
                	break;
                }
			}
			// make sure we reset the scaling of our dragged item
			draggedItem.stopAllActions();
			draggedItem.setScale(0.5f * GameState.sharedInstance().getScale());
			
			if(!slotFound) {
				draggedItem.animateToSlot();
			}
			else {
				// make sure its position is now the slot's position
				draggedItem.snapToSlot();
			}
			
			// The equipped marker was hidden when the drag began; this restores both markers for
			// the item's new place.
			refreshItemState(draggedItem, item);
			
			if(slotFound) {
				// play an nice sound
				if(item.type == 0) {
					MyAudioEngine.sharedEngine().playEffect("SoundFX/EquipWeapon6.wav", 4);
				}
				else if(item.type == 1) {
					MyAudioEngine.sharedEngine().playEffect("SoundFX/EquipWeapon2.wav", 4);
				}
				else if(item.type == 2) {
					MyAudioEngine.sharedEngine().playEffect("SoundFX/EquipArmor3.wav", 4);
				}
				else if(item.type == 3) {
					MyAudioEngine.sharedEngine().playEffect("SoundFX/EquipRingEffect.wav", 4);
				}
				else {
					MyAudioEngine.sharedEngine().playEffect("SoundFX/EquipRingEffect.wav", 4);
				}
			}
			
			// Cleared here so the return-to-slot step below does not animate a placed item again.
			draggedItem = null;
			refreshStatLabels();
			updateSlotColors();
			// Brings up the next overflow entry, or hides the slot when the list is now empty.
			syncOverflowSlot();
		}

		// an item that was touched but not dropped returns to its slot
		if(draggedItem != null) {
			draggedItem.stopAllActions();
			draggedItem.setScale(0.5f * GameState.sharedInstance().getScale());
			draggedItem.animateToSlot();
		}
		draggedItem = null;
		dragging = false;
		// Arrows from highlightValidSlots are removed on every touch end.
		removeSlotArrows();

		return true;
	}

	/**
	 * Starts a drag once a single touch has moved more than 5 points divided by the iPad scale
	 * factor from where it began, on an item. With a factor of 2 the threshold is 2.5. Later moves
	 * shift the sprite by the finger's change since lastTouch.
	 */
	@Override
    public boolean ccTouchesMoved(MotionEvent event) {
        
        switch (event.getPointerCount()) {
            case 1:
            	CGPoint touchPoint = CGPoint.ccp(event.getX(), event.getY());
                CGPoint point = CCDirector.sharedDirector().convertToGL(touchPoint);
                CGPoint diff = CGPoint.ccpSub(point, touchStart);
                
                float lenDiff = CGPoint.ccpLength(diff);
                
                // The first move past the threshold only sets up the drag: it lifts the sprite,
                // raises it above the other items at z 5, hides the frame and marker, shows target
                // arrows and scales the sprite to 0.7.
                if(lenDiff > 5.f / GameState.sharedInstance().getiPadScaleFactor() && draggedItem != null && !dragging) {
                	dragging = true;
                	
                	// move the dragged item a little up
                	draggedItem.setPosition(CGPoint.ccp(draggedItem.getPosition().x, point.y + draggedItem.contentSize().height * draggedItem.getScaleY() * 0.3f / GameState.sharedInstance().getScale()));
                	draggedItem.getParent().reorderChild(draggedItem, 6);
                	
                	// if we selected this item before, hide the marker frame
                	if(selectedItem == draggedItem) {
                		selectionFrame.setVisible(false);
                	}
                	
                	draggedItem.hideEquippedMarker();
                	
                	highlightValidSlots(draggedItem);
                	
                	// scale up; the scale is reset when the touch ends
                	draggedItem.runAction(CCScaleTo.action(0.08f, 0.7f * GameState.sharedInstance().getScale()));
                }
                else if(dragging && draggedItem != null) {
                	// move the dragged item
                	CGPoint shift = CGPoint.ccpSub(point, lastTouch);
                	// lastTouch is stored in GL coordinates so the next move's delta is measured
                	// in the same space.
                	lastTouch = CGPoint.ccp(event.getX(), event.getY());
                    lastTouch = CCDirector.sharedDirector().convertToGL(lastTouch);
                    CGPoint newPoint = CGPoint.ccpAdd(draggedItem.getPosition(), shift);
                    
                    draggedItem.setPosition(newPoint);
                }
                
                break;
        }
        
        return true;
    }
	
	/**
	 * Builds the 15 bag slots in three rows of five, from local (0,0) rightward and downward, then
	 * shifts them all by gridNode's position. gridNode only holds a size and position and is not
	 * added as a child. Owned-list entries beyond its size are treated as -1.
	 */
	public void layoutOwnedItems() {
		CGPoint infoCellOffset = CGPoint.make(34.0f, 34.0f);
		infoCellOffset.x *= GameState.sharedInstance().getScaleForDevice();
		infoCellOffset.y *= GameState.sharedInstance().getScaleForDevice();
		if(GameState.sharedInstance().isIPad()) {
			infoCellOffset.x += 30.0f;
			infoCellOffset.y += 10.0f;
		}
		// place the 15 bag slots in rows of 5
		
		CGPoint pos = CGPoint.ccp(0,0);
		CCNode gridNode = CCNode.node();
		
		// layout them 
		ArrayList allItems = new ArrayList(30);
		InventorySlot slot = null;
		int i = 0;
		for(i = 0; i < 15; i++) {
			
			int itemId = -1;
			if(i < GameState.sharedInstance().getOwnedItems().size()) {
				itemId = ((Integer) GameState.sharedInstance().getOwnedItems().get(i)).intValue();
			}
			
			EquippableItem item = GameState.sharedInstance().getItemData().itemById(itemId);
			
			Map slotItem = createSlotWithItem(item, pos, this);
			InventoryItem itemSprite = (InventoryItem) slotItem.get("kItemSprite");
			slot = (InventorySlot) slotItem.get("kItemSpaceSprite");
			
			if(itemSprite != null) {
				items.add(itemSprite);
			}
			
			
			slot.bagIndex = i;
			slot.isBagSlot = true;

			slots.add(slot);
			
			if(item != null) {
				refreshItemState(itemSprite, item);
			}
			
			// move on to the next cell, or to the start of the next row
			if((i + 1) % 5 == 0 && i < 14) {
				pos = CGPoint.ccp(0, pos.y - slot.contentSize().height * slot.getScaleY());
			}
			else {
				pos = CGPoint.ccp(pos.x + slot.contentSize().width * slot.getScaleX(), pos.y);
			}
			
			if(itemSprite != null) {
				allItems.add(itemSprite);
			}
			
			allItems.add(slot);
		}
		
		// With slot height h the last row is at y -2h, so the height is -2h + 4h = 2h. Offsetting
		// the grid by 2h puts the bottom row at infoCellOffset.y.
		gridNode.setContentSize(CGSize.make(pos.x, pos.y + slot.contentSize().height * slot.getScaleY() * 4.0f));
		
		if(GameState.sharedInstance().isIPad()) {
			// On iPad the grid is centred horizontally instead of using the x offset.
			gridNode.setPosition(CGPoint.ccp(CCDirector.sharedDirector().winSize().width / 2.0f - gridNode.contentSize().width / 2.0f, infoCellOffset.y + gridNode.contentSize().height));
		}
		else {
			gridNode.setPosition(CGPoint.ccp(infoCellOffset.x, infoCellOffset.y + gridNode.contentSize().height));
		}

		// Slots and sprites were created at local grid coordinates; this moves each one into layer
		// coordinates.
		for(i = 0; i < allItems.size(); i++) {
			CCNode node = (CCNode) allItems.get(i);
			node.setPosition(CGPoint.ccpAdd(node.getPosition(), gridNode.getPosition()));
		}
	}

	/**
	 * Builds the overflow slot only when the overflow list has entries, showing entry 0. The slot
	 * goes at the top right, below the menu band, with a red label tagged 109 above it. When the
	 * list is empty at build time, no overflow slot exists and overflowSlot stays null.
	 */
	public void layoutOverflowSlot() {
		CGPoint infoCellOffset = CGPoint.make(46.0f, 34.0f);
		infoCellOffset.x *= GameState.sharedInstance().getScaleForDevice();
		infoCellOffset.y *= GameState.sharedInstance().getScaleForDevice();
		
		if(GameState.sharedInstance().isIPad()) {
			infoCellOffset.x += 20.0f;
		}
		// overflow area
		
		if(GameState.sharedInstance().getOverflowItems().size() > 0) {
			CCNode overflowNode = CCNode.node();
			
			int itemId = ((Integer) GameState.sharedInstance().getOverflowItems().get(0)).intValue();
			EquippableItem item = GameState.sharedInstance().getItemData().itemById(itemId);
			Map slotItem = createSlotWithItem(item, CGPoint.ccp(0,0), this);
			InventoryItem invItem = (InventoryItem) slotItem.get("kItemSprite");
			InventorySlot slot = (InventorySlot) slotItem.get("kItemSpaceSprite");
			items.add(invItem);
			slots.add(slot);
			overflowSlot = slot;
			CGSize wsize = CCDirector.sharedDirector().winSize();
			// Inset from the right edge by the offset plus the item's scaled width, and from the
			// top by the offset, the menu band and one slot height.
			float xPos = wsize.width - infoCellOffset.x - invItem.contentSize().width * invItem.getScaleX();
			float yPos = wsize.height - infoCellOffset.y - GameState.sharedInstance().loadoutLayer.menuHeight - slot.contentSize().height * slot.getScaleY();
			overflowNode.setPosition(CGPoint.ccp(xPos, yPos));		
			addChild(overflowNode, 4);
			
			// label
			CCLabelBMFont overflowLabel = CCLabelBMFont.create("Overflow", "GentiumGunnar19.fnt");
			overflowLabel.setScale(0.5f * GameState.sharedInstance().getScale());
			overflowLabel.setPosition(overflowNode.getPosition());
			// The label is centred over the slot and sits 2 points above its top edge.
			overflowLabel.setPosition(CGPoint.ccpAdd(overflowLabel.getPosition(), CGPoint.ccp(slot.contentSize().width * slot.getScaleX() * 0.5f, 2.0f + slot.contentSize().height * slot.getScaleY())));
			overflowLabel.setAnchorPoint(CGPoint.ccp(0.5f,0.0f));
			overflowLabel.setColor(GunnarExtensions.RED);

			addChild(overflowLabel, 10, 109);
					
			invItem.setPosition(CGPoint.ccpAdd(invItem.getPosition(), overflowNode.getPosition()));
			slot.setPosition(CGPoint.ccpAdd(slot.getPosition(), overflowNode.getPosition()));
		}
	}
	
	/**
	 * Does nothing with no selection. Otherwise it replaces the description inside the existing
	 * shelf with one for selectedItem, re-adds the arrow when GameState allows the item on the
	 * current hero, and colours the text red when the hero's level is below the item's required
	 * level.
	 */
	public void refreshDescription() {
		if(selectedItem != null) {
			CGPoint padding = CGPoint.make(18.0f, 5.0f);
			EquippableItem item = GameState.sharedInstance().getItemData().itemById(selectedItem.itemId);

			// remove our sprite
			CCSprite parent = (CCSprite) itemDescription.getParent();
			if(parent != null) {
				parent.removeChild(itemDescription, true);
			}
			
			// Uses the same sizing as showItemInfo: shelf height minus 20, placed 5 points below
			// the shelf top.
			ItemDescription desc = ItemDescription.create(item, (int) (parent.contentSize().height - 4.0f * padding.y));
			desc.setPosition(CGPoint.ccp(padding.x, parent.contentSize().height - padding.y));
			desc.setAnchorPoint(CGPoint.ccp(0, 0));
			parent.addChild(desc, 0);
			
			itemDescription = desc;
			
			if(item != null && GameState.sharedInstance().canEquipToHero(item, currentHero)) {
				addSlotArrow(parent);
				
			}
			
			HeroStat hero = GameState.sharedInstance().heroStatForHero(currentHero);
			
			if(hero.lvl < item.requiredLevel) {
				desc.titleLabel.setColor(GunnarExtensions.RED);
				desc.detailLabel.setColor(GunnarExtensions.RED);
			}
		}
	}
	
	/**
	 * Matches the overflow slot to entry 0 of the overflow list. An existing sprite is reused by
	 * swapping its frame and id; otherwise a sprite is created. When the list is empty, the label
	 * and the sprite are removed and the slot is hidden. The slot stays in slots, but drop tests
	 * skip it because they check visibility.
	 */
	public void syncOverflowSlot() {
		
		if(GameState.sharedInstance().getOverflowItems().size() > 0) {
			int itemId = ((Integer) GameState.sharedInstance().getOverflowItems().get(0)).intValue();
			EquippableItem item = GameState.sharedInstance().getItemData().itemById(itemId);
			
			InventoryItem invItem = overflowSlot.item;
			InventorySlot slot = overflowSlot;
			if(invItem == null) {
				invItem = InventoryItem.create(item);
				
				invItem.slot = slot;
				slot.item = invItem;
				invItem.snapToSlot();
				
				addChild(invItem, 5);
				items.add(invItem);
			}
			else {
				// replace the frame
				String displayFrame = NSString.stringWithFormat("%s.png",item.frameName);
				CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(displayFrame); 
				invItem.icon.setDisplayFrame(frame);
				invItem.itemId = item.itemId;
				slot.item = invItem;
			}
		}
		else {
			// remove the slot...
			if(overflowSlot != null) {
				if(getChildByTag(109) != null) {
					removeChildByTag(109, true);
				
				}
				overflowSlot.setVisible(false);
				InventoryItem invItem = overflowSlot.item;
				if(invItem != null) {
					overflowSlot.item = null;
					// remove it from our array
					items.remove(invItem);
					invItem.removeFromParentAndCleanup(true);
				}					
			}
		}
	}
	
	/**
	 * The title is anchored at its top centre, just under the menu band; createHeroSprite relies
	 * on its height.
	 */
	public void createTitle() {
		CGSize wsize = CCDirector.sharedDirector().winSize();

		// title
		titleLabel = CCLabelBMFont.create("LOADOUT", "GentiumGunnarShadow30.fnt");
		titleLabel.setScale(1.0f * GameState.sharedInstance().getScaleForDevice());
		titleLabel.setAnchorPoint(CGPoint.ccp(0.5f,1.f));
		titleLabel.setPosition(CGPoint.ccp(wsize.width / 2.0f,wsize.height - GameState.sharedInstance().loadoutLayer.menuHeight));
		addChild(titleLabel, 3);
	}
	
	/**
	 * Recomputes the current hero's item stat totals, then sets each label by the stat kind at its
	 * index: damage, ranged damage, defense converted by offsetFromPercent and printed without
	 * decimals, or the hero level.
	 */
	public void refreshStatLabels() {
		HeroStat hero = ((HeroStat)GameState.sharedInstance().getHeroConsistentStats().get(currentHero - 1));

		hero.updateItemStatsSum();
		
		
		// update all our labels
		int i = 0;
		Iterator statLabelsIterator = statLabels.iterator();
		while(statLabelsIterator.hasNext()) {
			CCLabelBMFont label = (CCLabelBMFont) statLabelsIterator.next();
			switch(LoadoutLayer.equipStatsLabelValues[i]) {
			case kTagEquipStatsDamage:
				label.setString(NSString.stringWithFormat("%d", hero.itemStatsSum.damage));
				break;
				
			case kTagEquipStatsRangedDamage:
				label.setString(NSString.stringWithFormat("%d",  hero.itemStatsSum.secondaryDamage));
				break;
				
			case kTagEquipStatsDefense:
				label.setString(NSString.stringWithFormat("%.0f",  GunnarExtensions.offsetFromPercent(hero.itemStatsSum.defense)));
				break;
				
			case kTagEquipStatsLevel:
				label.setString(NSString.stringWithFormat("Lvl %d", hero.lvl));
				break;
			}
			i++;
		}
	}
	
	public void createStatLabels() {
		assert(heroSprite != null);

		statLabels = new ArrayList(3);
		
		CGPoint statIconPadding = CGPoint.make(12.0f, 12.0f);
		CGPoint spacePadding = CGPoint.make(3.0f, 1.0f);
		
		statIconPadding = CGPoint.ccpMult(statIconPadding, GameState.sharedInstance().getScaleForDevice());
		spacePadding = CGPoint.ccpMult(spacePadding, GameState.sharedInstance().getScaleForDevice());
		CGPoint curPos = CGPoint.ccp(heroSprite.getPosition().x + statIconPadding.x, heroSprite.getPosition().y - heroSprite.contentSize().height * heroSprite.getScaleY() + statIconPadding.y);
		
		// create the stat icons and their labels
		for(int i = 0; i < 4; i++) {
			String statIconName = "";
			switch(LoadoutLayer.equipStatsLabelValues[i]) {
			case kTagEquipStatsDamage:
				statIconName = "statsicon_melee";
				break;
			case kTagEquipStatsRangedDamage:
				statIconName = "statsicon_ranged";
				break;
			case kTagEquipStatsDefense:
				statIconName = "statsicon_defense"; 
				break;
			}
		
			String imageFile = "CharacterSubview/" + statIconName + ".png";
			
			// The level entry has no icon; it is matched by the enum ordinal of
			// kTagEquipStatsLevel.
			if(i != LoadoutLayer.equipStatsLabels.kTagEquipStatsLevel.ordinal()) {
				CCSprite icon = CCSprite.sprite(imageFile);
				icon.setScale(0.5f * GameState.sharedInstance().getScaleForDevice());
				icon.setAnchorPoint(CGPoint.ccp(0,0));
				icon.setPosition(curPos);
				icon.setColor(GunnarExtensions.PALE_YELLOW);
				curPos = CGPoint.ccp(curPos.x + icon.contentSize().width * icon.getScaleX(), curPos.y);
				addChild(icon, 3);
				
			}
			
			
			// now create the label for the actual values
			CCLabelBMFont statLabel = CCLabelBMFont.create("1.234", "GentiumGunnar19.fnt");
			statLabel.setScale(0.5f * GameState.sharedInstance().getScaleForDevice());
			statLabel.setAnchorPoint(CGPoint.ccp(0, 0));
			if(i == LoadoutLayer.equipStatsLabels.kTagEquipStatsLevel.ordinal()) {
				// position it on another line
				curPos = CGPoint.ccp(heroSprite.getPosition().x + statIconPadding.x, heroSprite.getPosition().y - heroSprite.contentSize().height * heroSprite.getScaleY() + statIconPadding.y + statLabel.contentSize().height * statLabel.getScaleY() * 1.2f);
			}
			statLabel.setPosition(curPos);
			curPos = CGPoint.ccp(curPos.x + statLabel.contentSize().width * statLabel.getScaleX() + spacePadding.x, curPos.y);
			
			statLabels.add(statLabel);
			addChild(statLabel, 3);
		}

		refreshStatLabels();
	}
	

	
	/**
	 * Tints an occupied slot dark red when the current hero's class cannot equip its item; empty
	 * and usable slots are white.
	 */
	public void updateSlotColors() {
		Iterator slotIterator = slots.iterator();
		while(slotIterator.hasNext()) {
			InventorySlot slot = (InventorySlot) slotIterator.next();
			if(slot.item != null) {
				if(!GameState.sharedInstance().getItemData().itemById(slot.item.itemId).canEquipByHero(currentHero)) {
					slot.setColor(ccColor3B.ccc3(170,0,0));
				}
				else {
					slot.setColor(GunnarExtensions.WHITE);
				}
			}
			else {
				slot.setColor(GunnarExtensions.WHITE);
			}
		}
	}
	
	/**
	 * Creates one button per hero index 1 to 4, tagged with that index for switchCharacterButton,
	 * and stacks them down the right edge below the menu band. A Sell button goes four button
	 * heights below the last one. All of them share one menu placed at the origin, so item
	 * positions are layer coordinates.
	 */
	public void createTabButtons() {
		CGSize wsize = CCDirector.sharedDirector().winSize();	
		ArrayList menuItems = new ArrayList(5);
		
		
		for(int i = 1; i < 5; i++) {
			String buttonFile = NSString.stringWithFormat("Shop/%s_icon_detailed.png", GameState.heroTypeName(i));
			
			CCMenuItemImage heroButton = CCMenuItemImage.item(buttonFile, buttonFile, this, "switchCharacterButton");
			heroButton.setTag(i);
						
			heroButton.setScale(0.5f * GameState.sharedInstance().getScale());
			heroButton.setAnchorPoint(CGPoint.ccp(1,1));
			// Each button sits 15 points plus one scaled button height below the previous one;
			// hero 1 is 40 scaled points below the menu band.
			heroButton.setPosition(CGPoint.ccp(wsize.width - 6.0f * GameState.sharedInstance().getScale(), wsize.height - 40.0f * GameState.sharedInstance().getScale() - GameState.sharedInstance().loadoutLayer.menuHeight - (15.0f + heroButton.contentSize().height * heroButton.getScaleY()) * (i - 1)));
			CCSprite selectedSprite = CCSprite.sprite(buttonFile);
			selectedSprite.setColor(GunnarExtensions.LIGHT_BLUE);
			// The pressed state uses the same image tinted light blue.
			heroButton.setSelectedImage(selectedSprite);
			
			menuItems.add(heroButton);
			
			CCSprite squareButton = CCSprite.sprite("Shop/square_button.png");
			squareButton.setAnchorPoint(CGPoint.ccp(.5f,.5f));
			// Adds a square background behind the icon at z -1, centred on the button.
			heroButton.addChild(squareButton, -1);
			squareButton.setPosition(CGPoint.ccp(heroButton.contentSize().width * .5f, heroButton.contentSize().height * .5f));			
		}
		
		// add sell button last
		CCNode lastButton = (CCNode) menuItems.get(menuItems.size() - 1);
		
		
		CCLabelBMFont sellText = CCLabelBMFont.create("Sell", "GentiumGunnar20.fnt");
		sellButton = MenuItemWithLabel.item(sellText, this, "toggleSellButton");
		sellButton.setScale(0.5f * GameState.sharedInstance().getScale());
		sellButton.setAnchorPoint(CGPoint.ccp(1,1));
		sellButton.setPosition(CGPoint.ccp(wsize.width, lastButton.getPosition().y - lastButton.getScaleY() * lastButton.contentSize().height * 4.0f));
		sellButton.setTag(2);
		
		CCMenu menu = CCMenu.menu(sellButton);
		
		// add the hero buttons to the menu
		Iterator menuItemsIterator = menuItems.iterator();
		while(menuItemsIterator.hasNext()) {
			CCMenuItem menuItem = (CCMenuItem) menuItemsIterator.next();
			
			menu.addChild(menuItem);
		}
		
		menu.setPosition(CGPoint.ccp(0,0));
		menu.setAnchorPoint(CGPoint.ccp(0,0));
		// Tag 6 identifies the menu among the layer's children.
		addChild(menu, 5, 6);	
	}

	/**
	 * Matches the five equip slots to the current hero's saved doll. An id above 0 with a known
	 * item reuses the sprite already in that slot, swapping its frame and id, or creates one. Any
	 * other id removes the slot's sprite. After a hero switch this turns the previous hero's
	 * sprites into the new hero's items.
	 */
	public void syncEquippedItems() {
		// iterate through the 5 equipment slots
		for(int slot = 0; slot < 5; slot++) {
			// retrieve the saved item id
			int itemId = ((Integer) ((HeroStat)GameState.sharedInstance().getHeroConsistentStats().get(currentHero - 1)).heroDoll.get(slot)).intValue();
			EquippableItem item = GameState.sharedInstance().getItemData().itemById(itemId);
			
			// when there is a saved item id, create or update its sprite
			if(itemId > 0) {
				if(item != null) {
					InventoryItem invItem = findEquippedItem(slot);
					InventorySlot slotSprite = findEquipSlot(slot);
					
					// if we have no sprite yet, add it to the corresponding slot
					if(invItem == null) {
						invItem = InventoryItem.create(item);
						
						invItem.slot = slotSprite;
						slotSprite.item = invItem;
						invItem.snapToSlot();
						
						addChild(invItem, 5);
						items.add(invItem);
					}
					else {
						// replace the frame
						String displayFrame = NSString.stringWithFormat("%s.png",item.frameName);
						CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(displayFrame); 
						invItem.icon.setDisplayFrame(frame);
						invItem.itemId = item.itemId;
						slotSprite.item = invItem;
					}
				}
			}
			else {
				InventoryItem invItem = findEquippedItem(slot);
				if(invItem != null) {
					invItem.slot.item = null;
					// remove it from our array
					items.remove(invItem);
					invItem.removeFromParentAndCleanup(true);
				}				
			}
		}
	}
	
	/**
	 * Matches every bag slot to its owned-list entry, using the same create, reuse or remove rules
	 * as syncEquippedItems, and refreshes each remaining sprite's markers for the current hero. It
	 * reads the owned list at every bag index, so the list needs an entry for each of the 15 bag
	 * slots.
	 */
	public void syncOwnedItems() {
		Iterator slotIterator = slots.iterator();
		
		while(slotIterator.hasNext()) {
			InventorySlot slot = (InventorySlot) slotIterator.next();
			if(slot.isBagSlot) {
				int idx = slot.bagIndex;
				int itemId = ((Integer) GameState.sharedInstance().getOwnedItems().get(idx)).intValue();
				EquippableItem item = GameState.sharedInstance().getItemData().itemById(itemId);
				
				// when there is a saved item id, create or update its sprite
				if(itemId > 0) {
					if(item != null) {
						InventoryItem invItem = findOwnedItem(idx);
						
						// if we have no sprite yet, add it to the corresponding slot
						if(invItem == null) {
							invItem = InventoryItem.create(item);
							
							invItem.slot = slot;
							slot.item = invItem;
							invItem.snapToSlot();
							
							addChild(invItem, 5);
							items.add(invItem);
						}
						else {
							// replace the frame
							String displayFrame = NSString.stringWithFormat("%s.png",item.frameName);
							CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(displayFrame); 
							invItem.icon.setDisplayFrame(frame);
							invItem.itemId = item.itemId;
						}
						
						refreshItemState(invItem, item);
					}
				}
				else {
					InventoryItem invItem = findOwnedItem(idx);
					if(invItem != null) {
						invItem.slot.item = null;
						// remove it from our array
						items.remove(invItem);
						invItem.removeFromParentAndCleanup(true);
					}
					
				}
			}
		}
	}
	
	/**
	 * Updates only the markers of bag sprites whose saved id is above 0 and known; it creates or
	 * removes nothing, so each such id needs a sprite at its bag index.
	 */
	public void refreshOwnedItemStates() {
		
		Iterator slotIterator = slots.iterator();
		while(slotIterator.hasNext()) {
			InventorySlot slot = (InventorySlot) slotIterator.next();
			
			if(slot.isBagSlot) {
				int idx = slot.bagIndex;
				int itemId = ((Integer) GameState.sharedInstance().getOwnedItems().get(idx)).intValue();
				EquippableItem item = GameState.sharedInstance().getItemData().itemById(itemId);
				
				// only bag slots holding a known item are refreshed
				if(itemId > 0) {
					if(item != null) {
						InventoryItem invItem = findOwnedItem(idx);
						refreshItemState(invItem, item);
					}				
				}
			}
		}
		
		
	}
	
	
	
	/**
	 * Shows the loadout tutorial the first time the layer enters. Bit 2 is recorded before the
	 * info scene is pushed, so the tutorial is not pushed again when the layer re-enters after
	 * that scene closes.
	 */
	@Override
	public void onEnter() {
		super.onEnter();
		// show the loadout tutorial once
		if ((GameState.sharedInstance().getTutorialsShown() & 2) == 0) {
			GameState.sharedInstance().addTutorialShown(2);
			ArrayList buttons = new ArrayList();
			buttons.add("OK");
			BakedScreenScene scene = InfoLayer.createInfoScene(
					NSString.stringWithFormat("Loadout\n\nIn this view you can equip all characters.\n" + 
					        "To equip an item, drag it from the bag\n" + 
					        "to one of the slots next to the\n" +
					        "character's picture.\n\n" +
					        "Some items can only be equipped by\n" +
					        "certain classes, or require a minimum level.\n" +
					        "Items in your bag that are marked red\n" +
					        "cannot be equipped by the current character."),
			        GameState.sharedInstance().loadoutLayer,
			        -1,
			        this
			        );

			((InfoLayer) scene.layer).addHeading("Tutorial");
			((InfoLayer) scene.layer).addButtons(buttons);
			CCDirector.sharedDirector().pushScene(scene);
		}
	}
	
	/**
	 * Creates the items list and the portrait, anchored top-left, centred horizontally and placed
	 * under the title. It then adds the lock icon, centred horizontally over the portrait's lower
	 * part. titleLabel must already exist.
	 */
	public void createHeroSprite() {
		items = new ArrayList(5);

		CGSize wsize = CCDirector.sharedDirector().winSize();	
		String fname = "CharacterSubview/" + NSString.stringWithFormat("%s%s", "character_",  GameState.heroTypeName(currentHero)) + ".png";		
		CCSprite heroSpr = CCSprite.sprite(fname);
		heroSpr.setScale(0.5f * GameState.sharedInstance().getScale());
		heroSpr.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
		heroSpr.setPosition(CGPoint.ccp(wsize.width / 2.0f - heroSpr.contentSize().width * 0.5f * heroSpr.getScaleX(), wsize.height - 2.0f * GameState.sharedInstance().getScale() - GameState.sharedInstance().loadoutLayer.menuHeight - titleLabel.contentSize().height * titleLabel.getScaleY() ));

		heroSpr.setTag(currentHero);
		// The portrait's tag is the hero index at build time; it is not changed when the hero is
		// switched.
		addChild(heroSpr, 3, currentHero);

		heroSprite = heroSpr;
		
		
		lockIcon = CCSprite.sprite("CharacterSubview/lock_icon.png");
		lockIcon.setScale(0.4f * GameState.sharedInstance().getScale());
		lockIcon.setAnchorPoint(CGPoint.ccp(0,0));
		lockIcon.setPosition(CGPoint.ccp(heroSprite.getPosition().x + heroSprite.contentSize().width * heroSprite.getScaleX() * 0.5f - lockIcon.contentSize().width * lockIcon.getScaleX() * 0.5f, heroSprite.getPosition().y - heroSprite.contentSize().height * heroSprite.getScaleY() * 0.8f + lockIcon.contentSize().height * lockIcon.getScaleY() * 0.5f));
		addChild(lockIcon, 14);		
	}
	
	/**
	 * Ignored during a drag. Switches to the hero stored in the button's tag. An equip-slot
	 * selection is cleared because those sprites are reused for the new hero's items, while a bag
	 * selection stays and its description is rebuilt for the new hero.
	 */
	public void switchCharacterButton(Object sender) {
		if(!dragging) {
			
			CCMenuItem item = (CCMenuItem) sender;
			MyAudioEngine.sharedEngine().playEffect("SoundFX/ButtonMediumPressed.wav", 0, 0.7f);
			
			currentHero = item.getTag();
			
			if(selectedItem != null && selectedItem.slot.isEquipSlot) {
				selectedItem = null;
				selectionFrame.setVisible(false);
			}
			
			updateHeroSprite();
			syncEquippedItems();
			syncOwnedItems();
			updateSlotColors();
			
			refreshStatLabels();
			refreshDescription();
		}
	}
			
	/**
	 * Ignored during a drag. Only an item in a bag slot or the overflow slot can be sold. Such an
	 * item gets a NO/YES prompt with index 0 that onConfirm acts on. Anything else gets a notice
	 * with index 1, which onConfirm ignores. The notice text depends on whether anything is
	 * selected.
	 */
	public void toggleSellButton(Object sender) {
		if(!dragging) {
	
			if(selectedItem != null && (selectedItem.slot.isBagSlot || selectedItem.slot == overflowSlot)) {
				EquippableItem item = GameState.sharedInstance().getItemData().itemById(selectedItem.itemId);
				float itemPrice = sellValue(item.price);
				ArrayList buttons = new ArrayList();
				
				buttons.add("NO");
				buttons.add("YES");
				
				// The price shown comes from the same sellValue used when the sale is applied,
				// printed without decimals.
				BakedScreenScene scene = ConfirmLayer.createScene(NSString.stringWithFormat("Really sell %s\n for %.0f Gold?",item.name, itemPrice),
		        GameState.sharedInstance().loadoutLayer,
		        0,
		        this
		        );
				
				((ConfirmLayer) scene.layer).addButtons(buttons);
				
				CCDirector.sharedDirector().pushScene(scene);			
			}
			else {
				ArrayList buttons = new ArrayList();
				buttons.add("OK");
				BakedScreenScene scene = ConfirmLayer.createScene(
						NSString.stringWithFormat(
								(selectedItem == null ? "Please select the item\nyou want to sell." : "You can only sell\n unequipped items.")),
				        GameState.sharedInstance().loadoutLayer,
				        1,
				        this
				        );
				
				((ConfirmLayer) scene.layer).addButtons(buttons);
				
				CCDirector.sharedDirector().pushScene(scene);
			}
		}
	}
}
