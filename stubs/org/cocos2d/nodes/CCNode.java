// A stand-in for the cocos2d-android engine (no GL, nothing drawn): the scene-graph node with its transform, children, timers and actions.
package org.cocos2d.nodes;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.config.ccMacros;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CCNode {
	// Kept sorted by z order; the live list that getChildren() hands out.
	protected List<CCNode> children_ = new ArrayList<CCNode>();
	protected CCNode parent_;
	protected boolean visible_ = true;
	protected boolean isRunning_;
	protected boolean relativeAnchorPoint_ = true;
	protected CGPoint position_ = CGPoint.zero();
	protected CGPoint anchorPoint_ = CGPoint.zero();
	protected CGSize contentSize_ = CGSize.zero();
	protected float scaleX_ = 1, scaleY_ = 1, rotation_, vertexZ_;
	protected int zOrder_, tag_ = -1;

	public static CCNode node() {
		return new CCNode();
	}

	public void addChild(CCNode child) {
		addChild(child, child.zOrder_, child.tag_);
	}

	public void addChild(CCNode child, int z) {
		addChild(child, z, child.tag_);
	}

	public void addChild(CCNode child, int z, int tag) {
		insertChild(child, z);
		child.tag_ = tag;
		child.parent_ = this;
		if (isRunning_)
			child.onEnter();
	}

	private void insertChild(CCNode child, int z) {
		int i = children_.size();
		while (i > 0 && children_.get(i - 1).zOrder_ > z)
			i--;
		children_.add(i, child);
		child.zOrder_ = z;
	}

	public void reorderChild(CCNode child, int z) {
		children_.remove(child);
		insertChild(child, z);
	}

	public void removeChild(CCNode child, boolean cleanup) {
		if (children_.remove(child))
			detachChild(child, cleanup);
	}

	public void removeChildByTag(int tag, boolean cleanup) {
		CCNode child = getChildByTag(tag);
		if (child == null)
			ccMacros.CCLOGWARNING("CCNode", "removeChildByTag: child not found: " + tag);
		else
			removeChild(child, cleanup);
	}

	public void removeAllChildren(boolean cleanup) {
		CCNode[] old = children_.toArray(new CCNode[0]);
		children_.clear();
		for (CCNode child : old)
			detachChild(child, cleanup);
	}

	public void removeFromParentAndCleanup(boolean cleanup) {
		if (parent_ != null)
			parent_.removeChild(this, cleanup);
	}

	private void detachChild(CCNode child, boolean cleanup) {
		if (isRunning_)
			child.onExit();
		if (cleanup)
			child.cleanup();
		child.parent_ = null;
	}

	public CCNode getChildByTag(int tag) {
		for (CCNode child : children_) {
			if (child.tag_ == tag)
				return child;
		}
		return null;
	}

	/**
	 * This is always a list, empty when the node has no children. The engine's CCNode returns null
	 * until its first child is added.
	 */
	public List<CCNode> getChildren() {
		return children_;
	}

	public CCNode getParent() {
		return parent_;
	}

	public boolean isRunning() {
		return isRunning_;
	}

	public void setPosition(CGPoint p) {
		position_ = CGPoint.ccp(p.x, p.y);
	}

	public CGPoint getPosition() {
		return CGPoint.ccp(position_.x, position_.y);
	}

	public void setAnchorPoint(CGPoint p) {
		anchorPoint_ = CGPoint.ccp(p.x, p.y);
	}

	public CGPoint getAnchorPoint() {
		return CGPoint.ccp(anchorPoint_.x, anchorPoint_.y);
	}

	/** False: the anchor point does not shift the node, it is only the centre of scale and rotation. */
	public void setRelativeAnchorPoint(boolean relative) {
		relativeAnchorPoint_ = relative;
	}

	public void setScale(float scale) {
		scaleX_ = scaleY_ = scale;
	}

	/** 0 when scale x and y differ. */
	public float getScale() {
		if (scaleX_ != scaleY_) {
			ccMacros.CCLOGWARNING("CCNode", "getScale: scaleX and scaleY differ");
			return 0;
		}
		return scaleX_;
	}

	public void setScaleX(float scaleX) {
		scaleX_ = scaleX;
	}

	public void setScaleY(float scaleY) {
		scaleY_ = scaleY;
	}

	public float getScaleX() {
		return scaleX_;
	}

	public float getScaleY() {
		return scaleY_;
	}

	public float scaleX() {
		return scaleX_;
	}

	public float scaleY() {
		return scaleY_;
	}

	/** Degrees, clockwise. */
	public void setRotation(float rotation) {
		rotation_ = rotation;
	}

	public float getRotation() {
		return rotation_;
	}

	public void setVisible(boolean visible) {
		visible_ = visible;
	}

	public boolean getVisible() {
		return visible_;
	}

	public void setTag(int tag) {
		tag_ = tag;
	}

	public int getTag() {
		return tag_;
	}

	public void setVertexZ(float vertexZ) {
		vertexZ_ = vertexZ;
	}

	public float getVertexZ() {
		return vertexZ_;
	}

	public int getZOrder() {
		return zOrder_;
	}

	public void setContentSize(CGSize size) {
		contentSize_ = CGSize.make(size.width, size.height);
	}

	public CGSize getContentSize() {
		return CGSize.make(contentSize_.width, contentSize_.height);
	}

	public CGSize contentSize() {
		return getContentSize();
	}

	/** Maps a point of this node's space into its parent's space. */
	private CGPoint toParent(float x, float y) {
		float ax = anchorPoint_.x * contentSize_.width, ay = anchorPoint_.y * contentSize_.height;
		double r = Math.toRadians(-rotation_), c = Math.cos(r), s = Math.sin(r);
		x = (x - ax) * scaleX_;
		y = (y - ay) * scaleY_;
		float ox = position_.x + (relativeAnchorPoint_ ? 0 : ax), oy = position_.y + (relativeAnchorPoint_ ? 0 : ay);
		return CGPoint.ccp((float) (ox + x * c - y * s), (float) (oy + x * s + y * c));
	}

	private CGPoint toLocal(CGPoint p) {
		float ax = anchorPoint_.x * contentSize_.width, ay = anchorPoint_.y * contentSize_.height;
		double r = Math.toRadians(-rotation_), c = Math.cos(r), s = Math.sin(r);
		float x = p.x - position_.x - (relativeAnchorPoint_ ? 0 : ax), y = p.y - position_.y - (relativeAnchorPoint_ ? 0 : ay);
		return CGPoint.ccp((float) ((x * c + y * s) / scaleX_ + ax), (float) ((y * c - x * s) / scaleY_ + ay));
	}

	/** The node's rectangle in its parent's space. */
	public CGRect getBoundingBox() {
		float w = contentSize_.width, h = contentSize_.height;
		CGPoint[] corners = { toParent(0, 0), toParent(w, 0), toParent(0, h), toParent(w, h) };
		float minX = corners[0].x, maxX = minX, minY = corners[0].y, maxY = minY;
		for (CGPoint p : corners) {
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y);
			maxY = Math.max(maxY, p.y);
		}
		return CGRect.make(minX, minY, maxX - minX, maxY - minY);
	}

	public CGPoint convertToWorldSpace(float x, float y) {
		CGPoint p = toParent(x, y);
		return parent_ == null ? p : parent_.convertToWorldSpace(p.x, p.y);
	}

	public CGPoint convertToNodeSpace(CGPoint worldPoint) {
		return toLocal(parent_ == null ? worldPoint : parent_.convertToNodeSpace(worldPoint));
	}

	/** Actions and timers of a node that is not on stage wait until onEnter. */
	public CCAction runAction(CCAction action) {
		CCScheduler.sharedScheduler().addAction(action, this, !isRunning_);
		return action;
	}

	public void stopAction(int tag) {
		CCScheduler.sharedScheduler().removeActionByTag(tag, this);
	}

	public void stopAllActions() {
		CCScheduler.sharedScheduler().removeAllActions(this);
	}

	/** Calls this.selector(float dt) every interval seconds. */
	public void schedule(String selector, float interval) {
		CCScheduler.sharedScheduler().schedule(selector, this, interval, !isRunning_);
	}

	public void unschedule(String selector) {
		CCScheduler.sharedScheduler().unschedule(selector, this);
	}

	public void onEnter() {
		for (int i = 0; i < children_.size(); i++)
			children_.get(i).onEnter();
		CCScheduler.sharedScheduler().resumeTarget(this);
		isRunning_ = true;
	}

	public void onExit() {
		CCScheduler.sharedScheduler().pauseTarget(this);
		isRunning_ = false;
		for (int i = 0; i < children_.size(); i++)
			children_.get(i).onExit();
	}

	/** Stops the actions and timers of this node and its subtree. */
	public void cleanup() {
		stopAllActions();
		CCScheduler.sharedScheduler().unscheduleAllSelectors(this);
		for (int i = 0; i < children_.size(); i++)
			children_.get(i).cleanup();
	}

	/** Nothing is drawn. */
	public void visit(GL10 gl) {
	}
}
