/*
 * Stateless static helpers for the game code: named RGB colours, two logistic curves that map a
 * percent to a damping or scale factor, an integer scale and its rough inverse, point and
 * rectangle tests, node sizes, and conversion from a direction to a sprite rotation. None of the
 * methods read or write shared state.
 */
package com.quarino.battlebow.extensions;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

public class GunnarExtensions {
	
	/**
	 * Some names share the same values (LIGHT_YELLOW and PALE_YELLOW, MID_GRAY and SILVER,
	 * LIGHT_PINK and PEACH), so colorsEqual treats each of those pairs as equal.
	 */
	public static final ccColor3B BLACK = new ccColor3B(0, 0, 0);
	public static final ccColor3B WHITE = new ccColor3B(255, 255, 255);

	public static final ccColor3B RED = new ccColor3B(255, 0, 0);
	public static final ccColor3B ORANGE = new ccColor3B(255, 144, 0);
	public static final ccColor3B YELLOW = new ccColor3B(255, 210, 0);
	public static final ccColor3B CYAN = new ccColor3B(0, 222, 255);
	
	public static final ccColor3B LIGHT_RED = new ccColor3B(255, 166, 166);
	public static final ccColor3B DARK_RED = new ccColor3B(126, 0, 0);
	public static final ccColor3B LIGHT_BLUE = new ccColor3B(166, 166, 255);
	public static final ccColor3B DARK_BLUE = new ccColor3B(0, 0, 126);
	public static final ccColor3B BLUE = new ccColor3B(0, 0, 180);
	public static final ccColor3B LIGHT_GREEN = new ccColor3B(166, 255, 166);
	public static final ccColor3B DARK_GREEN = new ccColor3B(0, 126, 0);
	public static final ccColor3B LIGHT_YELLOW = new ccColor3B(255, 255, 166);
	public static final ccColor3B DARK_ORANGE = new ccColor3B(204, 102, 0);
	public static final ccColor3B PALE_YELLOW = new ccColor3B(255, 255, 166);
	public static final ccColor3B OLIVE = new ccColor3B(126, 126, 0);
	public static final ccColor3B LIGHT_MAGENTA = new ccColor3B(255, 166, 255);
	public static final ccColor3B PURPLE = new ccColor3B(126, 0, 126);
	public static final ccColor3B GRAY = new ccColor3B(126, 126, 126);
	public static final ccColor3B LIGHT_GRAY = new ccColor3B(200, 200, 200);
	public static final ccColor3B MID_GRAY = new ccColor3B(166, 166, 166);
	public static final ccColor3B DARK_GRAY = new ccColor3B(63, 63, 63);
	public static final ccColor3B GRAY_127 = new ccColor3B(127, 127, 127);
	public static final ccColor3B LIGHT_PINK = new ccColor3B(255, 200, 200);
	public static final ccColor3B LIGHT_LAVENDER = new ccColor3B(200, 200, 255);
	public static final ccColor3B MINT = new ccColor3B(200, 255, 200);
	public static final ccColor3B GOLD = new ccColor3B(255, 230, 120);
	public static final ccColor3B CREAM = new ccColor3B(255, 255, 200);
	public static final ccColor3B LIGHT_PURPLE = new ccColor3B(255, 200, 255);
	public static final ccColor3B SILVER = new ccColor3B(166, 166, 166);
	public static final ccColor3B LIGHT_MAGENTA_2 = new ccColor3B(255, 155, 255);
	public static final ccColor3B ROSE = new ccColor3B(255, 128, 164);
	public static final ccColor3B BROWN = new ccColor3B(190, 148, 87);
	public static final ccColor3B PEACH = new ccColor3B(255, 200, 200);
	public static final ccColor3B MAROON = new ccColor3B(96, 0, 0);
	public static final ccColor3B FOREST = new ccColor3B(0, 96, 0);
	public static final ccColor3B GOLDEN = new ccColor3B(238, 216, 72);
	public static final ccColor3B SIENNA = new ccColor3B(184, 103, 60);
	public static final ccColor3B GREEN = new ccColor3B(0, 255, 0);
	// Rage runes glow red while rage runs and keep their own colours otherwise.
	public static final ccColor3B RAGE_ACTIVE_COLOR = new ccColor3B(255, 0, 0);
	public static final ccColor3B RAGE_IDLE_COLOR = new ccColor3B(255, 255, 255);
	// Shop shelf text, and the grey of items the hero is not ready for.
	public static final ccColor3B COLOR_TEXT = new ccColor3B(0, 0, 0);
	public static final ccColor3B COLOR_LOCKED = new ccColor3B(126, 126, 126);
	
	
    /**
     * returns a sigmoid-shaped damping factor, never below 0.02
     */
    public static float sigmoidDamping(float percent){
        // The input is raised to at least 1. The logistic term 1.1^(0.8x−30)/(1+…) is 0.5 at x =
        // 37.5, giving 0.05 × (−5 + 18.75 + 50) ≈ 3.19. At x = 1 the result is about 0.066.
        float scaledX = MathLib.max(percent, 1);
        float sig = (float)(0.05f * (-5 +
                           	        0.5 * scaledX +
                           	        100.0 * (MathLib.pow(1.1 , 0.8 * scaledX - 30.0) /
                           	        (1.0 + MathLib.pow(1.1 , 0.8 * scaledX - 30.0)))));
        return MathLib.max(sig, 0.02f);
    }

