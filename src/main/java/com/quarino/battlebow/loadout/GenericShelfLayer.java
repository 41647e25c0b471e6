/*
 * Builds the shop's scrolling list of shelves and handles buying from it. Depending on the shop
 * filters in GameState, it shows either store items or two sapphire-priced packs. Construction
 * runs setUpLayer, which draws a header and an "Opening" placeholder, then after 0.1 s initShelfs
 * creates the shared node lists and fills them through buildItemShelves. The touch handlers
 * hit-test the buy buttons and shelf sprites kept in those lists. Taps open confirmation dialogs
 * whose answers come back through onConfirm, and a ten-millisecond tick drives drag inertia and
 * clamping. While the layer is entered, a "jewelswerespent" property event rebuilds every shelf.
 */
package com.quarino.battlebow.loadout;

import android.view.MotionEvent;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.InventoryItem;
import com.quarino.battlebow.items.ItemDescription;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.loadout.coins.CoinsItem;
import com.quarino.battlebow.loadout.coins.CoinsSubView;
import com.quarino.battlebow.menu.BakedScreenScene;
import com.quarino.battlebow.menu.CompareItemsLayer;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

/**
 * Vertical scroll layer whose position is its scroll offset; clampPosition always forces x back to
 * 0, so only y really moves.
 */
public class GenericShelfLayer extends CCLayer implements MenuConfirmProtocol, PropertyChangeListener {
    CCSprite headerSprite;
    /**
     * GL-space point where the current touch began; ccTouchesEnded compares against it to tell a
     * tap from a drag.
     */
    CGPoint touchStart;
    /**
     * Last GL-space touch point seen, so each move event shifts the layer only by the distance
     * since the previous event.
     */
    CGPoint lastTouch;
    float touchDownTime;
    /**
     * Scroll speed in points per second, applied by cameraPhysics and decayed by updateVelocity.
     */
    CGPoint velocity;
    /**
     * Layer position at the previous tick, used to derive drag speed while a finger is down.
     */
    CGPoint lastPosition;
    /**
     * True only for a single-finger touch that began below the top menu band; it gates dragging
     * and switches tick between inertia and tracking.
     */
    boolean touchActive;
    /**
     * Extent of the scrollable content; clampPosition uses its height as the upper scroll limit.
     */
    protected CGRect bounds;
    /**
     * Description labels, price labels, buy labels, buy buttons, currency icons and shelves
     * collected while building, so touches can be hit-tested and rebuildShelves can clear them.
     */
    protected ArrayList descriptions;
    protected ArrayList priceLabels;
    protected ArrayList buyLabels;
    protected ArrayList buyButtons;
    protected ArrayList currencyIcons;
    /**
     * Only item shelves go in here, not coin-pack shelves, so tapping a coin pack's shelf never
     * opens a compare view.
     */
    protected ArrayList shelfSprites;
    /**
     * The coin packs from createCoinPacks, indexed by itemId, which equals the list index;
     * confirmPurchase and onConfirm look packs up by that tag.
     */
    protected ArrayList items;
    /**
     * Item awaiting the answer of the purchase dialog; set by confirmPurchase and read by
     * onConfirm for dialog code 1.
     */
    Object pendingItem;

    public GenericShelfLayer() {
        this.setUpLayer();
    }

    /**
     * Schedules initShelfs after 0.1 s rather than building at once; initShelfs unschedules
     * itself, so it runs a single time. The placeholder label shows until then.
     */
    protected void setUpLayer() {
        this.setIsTouchEnabled(true);
        this.velocity = CGPoint.ccp(0.0F, 0.0F);
        this.lastTouch = CGPoint.ccp(0.0F, 0.0F);
        this.touchStart = CGPoint.ccp(0.0F, 0.0F);
        this.addHeader();
        this.addOpeningLabel();
        // The shelf lists are created only in initShelfs, so touch handlers that iterate them
        // depend on this step having run.
        this.schedule("initShelfs", 0.1F);
        this.schedule("tick", 0.01F);
    }

