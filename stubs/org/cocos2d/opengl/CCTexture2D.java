// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a texture, known by its size only.
package org.cocos2d.opengl;

import org.cocos2d.types.CGSize;

public class CCTexture2D {
	private final float width, height;

	public CCTexture2D(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public CGSize getContentSize() {
		return CGSize.make(width, height);
	}
}
