package com.quarino.battlebow.labels;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

/**
 * A big announcement ("WAVE 3", "GET READY") that is shown, faded and removed. A position with x 0
 * centres it on the screen.
 */
public class AnnounceLabel extends FlyingLabel {

	public AnnounceLabel(String text, String font, ccColor3B color, CGPoint position, float scale,
			float duration) {
		super(text, font, color, position, scale, duration);
	}

	public static AnnounceLabel announce(String text, String font, ccColor3B color) {
		return new AnnounceLabel(text, font, color, CGPoint.ccp(0.0f, 0.0f), 1.0f, 2.5f);
	}

	public static AnnounceLabel announceAt(String text, String font, ccColor3B color,
			CGPoint position, float scale) {
		return new AnnounceLabel(text, font, color, position, scale, 2.5f);
	}

	public static AnnounceLabel timedLabel(String text, String font, ccColor3B color,
			CGPoint position, float scale, float duration) {
		return new AnnounceLabel(text, font, color, position, scale, duration);
	}
}