    /**
     * Opens the purchase dialog for a tapped buy button. The tag is a list index for coin packs
     * (filter type 6) or an item id otherwise. Each branch picks the currency from the item's
     * currencyType and sets canBuy when the price exceeds the matching balance. That case pushes a
     * NO/YES prompt with dialog code 2. Otherwise it pushes a default-button confirm with code 4
     * for packs or code 1 for items and remembers the item in pendingItem.
     */
    public void confirmPurchase(int itemSpriteTag) {
        boolean canBuy = false;
        if(GameState.sharedInstance().getShopFilterItemType() == 6) {
            CoinsItem coinsItem = (CoinsItem)this.items.get(itemSpriteTag);

            String currencyString = "Gold";
            if (coinsItem.currencyType == CoinsSubView.SAPPHIRE_CURRENCY) {
                currencyString = "Sapphires";
                // Example: a pack priced 11 with 8 sapphires gives 11 > 8, so canBuy is true and
                // the not-enough prompt is shown.
                if (coinsItem.price > GameState.sharedInstance().getJewels()) {
                    canBuy = true;
                }
            } else {
                if (coinsItem.price > GameState.sharedInstance().getCoins()) {
                    canBuy = true;
                }
            }

            if (canBuy) {
                ArrayList buttons = new ArrayList();
                buttons.add("NO");
                buttons.add("YES");
                String text = NSString.stringWithFormat("Not enough %s.\n Get more %s?", currencyString, currencyString);
                BakedScreenScene nextScene = ConfirmLayer.createScene(text, GameState.sharedInstance().loadoutLayer, 2, this);
                ConfirmLayer subLayer = (ConfirmLayer) nextScene.layer;
                subLayer.addButtons(buttons);
                CCDirector.sharedDirector().pushScene(nextScene);
            } else {
                String unformattedFormatString = "Really buy %s\nfor %.0f %s?";
                String formatedString = NSString.stringWithFormat(unformattedFormatString, coinsItem.text, coinsItem.price, currencyString);
                BakedScreenScene nextScene = ConfirmLayer.createScene(formatedString, GameState.sharedInstance().loadoutLayer, 4, this);
                ConfirmLayer subLayer = (ConfirmLayer) nextScene.layer;
                subLayer.addDefaultButtons();
                // The pack id travels on the dialog's tag and comes back as kConfirmEventTag,
                // which onConfirm uses to find the pack again.
                subLayer.tag = coinsItem.itemId;
                CCDirector.sharedDirector().pushScene(nextScene);
                this.pendingItem = coinsItem;
            }

        } else {
            // For items the button tag is the item id set in buildItemShelves, so the item is
            // fetched from the item data rather than from this.items.
            EquippableItem merchandiseItem = GameState.sharedInstance().getItemData().itemById(itemSpriteTag);

            String currencyString = "Gold";
            // Currency type 1 means sapphires, checked against getJewels; any other value is
            // treated as gold and checked against getCoins.
            if(merchandiseItem.currencyType == 1) {
                currencyString = "Sapphires";
                if (merchandiseItem.price > GameState.sharedInstance().getJewels()) {
                    canBuy = true;
                }
            } else {
                if (merchandiseItem.price > GameState.sharedInstance().getCoins()) {
                    canBuy = true;
                }
            }

            if (canBuy) {
                ArrayList buttons = new ArrayList();
                buttons.add("NO");
                buttons.add("YES");
                String text = NSString.stringWithFormat("Not enough %s.\n Get more %s?", currencyString, currencyString);
                BakedScreenScene nextScene = ConfirmLayer.createScene(text, GameState.sharedInstance().loadoutLayer, 2, this);
                ConfirmLayer subLayer = (ConfirmLayer) nextScene.layer;
                subLayer.addButtons(buttons);
                CCDirector.sharedDirector().pushScene(nextScene);
            } else {
                String unformattedFormatString = "Really buy %s\nfor %.0f %s?";
                String formatedString = NSString.stringWithFormat(unformattedFormatString, merchandiseItem.name, merchandiseItem.price, currencyString);
                BakedScreenScene nextScene = ConfirmLayer.createScene(formatedString, GameState.sharedInstance().loadoutLayer, 1, this);
                ConfirmLayer subLayer = (ConfirmLayer) nextScene.layer;
                subLayer.addDefaultButtons();
                CCDirector.sharedDirector().pushScene(nextScene);
                this.pendingItem = merchandiseItem;
            }
        }
    }

    /**
     * Shows or hides the equipped marker on an item's icon. It checks the character chosen by the
     * shop filter, or the item's preferred hero when the filter is 0 or below, meaning all
     * characters.
     */
    public void updateEquippedState(InventoryItem itemSprite, EquippableItem merchandiseItem) {
        int tKeyShopSelected = GameState.sharedInstance().getShopFilterCharacterType();
        if(tKeyShopSelected <= 0) {
            tKeyShopSelected = GameState.sharedInstance().preferredHero(merchandiseItem);
        }

        boolean keyHasItem = GameState.sharedInstance().characterHasItem(merchandiseItem, tKeyShopSelected);

        if (keyHasItem) {
            itemSprite.showEquippedMarker();
        } else {
            itemSprite.hideEquippedMarker();
        }
    }

    @Override
    public void onConfirm(Map data) {
        // Both keys are unboxed straight to int, so the dialog must always supply them.
        int result = (Integer)data.get("kConfirmEventAnswer");
        int selectedIndex = (Integer)data.get("kConfirmEventIndex");
        // These dialog codes match the ones passed to ConfirmLayer.createScene in
        // confirmPurchase. 1 is an item purchase, 2 is the not-enough-currency prompt, and 4 is a
        // coin-pack purchase. An answer of 1 acts on the prompt.
        if (selectedIndex == 1) {
            if (result == 1) {

                // Sapphire items go through beginPurchase with the price truncated to int and
                // purchase kind 1. Gold items are paid on the spot by deducting coins and then
                // calling useItem.
                if(((EquippableItem) this.pendingItem).currencyType == 1) {
                    GameState.sharedInstance().beginPurchase((int) ((EquippableItem) this.pendingItem).price, 1, (EquippableItem) this.pendingItem);
                } else {
                    GameState.sharedInstance().deductCoins(((EquippableItem) this.pendingItem).price);
                    GameState.sharedInstance().useItem((EquippableItem) this.pendingItem);
                }

            }
        } else if (selectedIndex == 2) {
            if (result == 1) {
                // Opens the coins subview instead of buying, and returns early so the counters are
                // not refreshed.
                GameState.sharedInstance().loadoutLayer.showSubview(LoadoutLayer.menuButtonTags.kTagMenuButtonCoins.ordinal());
                return;
            }
        } else if(selectedIndex == 4) {
            if (result == 1) {
                // The pack is found by the tag that confirmPurchase put on the dialog, not by
                // pendingItem.
                int itemSpriteTag = (Integer)data.get("kConfirmEventTag");

                CoinsItem coinsItem = (CoinsItem)this.items.get(itemSpriteTag);

                // Checks the jewel balance again when the answer arrives, not only when the prompt
                // was built; if it is short now, nothing is bought.
                if(GameState.sharedInstance().getJewels() >= coinsItem.price) {
                    GameState.sharedInstance().beginPurchase((int) coinsItem.price, 2, coinsItem);
                }

            }
        }

        // Updates the coin and jewel counters on the parent after every dialog answer except the
        // "get more" YES.
        this.refreshShelves();

    }

