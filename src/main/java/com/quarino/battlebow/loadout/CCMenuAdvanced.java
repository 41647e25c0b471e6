/*
 * A menu that stacks its items in a row or column and, once bounds is set to a non-empty rect, can
 * be dragged like a scroll view with momentum. The touch handlers share selectedItem, lastTouch
 * and dragDistance: began records the start, moved follows the item under the finger and pans
 * after dragThreshold, and ended activates what is still selected. The tick scheduled in setup
 * first moves the menu by velocity when no touch is tracked, then measures and damps velocity.
 * clampToBounds keeps every move inside bounds.
 */
package com.quarino.battlebow.loadout;

import android.view.MotionEvent;

import com.badlogic.gdx.math.MathUtils;

import java.util.Iterator;

import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.javolution.MathLib;

public class CCMenuAdvanced extends CCMenu {
	int selectedIndex;
	CGRect bounds;
	float dragThreshold;
	CGPoint velocity;
	float dragDistance;
	CGPoint lastTouch;
	
	boolean locked;
	
	CGPoint lastPosition;

	public static CCMenuAdvanced create() {
		return new CCMenuAdvanced(null);
	}
	
	public CCMenuAdvanced(CCMenuItem... items) {
		super(items);
		setup(items);
	}
	
	public void layoutVertically(float padding, boolean growDown) {
		float maxWidth = 0;
		// Starting at -padding leaves n-1 gaps for n items: heights 20, 30, 40 with padding 5
		// total 100.
		float totalHeight = -padding;
		Iterator<CCNode> it = children_.iterator();
		while(it.hasNext()) {
			CCNode item = it.next();
			if(item != null) {
				totalHeight += item.getContentSize().height * item.getScaleY() + padding;
				float w = item.getContentSize().width;
				maxWidth = MathLib.max(item.getScaleX() * w, maxWidth);
			}
		}
		
		setContentSize(CGSize.make(maxWidth, totalHeight));
		
		// With growDown true, y climbs from 0, so the first child ends lowest (centers 10, 40, 80
		// in the example above); with false, y falls from the top, so the first child is highest
		// (centers 90, 60, 20).
		float y = (growDown ? 0 :  totalHeight);
		it = children_.iterator();
		while(it.hasNext()) {
			CCNode item = it.next();
			if(item != null) {
				CGSize s = item.getContentSize();
				
				if(growDown)
					y += item.getScaleY() * s.height;
				
				item.setPosition(CGPoint.ccp(maxWidth / 2, y - item.getScaleY() * s.height / 2));
				
				if(growDown)
					y += padding;
				else
					y -= item.getScaleY() * s.height + padding;
			}
		}
		
		if (getChildren().size() == 1) {
			getChildren().get(0).setPosition(CGPoint.ccp(maxWidth / 2, totalHeight / 2));
		}
	}

	protected void setup(CCMenuItem... items) {
		setRelativeAnchorPoint(true);

		this.selectedIndex = -1;
		// A zero-size bounds leaves scrolling off until a caller sets one.
		this.bounds = CGRect.make(0, 0, 0, 0);
		this.dragThreshold = 30;
		this.velocity = CGPoint.ccp(0, 0);

		if (items != null)
			alignItemsVertically();

		// tick is found by name and runs every 0.03 s to drive the momentum.
		schedule("tick", 0.03f);
	}

	public boolean isTouchInside(MotionEvent event) {
		CGPoint touchLocation = CGPoint.ccp(event.getX(),
				event.getY());
		// Event coordinates are screen pixels, converted to GL space and then to node space before
		// testing against the content rectangle.
		touchLocation = CCDirector.sharedDirector().convertToGL(touchLocation);
		CGPoint local = convertToNodeSpace(touchLocation);
		CGRect rect = CGRect.make(0, 0, getContentSize().width,
				getContentSize().height);

		return CGRect.containsPoint(rect, local);
	}
	
	public void alignItemsHorizontallyWithPadding(float padding) {
		this.layoutHorizontally(padding, true);
	}

	public void alignItemsVerticallyWithPadding(float padding) {
		this.layoutVertically(padding, true);
	}

	public void applyPhysics(float dt) {
		if (state != MenuState.kMenuStateWaiting) {
			return;
		}

		// Limit speed and calc new position
		velocity = CGPoint.ccpClamp(velocity, CGPoint.ccp(-1000, -1000),
				CGPoint.ccp(1000, 1000));
		// Velocity (1500, -200) is clamped to (1000, -200), so at dt 0.03 the menu moves by (30,
		// -6).
		CGPoint diff = CGPoint.ccpMult(velocity, dt);
		setPosition(CGPoint.ccpAdd(getPosition(), diff));

		clampToBounds();
	}

