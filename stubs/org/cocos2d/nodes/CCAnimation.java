// A stand-in for the cocos2d-android engine (no GL, nothing drawn): sprite frames shown one per delay.
package org.cocos2d.nodes;

import java.util.ArrayList;

public class CCAnimation {
	private final ArrayList<CCSpriteFrame> frames;
	private final float delay;

	public static CCAnimation animation(String name, float delay, ArrayList<CCSpriteFrame> frames) {
		return new CCAnimation(delay, frames);
	}

	protected CCAnimation(float delay, ArrayList<CCSpriteFrame> frames) {
		this.delay = delay;
		this.frames = new ArrayList<CCSpriteFrame>(frames);
	}

	public ArrayList<CCSpriteFrame> frames() {
		return frames;
	}

	/** Seconds per frame. */
	public float delay() {
		return delay;
	}
}
