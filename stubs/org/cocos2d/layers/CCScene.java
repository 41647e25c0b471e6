// A stand-in for the cocos2d-android engine (no GL, nothing drawn): the root of a tree of nodes that the director runs.
package org.cocos2d.layers;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCScene extends CCNode {
	public static CCScene node() {
		return new CCScene();
	}

	public static CCScene node_2() {
		return new CCScene();
	}

	public CCScene() {
		contentSize_ = CCDirector.sharedDirector().winSize();
		anchorPoint_ = CGPoint.ccp(0.5f, 0.5f);
		relativeAnchorPoint_ = false;
	}
}
