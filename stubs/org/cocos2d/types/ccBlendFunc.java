// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a blend function, kept but never applied.
package org.cocos2d.types;

public class ccBlendFunc {
	public int src, dst;

	public ccBlendFunc(int src, int dst) {
		this.src = src;
		this.dst = dst;
	}
}