	public void clampToBounds() {
		if (CGRect.isEmptyRect(bounds)) {
			return;
		}

		// Find desired offset to keep scrollview within bounds
		CGRect box = getBoundingBox();
		// The box's top-right corner is kept between the top-right of bounds and the bounds origin
		// plus the larger of the two sizes. Bounds at (0,0) sized 100×200 with content 500 high
		// give y in 200..500, so the content scrolls until its top or bottom meets the view.
		// Content smaller than bounds gets min equal to max and is pinned.
		CGPoint worldPoint = CGPoint.ccp(box.origin.x + box.size.width,
				box.origin.y + box.size.height);
		CGSize size = box.size;

		float minX = (bounds.origin.x + bounds.size.width);
		float maxX = bounds.origin.x
				+ MathLib.max(size.width, bounds.size.width);
		float minY = bounds.origin.y + bounds.size.height;
		float maxY = bounds.origin.y
				+ MathLib.max(size.height, bounds.size.height);

		float clampedX = MathUtils.clamp(worldPoint.x, minX, maxX);
		float clampedY = MathUtils.clamp(worldPoint.y, minY, maxY);

		CGPoint newPos = CGPoint.ccpSub(CGPoint.ccp(clampedX, clampedY), worldPoint);
		setPosition(CGPoint.ccpAdd(getPosition(), newPos));
	}

	public void layoutHorizontally(float padding, boolean growRight) {
		float maxHeight = 0;
		float totalWidth = -padding;
		Iterator<CCNode> it = children_.iterator();
		while(it.hasNext()) {
			CCNode item = it.next();
			if(item != null) {
				totalWidth += item.getContentSize().width * item.getScaleX() + padding;
				float h = item.getContentSize().height;
				maxHeight = MathLib.max(item.getScaleY() * h, maxHeight);
			}
		}
		
		setContentSize(CGSize.make(totalWidth, maxHeight));

		// Mirrors layoutVertically along x: widths 40 and 60 with padding 10 give width 110, with
		// centers 20 and 80 when growing right and 90 and 30 otherwise.
		float x = (growRight ? 0 :  totalWidth);
		it = children_.iterator();
		while(it.hasNext()) {
			CCNode item = it.next();
			if (item != null) {
				CGSize s = item.getContentSize();

				CGPoint itemPosition = CGPoint.ccp(x + item.getScaleX() * s.width / 2, maxHeight / 2);
				if (!growRight) {
					itemPosition.x = x - item.getScaleX() * s.width / 2;
				}

				item.setPosition(itemPosition);

				if (growRight)
					x += item.getScaleX() * s.width + padding;
				else
					x -= item.getScaleX() * s.width + padding;
			}
		}
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		// Returning false leaves the touch to other handlers while the menu is busy, hidden or
		// locked.
		if (state != MenuState.kMenuStateWaiting || !visible_ || locked) {
			return false;
		}

		dragDistance = 0;

		CGPoint touchLocation = CGPoint.ccp(event.getX(),
				event.getY());
		lastTouch = CCDirector.sharedDirector().convertToGL(touchLocation);

		selectedItem = itemForTouch(event);
		if (selectedItem != null) {
			selectedItem.selected();
		} else {
			// With no item hit, the touch is still claimed for dragging when scrolling is on and
			// the touch lands inside the content area.
			if (!CGRect.isEmptyRect(bounds) && isTouchInside(event)) {
			} else {
				return false;
			}
		}

		state = MenuState.kMenuStateTrackingTouch;
		return true;
	}

	@Override
	public boolean ccTouchesCancelled(MotionEvent event) {
		if (selectedItem != null) {
			selectedItem.unselected();
		}
		state = MenuState.kMenuStateWaiting;
		return false;
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		assert state == MenuState.kMenuStateTrackingTouch;

		// Only an item still selected at release is activated; a drag past the threshold has
		// already cleared it.
		if (selectedItem != null) {
			selectedItem.unselected();
			selectedItem.activate();
		}

		state = MenuState.kMenuStateWaiting;
		return false;
	}

	@Override
	public boolean ccTouchesMoved(MotionEvent event) {
		CCMenuItem currentItem = itemForTouch(event);
		// A finger that leaves the item drops its selection, so release over a gap activates none.
		if (currentItem != selectedItem) {
			if (selectedItem != null) {
				selectedItem.unselected();
			}
			selectedItem = currentItem;
			if (selectedItem != null) {
				selectedItem.selected();
			}
		}

		if (!CGRect.isEmptyRect(bounds)) {
			CGPoint touchLocation = CGPoint.ccp(event.getX(),
					event.getY());
			touchLocation = CCDirector.sharedDirector()
					.convertToGL(touchLocation);
			CGPoint diff = CGPoint.ccpSub(touchLocation, lastTouch);
			lastTouch = touchLocation;

			// Path length adds up across moves; moves before the threshold advance lastTouch
			// without panning, so the menu trails the finger by that first stretch.
			dragDistance += CGPoint.ccpLength(diff);
			if (dragDistance >= dragThreshold) {
				if (selectedItem != null) {
					selectedItem.unselected();
				}

				selectedItem = null;

				setPosition(CGPoint.ccpAdd(getPosition(), diff));
				clampToBounds();
			}
		}

		return false;
	}

	public void tick(float dt) {
		// Physics runs first, so it uses the velocity measured on the previous tick.
		applyPhysics(dt);
		updateVelocity(dt);
	}

	public void updateVelocity(float dt) {
		if (state == MenuState.kMenuStateTrackingTouch) {
			// While dragging, velocity is the position change scaled by dt×1000: 5 units in a 0.03
			// s tick gives 150.
			velocity = CGPoint.ccpMult(
					CGPoint.ccpSub(getPosition(), lastPosition),
					(float) (dt * 1000.0));
		}

		// Damping by 0.8 stores that 150 as 120, then 96 and 76.8 on the following ticks.
		velocity = CGPoint.ccpMult(velocity, 0.8f);
		lastPosition = getPosition();
	}
}