    /**
     * Same shape as sigmoidDamping, but with base 1.3 (a steeper step) and a floor of 0.1. It
     * gives about 0.105 at a percent of 1 or less and 6.925 at 37.5.
     */
    public static float sigmoidScale(float percent){
        float scaledX = MathLib.max(percent, 1);
        float sig = (float)(0.1 * (0.5 +
                           	        0.5 * scaledX +
                           	        100.0 * (MathLib.pow(1.3 , 0.8 * scaledX - 30.0) /
                           	        (1.0 + MathLib.pow(1.3 , 0.8 * scaledX - 30.0)))));
       return (float)MathLib.max(sig, 0.1);
    }

    /**
     * Truncates toward zero: 4 maps to 5 and 3 maps to 3 (3.5 is truncated). reverseScale maps 5
     * back to 4 and 3 back to 3.
     */
    public static int forwardScale(int value){
        return (int) (value *1.5f - 1.0f);
    }
    
    public static int reverseScale(int value){
        return (int) (1.0f + value /1.5f);
    }

    /**
     * Maps 0.9 to 0 and 1.0 to 10.
     */
    public static float offsetFromPercent(float percent) {
        return percent * 100.0f - 90.0f;
    }

    /**
     * All comparisons are strict, so a touch exactly on an edge counts as outside.
     */
    public static boolean isPointInBounds(CGPoint bottomLeft, CGPoint topRight, CGPoint touch){
        return touch.x > bottomLeft.x // right
               && touch.x < topRight.x // left
               && touch.y > bottomLeft.y // above
               && touch.y < topRight.y; // below
    }
    
    /**
     * Keeps the node's bounding-box size but moves its origin to the world position of the node's
     * local (0,0).
     */
    public static CGRect getWorldBoundingBox(CCNode node) {
        CGRect rect = node.getBoundingBox();
        rect.origin = node.convertToWorldSpace(0,0);
        return rect;
    }
    
    
    /**
     * converts a direction vector to a sprite rotation in degrees
     */
	public static float toSpriteRotation(CGPoint direction) {
		// ccpToAngle gives an angle counter-clockwise from +x. Subtracting it from 90 measures
		// clockwise from up: (0,1) gives 0 and (1,0) gives 90.
		return (float)(90 + -1 * MathLib.toDegrees(CGPoint.ccpToAngle(direction)));
	}
	
	public static boolean colorsEqual(ccColor3B colorOne, ccColor3B colorTwo){
		// Returns false even when both arguments are null.
		if (colorOne == null || colorTwo == null){
			return false;
		}
	    return colorOne.r == colorTwo.r && colorOne.g == colorTwo.g && colorOne.b == colorTwo.b;
	}
	
	public static float getScaledHeight(CCNode node) {
	    // Uses only the node's own scale; any parent scaling is not included.
	    return node.getContentSize().height * node.getScaleY();
	}
	
	public static float getScaledWidth(CCNode node) {
	    return node.getContentSize().width * node.getScaleX();
	}

}