    /**
     * Places the shop banner centred under the top menu band, with its top edge 50 scaled points
     * below the menu. It needs GameState's loadoutLayer to exist, because it reads menuHeight.
     */
    public void addHeader() {
        CGSize winSize = CCDirector.sharedDirector().winSize();
        this.headerSprite = CCSprite.sprite("Shop/shop_label.png");
        this.headerSprite.setScale(1.0F * GameState.sharedInstance().getScaleForDevice());
        this.headerSprite.setAnchorPoint(CGPoint.ccp(0.5F, 1.0F));
        this.headerSprite.setPosition(CGPoint.ccp(winSize.width / 2.0F,  winSize.height - GameState.sharedInstance().loadoutLayer.menuHeight - (50 * GameState.sharedInstance().getScaleForDevice())));
        this.addChild(this.headerSprite, 3);
    }

    /**
     * Pushes a side-by-side compare of a tapped shelf item against what the filtered character has
     * equipped in that item's slot. It does nothing for coin packs, for items that character
     * cannot use, or when the slot lookup finds no item.
     */
    public void showCompare(int inventoryCellTag) {


        //If it's a coin-pack we can't compare
        if(GameState.sharedInstance().getShopFilterItemType() == 6) {
            return;
        }

        int tKeyShopSelected = GameState.sharedInstance().getShopFilterCharacterType();
        EquippableItem merchandiseItem = GameState.sharedInstance().getItemData().itemById(inventoryCellTag);
        if(merchandiseItem != null) {
            if(merchandiseItem.isUsableBy(tKeyShopSelected, false)) {
                int slot = merchandiseItem.type;
                // heroDoll is indexed by slot, and the slot is the item's type value; the stored
                // entry is an item id.
                int oldItemId = (Integer) GameState.sharedInstance().heroStatForHero(tKeyShopSelected).heroDoll.get(slot);
                EquippableItem oldItem = GameState.sharedInstance().getItemData().itemById(oldItemId);
                if(oldItem != null) {
                    BakedScreenScene nextScene = CompareItemsLayer.createScene(oldItem, merchandiseItem, this, 0, this);
                    CCDirector.sharedDirector().pushScene(nextScene);
                }
            }
        }

    }

    /**
     * Adds the "Opening" placeholder with tag 13, 50 scaled points below the header's scaled
     * bottom edge. initShelfs removes it by that tag. It is only positioned when addHeader has
     * already run.
     */
    public void addOpeningLabel() {
        CCLabelBMFont openingLabel = CCLabelBMFont.create("Opening", "GentiumGunnarShadow30.fnt");
        openingLabel.setScale(0.75F * GameState.sharedInstance().getScaleForDevice());
        openingLabel.setAnchorPoint(CGPoint.ccp(0.5F, 1.0F));
        if(this.headerSprite != null) {
            openingLabel.setPosition(CGPoint.ccp(this.headerSprite.getPosition().x, this.headerSprite.getPosition().y - this.headerSprite.getContentSize().height * this.headerSprite.getScaleY() - (50 * GameState.sharedInstance().getScaleForDevice())));
        }
        this.addChild(openingLabel, 3, 13);
    }

    /**
     * Moves the layer by velocity × dt after clamping each axis to ±1000. Example: velocity (0,
     * -500) at dt 0.01 moves the layer 5 points down.
     */
    public void cameraPhysics(float dt) {
        this.velocity = CGPoint.ccpClamp(this.velocity, CGPoint.ccp(-1000.0F, -1000.0F), CGPoint.ccp(1000.0F, 1000.0F));
        CGPoint distance = CGPoint.ccpMult(this.velocity, dt);
        this.setPosition(CGPoint.ccpAdd(this.getPosition(), distance));
    }

    @Override
    public boolean ccTouchesBegan(MotionEvent event) {
        CGSize winSize = CCDirector.sharedDirector().winSize();
        CGPoint location = CGPoint.ccp(event.getX(), event.getY());
        location = CCDirector.sharedDirector().convertToGL(location);
        // Touches in the top menu band or with several fingers start no drag. Returning true still
        // claims the event.
        if (location.y < winSize.height - GameState.sharedInstance().loadoutLayer.menuHeight && event.getPointerCount() == 1) {
            this.touchActive = true;
            this.touchStart = location;
            // Stored for reference only; no other code here reads touchDownTime.
            this.touchDownTime = event.getDownTime();
            this.lastTouch = location;
        }

        return true;
    }

