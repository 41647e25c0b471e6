// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a rectangle of a texture and the size of the image it shows.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CCSpriteFrame {
	final CCTexture2D texture;
	final CGRect rect;
	final CGSize originalSize;

	CCSpriteFrame(CCTexture2D texture, CGRect rect, CGSize originalSize) {
		this.texture = texture;
		this.rect = rect;
		this.originalSize = originalSize;
	}
}
