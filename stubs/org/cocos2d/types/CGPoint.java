// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a mutable point and its vector math.
package org.cocos2d.types;

public class CGPoint {
	public float x, y;

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static CGPoint ccp(float x, float y) {
		return new CGPoint(x, y);
	}

	public static CGPoint make(float x, float y) {
		return new CGPoint(x, y);
	}

	public static CGPoint zero() {
		return new CGPoint(0, 0);
	}

	public static CGPoint ccpAdd(CGPoint a, CGPoint b) {
		return ccp(a.x + b.x, a.y + b.y);
	}

	public static CGPoint ccpSub(CGPoint a, CGPoint b) {
		return ccp(a.x - b.x, a.y - b.y);
	}

	public static CGPoint ccpMult(CGPoint p, float s) {
		return ccp(p.x * s, p.y * s);
	}

	public static float ccpDot(CGPoint a, CGPoint b) {
		return a.x * b.x + a.y * b.y;
	}

	public static float ccpLength(CGPoint p) {
		return (float) Math.sqrt(ccpDot(p, p));
	}

	public static float ccpDistance(CGPoint a, CGPoint b) {
		return ccpLength(ccpSub(a, b));
	}

	public static CGPoint ccpNormalize(CGPoint p) {
		return ccpMult(p, 1 / ccpLength(p));
	}

	/** The angle of p in radians. */
	public static float ccpToAngle(CGPoint p) {
		return (float) Math.atan2(p.y, p.x);
	}

	/** The unit vector at angle a (radians). */
	public static CGPoint ccpForAngle(float a) {
		return ccp((float) Math.cos(a), (float) Math.sin(a));
	}

	public static CGPoint ccpClamp(CGPoint p, CGPoint min, CGPoint max) {
		return ccp(Math.max(min.x, Math.min(p.x, max.x)), Math.max(min.y, Math.min(p.y, max.y)));
	}
}
