package com.quarino.battlebow.labels;

import org.cocos2d.opengl.CCBitmapFontAtlas;

/**
 * A text label in a bitmap font (.fnt) from the assets.
 */
public class CCLabelBMFont extends CCBitmapFontAtlas {

	public CCLabelBMFont(String text, String fntFile) {
		super(text, fntFile);
	}

	public static CCLabelBMFont create(String text, String fntFile) {
		return new CCLabelBMFont(text, fntFile);
	}
}
