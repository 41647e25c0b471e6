// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a node that batches sprites of one texture.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;

public class CCSpriteSheet extends CCNode {
	protected CCTexture2D texture_;

	public static CCSpriteSheet spriteSheet(String imageFile) {
		return new CCSpriteSheet(imageFile);
	}

	public CCSpriteSheet(String imageFile) {
		texture_ = CCTextureCache.sharedTextureCache().addImage(imageFile);
	}
}
