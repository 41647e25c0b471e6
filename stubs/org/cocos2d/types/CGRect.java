// A stand-in for the cocos2d-android engine (no GL, nothing drawn): a mutable rectangle and its tests.
package org.cocos2d.types;

public class CGRect {
	public CGPoint origin;
	public CGSize size;

	public CGRect(float x, float y, float width, float height) {
		origin = CGPoint.ccp(x, y);
		size = CGSize.make(width, height);
	}

	public static CGRect make(float x, float y, float width, float height) {
		return new CGRect(x, y, width, height);
	}

	public static CGRect zero() {
		return new CGRect(0, 0, 0, 0);
	}

	public static CGRect getZero() {
		return zero();
	}

	public static boolean containsPoint(CGRect r, CGPoint p) {
		return p.x >= r.origin.x && p.y >= r.origin.y && p.x < r.origin.x + r.size.width && p.y < r.origin.y + r.size.height;
	}

	public static boolean intersects(CGRect a, CGRect b) {
		return a.origin.x < b.origin.x + b.size.width && b.origin.x < a.origin.x + a.size.width
				&& a.origin.y < b.origin.y + b.size.height && b.origin.y < a.origin.y + a.size.height;
	}

	public static boolean isEmptyRect(CGRect r) {
		return r.size.width <= 0 || r.size.height <= 0;
	}
}