    @Override
    public boolean ccTouchesEnded(MotionEvent event) {
        this.touchActive = false;
        CGSize winSize = CCDirector.sharedDirector().winSize();
        CGPoint touchLocation = CGPoint.ccp(event.getX(), event.getY());
        touchLocation = CCDirector.sharedDirector().convertToGL(touchLocation);
        // A release counts as a tap when the finger moved less than 20 points divided by the iPad
        // scale factor. Example: with a factor of 2 the limit is 10 points.
        if (CGPoint.ccpLength(CGPoint.ccpSub(touchLocation, this.touchStart)) < 20.0F / GameState.sharedInstance().getiPadScaleFactor()) {
            if(touchLocation.y < winSize.height - GameState.sharedInstance().loadoutLayer.menuHeight) {

                // Buy buttons are tested before shelves, so a tap on a button inside a shelf buys
                // instead of comparing. The first visible hit wins, and hidden hits are skipped.
                Iterator spriteIterator = this.buyButtons.iterator();

                CGRect buttonRect;
                while (spriteIterator.hasNext()) {
                    CCSprite buttonTemp = (CCSprite) spriteIterator.next();
                    buttonRect = buttonTemp.getBoundingBox();
                    // The box is enlarged by the device scale, and its origin is replaced by the
                    // world position of the node's local (0,0), so the test runs in the same GL
                    // space as the touch.
                    buttonRect.size.width *= GameState.sharedInstance().getScaleForDevice();
                    buttonRect.size.height *= GameState.sharedInstance().getScaleForDevice();
                    buttonRect.origin = buttonTemp.convertToWorldSpace(0.0F, 0.0F);
                    if (CGRect.containsPoint(buttonRect, touchLocation)) {
                        if (buttonTemp.getVisible()) {
                            this.confirmPurchase(buttonTemp.getTag());
                            return true;
                        }
                    }
                }

                spriteIterator = this.shelfSprites.iterator();

                CCSprite itemSprite;
                while (spriteIterator.hasNext()) {
                    itemSprite = (CCSprite) spriteIterator.next();
                    buttonRect = itemSprite.getBoundingBox();
                    // Shelves use getScale instead of getScaleForDevice when scaling their hit
                    // box.
                    buttonRect.size.width *= GameState.sharedInstance().getScale();
                    buttonRect.size.height *= GameState.sharedInstance().getScale();
                    buttonRect.origin = itemSprite.convertToWorldSpace(0.0F, 0.0F);
                    if (CGRect.containsPoint(buttonRect, touchLocation)) {
                        if (itemSprite.getVisible()) {
                            // Shelf tags hold the item id, so showCompare can look the item up
                            // directly.
                            this.showCompare(itemSprite.getTag());
                            return true;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Drags the layer by the change since the last move event, then clamps. Only single-finger
     * moves count, and only after a touch that ccTouchesBegan accepted.
     */
    @Override
    public boolean ccTouchesMoved(MotionEvent event) {
        if(this.touchActive) {
            switch (event.getPointerCount()) {
                case 1:
                    CGPoint touchLocation = CGPoint.ccp(event.getX(), event.getY());
                    touchLocation = CCDirector.sharedDirector().convertToGL(touchLocation);
                    CGPoint delta = CGPoint.ccpSub(touchLocation, this.lastTouch);
                    this.lastTouch = touchLocation;
                    this.setPosition(CGPoint.ccpAdd(this.getPosition(), delta));
                    this.clampPosition();
            }

        }

        return true;
    }

    /**
     * Starts the list 30% of a screen height above its clamped spot, moving down at 500 points per
     * second, so tick's inertia slides it back into place. Example: on a 480-point screen it
     * starts 144 points higher.
     */
    public void resetScroll() {
        CGSize winSize = CCDirector.sharedDirector().winSize();
        this.clampPosition();
        float xPos = this.getPosition().x;
        float yPos = this.getPosition().y;
        this.setPosition(CGPoint.ccp(xPos, yPos + winSize.height * 0.3F));
        this.velocity = CGPoint.make(0.0F, -500.0F);
    }

    /**
     * Drops every child, including the placeholder label, and rebuilds the header and shelves from
     * current state. It keeps the scroll position and the coin-pack list, which buildItemShelves
     * reads but does not recreate.
     */
    public void rebuildShelves() {
        this.removeAllChildren(true);
        this.addHeader();
        this.descriptions.clear();
        this.priceLabels.clear();
        this.buyLabels.clear();
        this.buyButtons.clear();
        this.currencyIcons.clear();
        this.shelfSprites.clear();
        this.buildItemShelves();
    }

    /**
     * Fills items with two sapphire packs. itemId and type both equal the list index, which is
     * what lets a button tag index back into the list.
     */
    public void createCoinPacks() {
        this.items = new ArrayList(20);

        for(int i = 0; i < 2; ++i) {
            CoinsItem item = CoinsItem.create();
            item.itemId = i;
            item.type = i;
            item.category = "CoinPacks";
            item.highlighted = false;
            // These defaults are replaced in every switch case, which sets each pack's real
            // currency, price and text.
            item.currencyType = CoinsSubView.COIN_CURRENCY;
            item.priceText = "Sapphires";
            item.amount = 0;
            item.purchased = false;
            switch (i) {
                case 0:
                    item.imageName = "Loadout/boosterchest_closed.png";
                    item.text = "Booster Pack\nRandom Items:\n1 Legendary, 1 Epic, 1 Surprise\n(worth up to 6,000 G)";
                    item.currencyType = CoinsSubView.SAPPHIRE_CURRENCY;
                    item.price = 11.0F;
                    item.priceText = "11";
                    break;
                case 1:

                    item.imageName = "CharacterSubview/rune_arcane.png";
                    item.text = "Rune of the Arcane\n200% XP Bonus\nfor 24 hours";
                    item.currencyType = CoinsSubView.SAPPHIRE_CURRENCY;
                    item.price = 5.0F;
                    item.priceText = "5";
                    break;
            }

            this.items.add(item);
        }
    }

    /**
     * Lays out one shelf per coin pack from the top down. Each shelf's top edge sits at screen
     * height minus y. y starts at 160 scaled points and grows by the shelf's scaled height plus 4
     * after each row. Example: a 100-point shelf at scale 1 is 108 tall, so rows start at y = 160
     * and y = 272. These shelves are not added to shelfSprites.
     */
    public void buildCoinShelves() {
        CGSize winSize = CCDirector.sharedDirector().winSize();
        GameState gameState = GameState.sharedInstance();

        CGPoint padding = CGPoint.ccp(28.0F, 4.0F);
        padding.x *= gameState.getScale();
        CGPoint margin = CGPoint.ccp(10.0F, 10.0F);
        margin.x /= GameState.sharedInstance().getScaleFactor();
        this.bounds = CGRect.make(0.0F, 0.0F, winSize.width, winSize.height * 2.0F);
       int y = (int)(160.0F * gameState.getScale());
        this.bounds = CGRect.make(0.0F, 0.0F, winSize.width, winSize.height * 2.0F);
        float listItemHeightWithPadding = 0.0F;

        int index = 0;
        for(Iterator itemIterator = this.items.iterator(); itemIterator.hasNext(); ++index) {
            CoinsItem coinsItem = (CoinsItem)itemIterator.next();
            CCLabelBMFont itemName = CCLabelBMFont.create(coinsItem.text, "GentiumGunnar30.fnt");
            itemName.setScale(0.5F);

            CCSprite itemShelf = CCSprite.sprite("Shop/ShelfBackground.png");
            itemShelf.setScale(1.08F * gameState.getScale());
            itemShelf.setPosition(CGPoint.ccp(padding.x, winSize.height - (float)y));
            itemShelf.setAnchorPoint(CGPoint.ccp(0.0F, 1.0F));
            // Shelves are added directly to this layer, so moving the layer scrolls them. Every
            // other node here is a child of a shelf or of a button.
            this.addChild(itemShelf, 4);

            listItemHeightWithPadding = (float)((double)(itemShelf.contentSize().height * itemShelf.scaleY()) + (double)padding.y);
            y += listItemHeightWithPadding;

            CCSprite itemSpace = CCSprite.sprite("Shop/ShelfItemSpace.png");
            itemSpace.setScale(0.73F);
            itemSpace.setPosition(CGPoint.ccp(margin.x, itemShelf.contentSize().height / 2.0F));
            itemSpace.setAnchorPoint(CGPoint.ccp(0.0F, 0.5F));
            // The slot frame is fully transparent on pack shelves, so only the pack image shows.
            itemSpace.setOpacity(0);
            itemShelf.addChild(itemSpace, 0);


            CCSprite itemSprite = CCSprite.sprite(coinsItem.imageName);
            itemSprite.setPosition(CGPoint.ccp(itemSpace.contentSize().width / 2.0F, itemSpace.contentSize().height / 2.0F));
            itemSprite.setAnchorPoint(CGPoint.ccp(0.5F, 0.5F));
            itemSprite.setScale(0.8F);
            itemSpace.addChild(itemSprite, 0);

            // The first pack's image shrinks to 0.8 × 0.6 = 0.48. Both pack titles drop to 0.5 ×
            // 0.63 ≈ 0.315, so the multi-line text fits.
            if(index == 0) {
                itemSprite.setScale(itemSprite.getScale() * 0.6F);
                itemName.setScale(itemName.getScale() * 0.63F);
            } else if(index == 1) {
                itemName.setScale(itemName.getScale() * 0.63F);
            }
            itemName.setPosition(CGPoint.ccp((float)((double)itemSpace.contentSize().width + (double)margin.x*0.5D), itemShelf.contentSize().height - 1.0F * margin.y - itemName.contentSize().height * itemName.scaleY()));
            itemName.setAnchorPoint(CGPoint.ccp(0.0F, 0.0F));
            itemName.setColor(GunnarExtensions.COLOR_TEXT);
            this.descriptions.add(itemName);
            itemShelf.addChild(itemName, 0);


            // Every pack shelf shows the sapphire icon, whatever the pack's currencyType.
            CCSprite coinIcon = CCSprite.sprite(NSString.stringWithFormat("Shop/sapphire.png"));
            coinIcon.setPosition(CGPoint.ccp(itemShelf.contentSize().width - margin.x, itemShelf.contentSize().height - margin.y));
            coinIcon.setAnchorPoint(CGPoint.ccp(1.0F, 1.0F));
            this.currencyIcons.add(coinIcon);
            itemShelf.addChild(coinIcon, 0);
            coinIcon.setScale(0.5F);

            CCLabelBMFont price = CCLabelBMFont.create(NSString.stringWithFormat("%.0f", coinsItem.price), "GentiumGunnar19.fnt");
            price.setPosition(CGPoint.ccp(itemShelf.contentSize().width - 6.0F - coinIcon.contentSize().width * coinIcon.scaleX() - margin.x, coinIcon.getPosition().y));
            price.setAnchorPoint(CGPoint.ccp(1.0F, 1.0F));
            // The price label scale is the inverse of the game scale; with a scale of 2 it is
            // drawn at 0.5.
            price.setScale(1.0F / GameState.sharedInstance().getScale());
            price.setColor(GunnarExtensions.COLOR_TEXT);
            this.priceLabels.add(price);
            itemShelf.addChild(price, 0);

            CCSprite button = CCSprite.sprite("Shop/short_button.png");
            button.setScale(0.5F);button.setPosition(CGPoint.ccp(itemShelf.contentSize().width - margin.x, margin.y + button.contentSize().height * button.scaleY() / 2.0F));
            button.setAnchorPoint(CGPoint.ccp(1.0F, 0.5F));
            // The button tag is the pack's itemId, which confirmPurchase uses as the list index.
            button.setTag(coinsItem.itemId);
            this.buyButtons.add(button);
            itemShelf.addChild(button, 0);

            CCLabelBMFont buttonLabel = CCLabelBMFont.create(NSString.stringWithFormat("Buy"), "GentiumGunnar20.fnt");
            buttonLabel.setScale(1.0F);
            buttonLabel.setPosition(CGPoint.ccp(button.contentSize().width / 2.0F, button.contentSize().height / 2.0F));
            buttonLabel.setAnchorPoint(CGPoint.ccp(0.5F, 0.5F));
            buttonLabel.setColor(GunnarExtensions.COLOR_TEXT);
            this.buyLabels.add(buttonLabel);
            button.addChild(buttonLabel, 1);
        }

        // The content height is the final y plus one more row height, so clampPosition lets the
        // last shelf scroll fully into view.
        this.bounds.size.height = listItemHeightWithPadding + (float)y;

    }

    /**
     * Builds shelves for the current shop filters; item type 6 hands off to buildCoinShelves.
     * Otherwise it walks all item data. An item is kept when its type matches the filter or the
     * filter is -1 or 5, when it is usable by the filtered character (0 means any), and when it is
     * in the rare shop. Rows stack downward as in buildCoinShelves, and bounds gets its height
     * from the last y.
     */
    public void buildItemShelves() {
        CGSize winSize = CCDirector.sharedDirector().winSize();
        GameState gameState = GameState.sharedInstance();

        CGPoint padding = CGPoint.ccp(28.0F, 4.0F);
        padding.x *= GameState.sharedInstance().getScaleForDevice();
        CGPoint margin = CGPoint.make(10.0F, 10.0F);
        margin.x /= GameState.sharedInstance().getScaleFactor();
        // This starting height of two screens stays in place only if a builder never overwrites
        // it; both builders set the height at the end.
        this.bounds = CGRect.make(0.0F, 0.0F, winSize.width, winSize.height * 2.0F);

        if(gameState.getShopFilterItemType() == 6) {
            this.buildCoinShelves();
        } else {
            int y = (int)(160.0F * GameState.sharedInstance().getScaleForDevice());
            float listItemHeightWithPadding = 0.0F;

            int firstRow = 0;

            String shelfBackground;

            for (Iterator itemIterator = GameState.sharedInstance().getItemData().items.iterator(); itemIterator.hasNext(); ) {
                EquippableItem merchandiseItem = (EquippableItem) itemIterator.next();
                if (merchandiseItem.type == gameState.getShopFilterItemType() || gameState.getShopFilterItemType() == -1|| gameState.getShopFilterItemType() == 5) {
                    if (gameState.getShopFilterCharacterType()==0||merchandiseItem.isUsableBy(gameState.getShopFilterCharacterType(),GameState.sharedInstance().isShopFilterLevelActive())) {
                        boolean isItemUnlocked = false;
                        // isItemUnlocked is computed only when no character is selected. With the
                        // level filter on, locked items are skipped.
                        if(gameState.getShopFilterCharacterType() == 0) {
                            isItemUnlocked = merchandiseItem.isUnlocked();
                            if (GameState.sharedInstance().isShopFilterLevelActive() && !isItemUnlocked) {
                                continue;
                            }
                        }

                        if(gameState.isInRareShop(merchandiseItem)) {

                            // Filter 5 shows only items the chosen character, or the item's
                            // preferred hero, already owns.
                            if(gameState.getShopFilterItemType() == 5) {
                                int player = gameState.getShopFilterCharacterType();
                                if(player <= 0) {
                                    player = gameState.preferredHero(merchandiseItem);
                                }

                                if(!gameState.characterHasItem(merchandiseItem, player)) {
                                    continue;
                                }
                            }

                            // Sprite frames are loaded only once, from the sprite sheet named by
                            // the first item that reaches this point.
                            if(firstRow == 0) {
                                String plistFile = NSString.stringWithFormat("Shop/%s.plist", merchandiseItem.spriteSheetName);
                                CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(plistFile);
                            }

                            ++firstRow;

                            shelfBackground = "Shop/ShelfBackground.png";

                            ItemDescription newItemDescription = ItemDescription.descriptionWithItem(merchandiseItem);
                            newItemDescription.setScale(1.1F);
                            // A description taller than 65 points after its 1.1 scale gets the
                            // taller shelf background.
                            if ((double) (newItemDescription.getContentSize().height * newItemDescription.getScaleY()) > 65.0D) {
                                shelfBackground = "Shop/ShelfBackgroundHigh.png";
                            }

                            boolean locked = false;
                            // With a character selected, an item is drawn as locked when that
                            // hero's level is below the required level. With none selected, it is
                            // locked when it is not unlocked.
                            if (gameState.getShopFilterCharacterType() > 0) {
                                if (gameState.heroStatForHero(gameState.getShopFilterCharacterType()).lvl < merchandiseItem.requiredLevel) {
                                    locked = true;
                                }
                            } else {
                                if (isItemUnlocked == false) {
                                    locked = true;
                                }
                            }

                            if (locked) {
                                newItemDescription.titleLabel.setColor(GunnarExtensions.COLOR_LOCKED);
                                newItemDescription.detailLabel.setColor(GunnarExtensions.COLOR_LOCKED);
                            }

                            CCSprite itemShelf = CCSprite.sprite(shelfBackground);
                            itemShelf.setScale(1.08F * GameState.sharedInstance().getScaleForDevice());
                            itemShelf.setPosition(CGPoint.ccp(padding.x, winSize.height - (float) y));
                            itemShelf.setAnchorPoint(CGPoint.ccp(0.0F, 1.0F));
                            this.shelfSprites.add(itemShelf);
                            this.addChild(itemShelf, 4);
                            // The shelf tag is the item id, so a tap on the shelf can open
                            // showCompare.
                            itemShelf.setTag(merchandiseItem.itemId);

                            listItemHeightWithPadding = (float) ((double) (itemShelf.getContentSize().height * itemShelf.getScaleY()) + (double) padding.y);
                            // y is truncated to int after each row, so fractional row heights are
                            // dropped row by row. Example: 160 + 112.6 gives 272.
                            y = (int) ((float) y + listItemHeightWithPadding);

                            CCSprite itemSpace = CCSprite.sprite("Shop/ShelfItemSpace.png");
                            itemSpace.setScale(0.73F);
                            itemSpace.setPosition(CGPoint.ccp(margin.x, itemShelf.getContentSize().height / 2.0F));
                            itemSpace.setAnchorPoint(CGPoint.ccp(0.0F, 0.5F));
                            itemShelf.addChild(itemSpace, 0);

                            InventoryItem itemSprite = InventoryItem.create(merchandiseItem);
                            itemSprite.setScale(1.0F);
                            itemSprite.setPosition(CGPoint.ccp(itemSpace.getContentSize().width / 2.0F, itemSpace.getContentSize().height / 2.0F));
                            itemSprite.setAnchorPoint(CGPoint.ccp(0.5F, 0.5F));
                            itemSpace.addChild(itemSprite, 0);

                            // Has to run after the icon exists, since it toggles the icon's
                            // equipped marker.
                            this.updateEquippedState(itemSprite, merchandiseItem);


                            float pos_margin = margin.x + itemSpace.getContentSize().width * itemSpace.getScaleX() + 4;
                            newItemDescription.setPosition(CGPoint.ccp(pos_margin, itemShelf.getContentSize().height - 0.5F * margin.y));
                            newItemDescription.setAnchorPoint(CGPoint.ccp(0.0F, 0.0F));
                            this.descriptions.add(newItemDescription);
                            itemShelf.addChild(newItemDescription, 0);

                            String currencyIconName = "coin.png";


                            if (merchandiseItem.currencyType == 1) {
                                currencyIconName = "sapphire.png";
                            }

                            CCSprite coinIcon = CCSprite.sprite(NSString.stringWithFormat("Shop/%s", currencyIconName));
                            coinIcon.setPosition(CGPoint.ccp(itemShelf.getContentSize().width - margin.x, itemShelf.getContentSize().height - margin.y));
                            coinIcon.setAnchorPoint(CGPoint.ccp(1.0F, 1.0F));
                            this.currencyIcons.add(coinIcon);
                            itemShelf.addChild(coinIcon, 0);
                            coinIcon.setScale(0.5F);

                            CCLabelBMFont price = CCLabelBMFont.create(NSString.stringWithFormat("%.0f", merchandiseItem.price), "GentiumGunnar19.fnt");
                            price.setPosition(CGPoint.ccp(itemShelf.getContentSize().width - 3.0F - coinIcon.getContentSize().width * coinIcon.getScaleX() - margin.x, coinIcon.getPosition().y));
                            price.setAnchorPoint(CGPoint.ccp(1.0F, 1.0F));
                            price.setScale(0.5F);
                            price.setColor(GunnarExtensions.COLOR_TEXT);
                            this.priceLabels.add(price);
                            itemShelf.addChild(price, 0);

                            CCSprite button = CCSprite.sprite("Shop/short_button.png");
                            button.setScale(0.5F);
                            button.setPosition(CGPoint.ccp(itemShelf.getContentSize().width - margin.x, margin.y + button.getContentSize().height * button.getScaleY() / 2.0F));
                            button.setAnchorPoint(CGPoint.ccp(1.0F, 0.5F));
                            // The button tag is the item id, which confirmPurchase passes to
                            // itemById.
                            button.setTag(merchandiseItem.itemId);
                            this.buyButtons.add(button);
                            itemShelf.addChild(button, 0);

                            CCLabelBMFont buttonLabel = CCLabelBMFont.create(NSString.stringWithFormat("Buy"), "GentiumGunnar20.fnt");
                            buttonLabel.setScale(1.0F);
                            buttonLabel.setPosition(CGPoint.ccp(button.getContentSize().width / 2.0F, button.getContentSize().height / 2.0F));
                            buttonLabel.setAnchorPoint(CGPoint.ccp(0.5F, 0.5F));
                            buttonLabel.setColor(GunnarExtensions.COLOR_TEXT);
                            this.buyLabels.add(buttonLabel);
                            button.addChild(buttonLabel, 1);
                        }
                    }
                }
            }

            // When no item passes the filters, listItemHeightWithPadding stays 0 and the height is
            // just the starting y.
            this.bounds.size.height = listItemHeightWithPadding + (float) y;
        }
    }

    /**
     * Keeps the scroll offset between 0 and the content height minus one screen height, and pins x
     * to 0. Either y limit also zeroes the vertical velocity, so inertia stops at the edge.
     * Example: with bounds height 1200 on a 480-point screen, y is held between 0 and 720. It does
     * nothing until bounds has been set.
     */
    public void clampPosition() {
        CGSize winSize = CCDirector.sharedDirector().winSize();
        CGPoint realPos = this.getPosition();
        if(this.bounds != null) {
            CGPoint topleft = this.convertToWorldSpace(this.bounds.origin.x, this.bounds.origin.y);
            if(topleft.y + winSize.height > this.bounds.size.height) {
                realPos.y = this.bounds.size.height - winSize.height;
                this.velocity =  CGPoint.ccp(this.velocity.x, 0.0F);
            }

            if(realPos.y < 0.0F) {
                realPos.y = 0.0F;
                this.velocity =  CGPoint.ccp(this.velocity.x, 0.0F);
            }
            realPos.x = 0.0F;
            this.setPosition(realPos);
        }

    }

    /**
     * Runs once, after the 0.1 s delay. It creates the shared lists before any builder adds to
     * them, and the coin packs before buildItemShelves may read them. It then starts the slide-in
     * from resetScroll.
     */
    public void initShelfs(float dt) {
        this.unschedule("initShelfs");
        GameState.sharedInstance().onResume();
        this.removeChildByTag(13, true);
        this.descriptions = new ArrayList(50);
        this.priceLabels = new ArrayList(50);
        this.buyLabels = new ArrayList(50);
        this.buyButtons = new ArrayList(50);
        this.currencyIcons = new ArrayList(50);
        this.shelfSprites = new ArrayList(50);
        this.createCoinPacks();
        this.buildItemShelves();
        this.resetScroll();
    }

    /**
     * Tells the parent's coin counter (tag 2) and jewel counter (tag 11) to update, skipping any
     * that is absent.
     */
    public void refreshShelves() {
        CoinsShelf coinsShelf = (CoinsShelf)this.getParent().getChildByTag(2);
        if(coinsShelf != null) {
            coinsShelf.updateCoinCount(true);
        }

        JewelsShelf jewelsShelf = (JewelsShelf)this.getParent().getChildByTag(11);
        if(jewelsShelf != null) {
            jewelsShelf.updateJewelCount(true);
        }

    }

    @Override
    public void onEnter() {
        super.onEnter();
        // The listener exists only while the layer is on screen; onExit removes it, so a layer
        // that has left does not rebuild its shelves.
        GameState.sharedInstance().addPropertyChangeListener(this);
    }

    @Override
    public void onExit() {
        super.onExit();
        GameState.sharedInstance().removePropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent arg) {
        // Spent jewels may change ownership and prices, so the shelves are rebuilt and the
        // counters updated.
        if(arg.getPropertyName().equalsIgnoreCase("jewelswerespent")) {
            this.rebuildShelves();
            this.refreshShelves();
        }

    }

    /**
     * Runs every 0.01 s. Inertia and clamping apply only while no finger is down. Velocity is
     * updated on every tick, so a drag leaves a speed behind when it ends.
     */
    public void tick(float dt) {

        if(!this.touchActive) {
            this.cameraPhysics(dt);
            this.clampPosition();
        }

        this.updateVelocity(dt);
    }

    public void tickSeconds(float dt) {
    }

    /**
     * While dragging, velocity is the movement since the last tick times 1000 × dt. Example: 5
     * points at dt 0.01 gives 5 × 10 = 50. Every tick then keeps 97% of it, and lastPosition is
     * always refreshed for the next tick.
     */
    public void updateVelocity(float dt) {
        if(this.touchActive) {
            this.velocity = CGPoint.ccpMult(CGPoint.ccpSub(this.getPosition(), this.lastPosition), 1000.0F * dt);
        }

        this.velocity = CGPoint.ccpMult(this.velocity, 0.97F);
        this.lastPosition = this.getPosition();
    }
}
