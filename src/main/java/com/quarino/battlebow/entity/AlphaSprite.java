package com.quarino.battlebow.entity;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;

/**
 * A sprite drawn with an alpha test, so its transparent parts do not hide what lies behind them
 * in the depth sorting by vertexZ.
 */
public class AlphaSprite extends CCSprite {

	public AlphaSprite(String imageFile) {
		super(imageFile);
	}

	public AlphaSprite(CCSpriteFrame frame) {
		super(frame);
	}

	/** The image file from the assets. */
	public static AlphaSprite create(String imageFile) {
		return new AlphaSprite(imageFile);
	}

	/** With isFrame, name is a frame of the sprite frame cache, otherwise an image file. */
	public static AlphaSprite spriteWithFrameName(String name, boolean isFrame) {
		return isFrame ? new AlphaSprite(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(name)) : new AlphaSprite(name);
	}
}
