// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a layer filled with a colour.
package org.cocos2d.layers;

import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

public class CCColorLayer extends CCLayer implements CCRGBAProtocol {
	protected ccColor3B color_;
	protected int opacity_;

	public static CCColorLayer node(ccColor4B color) {
		return new CCColorLayer(color);
	}

	public static CCColorLayer node(ccColor4B color, float width, float height) {
		CCColorLayer layer = new CCColorLayer(color);
		layer.contentSize_ = CGSize.make(width, height);
		return layer;
	}

	public CCColorLayer(ccColor4B color) {
		color_ = ccColor3B.ccc3(color.r, color.g, color.b);
		opacity_ = color.a;
	}

	public void setColor(ccColor3B color) {
		color_ = ccColor3B.ccc3(color.r, color.g, color.b);
	}

	public ccColor3B getColor() {
		return ccColor3B.ccc3(color_.r, color_.g, color_.b);
	}

	public void setOpacity(int opacity) {
		opacity_ = opacity;
	}

	public int getOpacity() {
		return opacity_;
	}
}
