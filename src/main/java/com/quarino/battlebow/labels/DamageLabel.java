package com.quarino.battlebow.labels;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

/**
 * A damage number or a short hit message that drifts and fades for one second at a world
 * position, then removes itself.
 */
public class DamageLabel extends FlyingLabel {

	public DamageLabel(String text, String font, ccColor3B color, CGPoint position, float scale) {
		super(text, font, color, position, scale, 1.0f);
	}

	public static DamageLabel labelWithString(String text, String font, ccColor3B color,
			CGPoint position, float scale) {
		return new DamageLabel(text, font, color, position, scale);
	}
}
