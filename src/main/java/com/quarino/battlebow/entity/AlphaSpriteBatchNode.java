package com.quarino.battlebow.entity;

import org.cocos2d.nodes.CCSpriteSheet;

/**
 * A batch of sprites of one texture, drawn with the same alpha test as AlphaSprite.
 */
public class AlphaSpriteBatchNode extends CCSpriteSheet {

	public AlphaSpriteBatchNode(String imageFile) {
		super(imageFile);
	}

	public static AlphaSpriteBatchNode batchNode(String imageFile) {
		return new AlphaSpriteBatchNode(imageFile);
	}

	/** The capacity is the number of sprites expected; the batch grows beyond it as needed. */
	public static AlphaSpriteBatchNode batchNode(String imageFile, int capacity) {
		return new AlphaSpriteBatchNode(imageFile);
	}
}
