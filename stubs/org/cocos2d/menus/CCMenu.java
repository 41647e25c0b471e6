// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a layer of menu items that takes the touches landing on them.
package org.cocos2d.menus;

import android.view.MotionEvent;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CCMenu extends CCLayer {
	public enum MenuState {
		kMenuStateWaiting, kMenuStateTrackingTouch
	}

	protected MenuState state = MenuState.kMenuStateWaiting;
	protected CCMenuItem selectedItem;

	public static CCMenu menu(CCMenuItem... items) {
		return new CCMenu(items);
	}

	/** Centred in the window; items (may be null) are added with z 0, 1, 2... */
	protected CCMenu(CCMenuItem... items) {
		CGSize s = CCDirector.sharedDirector().winSize();
		position_ = CGPoint.ccp(s.width / 2, s.height / 2);
		isTouchEnabled_ = true;
		if (items != null) {
			for (int i = 0; i < items.length; i++)
				addChild(items[i], i);
		}
	}

	public void alignItemsVertically() {
		float padding = 5, height = -padding;
		for (CCNode item : children_)
			height += item.getContentSize().height * item.getScaleY() + padding;
		float y = height / 2;
		for (CCNode item : children_) {
			float h = item.getContentSize().height * item.getScaleY();
			item.setPosition(CGPoint.ccp(0, y - h / 2));
			y -= h + padding;
		}
	}

	public void alignItemsHorizontally(float padding) {
		float width = -padding;
		for (CCNode item : children_)
			width += item.getContentSize().width * item.getScaleX() + padding;
		float x = -width / 2;
		for (CCNode item : children_) {
			float w = item.getContentSize().width * item.getScaleX();
			item.setPosition(CGPoint.ccp(x + w / 2, 0));
			x += w + padding;
		}
	}

	/** The first visible, enabled item under the event's acting pointer, or null. */
	protected CCMenuItem itemForTouch(MotionEvent event) {
		int i = event.getActionIndex();
		CGPoint touch = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(i), event.getY(i)));
		for (CCNode child : children_) {
			if (child instanceof CCMenuItem && child.getVisible() && ((CCMenuItem) child).isEnabled()) {
				CGSize s = child.getContentSize();
				if (CGRect.containsPoint(CGRect.make(0, 0, s.width, s.height), child.convertToNodeSpace(touch)))
					return (CCMenuItem) child;
			}
		}
		return null;
	}

	/** A press that is still held when the menu leaves the stage is dropped. */
	@Override
	public void onExit() {
		if (state == MenuState.kMenuStateTrackingTouch) {
			if (selectedItem != null)
				selectedItem.unselected();
			selectedItem = null;
			state = MenuState.kMenuStateWaiting;
		}
		super.onExit();
	}

	/** True claims the touch: its moves and end come to this menu alone. */
	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		if (state != MenuState.kMenuStateWaiting || !visible_)
			return false;
		selectedItem = itemForTouch(event);
		if (selectedItem == null)
			return false;
		selectedItem.selected();
		state = MenuState.kMenuStateTrackingTouch;
		return true;
	}

	@Override
	public boolean ccTouchesMoved(MotionEvent event) {
		CCMenuItem item = itemForTouch(event);
		if (item != selectedItem) {
			if (selectedItem != null)
				selectedItem.unselected();
			selectedItem = item;
			if (selectedItem != null)
				selectedItem.selected();
		}
		return true;
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		state = MenuState.kMenuStateWaiting;
		if (selectedItem != null) {
			selectedItem.unselected();
			selectedItem.activate();
		}
		return true;
	}

	@Override
	public boolean ccTouchesCancelled(MotionEvent event) {
		state = MenuState.kMenuStateWaiting;
		if (selectedItem != null)
			selectedItem.unselected();
		return true;
	}
}
