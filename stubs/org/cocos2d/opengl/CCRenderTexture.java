// A stand-in for the cocos2d-android engine (no GL, nothing drawn): an offscreen target; its sprite has the size asked for, and nothing is rendered into it.
package org.cocos2d.opengl;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;

public class CCRenderTexture extends CCNode {
	private final CCSprite sprite;

	public static CCRenderTexture renderTexture(int width, int height) {
		return new CCRenderTexture(width, height);
	}

	protected CCRenderTexture(int width, int height) {
		sprite = new CCSprite(new CCTexture2D(width, height));
		super.addChild(sprite, 0, -1);
	}

	public void begin() {
	}

	public void end() {
	}

	public CCSprite getSprite() {
		return sprite;
	}
}
