/*
 * Draws a slider as a track sprite with eight segment sprites on it, and shows a setting between 0
 * and 1 by making the first value*8 segments opaque and the rest transparent. Setup reads the
 * value from the GameState settings map, builds the track and the segments, and sizes the node to
 * the track width and the segment height. A touch becomes a fraction of the track between the
 * margins, snaps near either end, redraws the segments and is written back to the settings as a
 * Double.
 */
package com.quarino.battlebow.hudelements;

import com.quarino.battlebow.GameState;

import java.util.ArrayList;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class SegmentedSlider extends HudElement  {

	/**
	 * Key into the GameState settings map; it is read once at setup and written on every touch
	 * update.
	 */
	public String settingKey;
	
	protected CCSprite track;
	protected float segmentWidth;
	protected float value;
	/**
	 * Inset at each end of the track, 20 divided by the device scale, so a scale of 2 gives 10.
	 */
	protected float margin;
	
	
	
	/**
	 * The stored setting arrives as a Double, which is narrowed; any other object is cast to
	 * Float.
	 */
	private float toFloat(Object o) {
		float result = 0;
		if(o instanceof Double) {
			result = ((Double) o).floatValue();
		} else {
			result = ((Float) o);
		}
		return result;
	}

	public SegmentedSlider(String settingsKey, String imageName, float scale) {
		setup(settingsKey, imageName, scale);
	}
	
	public static SegmentedSlider create(String settingsKey, String imageName, float scale) {
		return new SegmentedSlider(settingsKey, imageName, scale);
	}
	
	private void setup(String settingsKey, String imageName, float scale) {
		final float PADDING = 20;
		float scaleFactor = GameState.sharedInstance().getScale();
		
		this.margin = PADDING / scaleFactor;
		this.settingKey = settingsKey;
		this.value = toFloat(GameState.sharedInstance().getSettings().get(this.settingKey));
		
		this.track = CCSprite.sprite(imageName);
		this.track.setAnchorPoint(CGPoint.ccp(0,0));
		this.addChild(track,1);
		this.track.setScaleX(scale);
		this.track.setScaleY(scale);
		this.setContentSize(track.contentSize());
	
		// The width between the margins splits into eight equal slots; a width of 200 with a
		// margin of 10 gives 22.5 each. This must be set before createSegments, which positions by
		// it.
		this.segmentWidth = (contentSize().width - (2 * this.margin)) / 8;
		this.createSegments(8);
		this.updateSegments();
		
		// Height becomes the first segment's unscaled height, so the segments must exist by this
		// point.
		this.setContentSize(CGSize.make(contentSize().width, ((CCSprite) sprites.get(0)).contentSize().height));
	}
	
	public void updateSegments() {
		// Truncates: a value of 0.5 gives 4, so segments 0 to 3 show; 1.0 shows all eight and 0
		// shows none.
		int cutOffSegment = (int) (value * sprites.size());
		for (int i = 0; i < sprites.size(); i++) {
			if(cutOffSegment <= i) {
				((CCSprite) sprites.get(i)).setOpacity(0);
			} else {
				((CCSprite) sprites.get(i)).setOpacity(255);
			}
		}
	}
	
	/**
	 * Segments are children of the track, so they scale with it; even indices sit behind it at z
	 * -1 and odd ones in front at 1. Segment i is centred at margin + (i + 0.5) * segmentWidth, so
	 * with a margin of 10 and a width of 22.5, segment 0 is at 21.25.
	 */
	public void createSegments(int numberOfSegments) {
		sprites = new ArrayList<>(numberOfSegments);
		for (int i = 0; i < numberOfSegments; i++) {
			CCSprite segment = CCSprite.sprite("HUD/horn.png");
			segment.setAnchorPoint(CGPoint.ccp(0.5f, 0.3f));
			int z_index = 1;
			if(i % 2 == 0) {
				z_index = -1;
			}
			this.track.addChild(segment,z_index);
			sprites.add(segment);
			segment.setPosition(CGPoint.ccp(this.margin + (i + 0.5f) * this.segmentWidth, this.track.contentSize().height * 0.5f));
		}
	}
	
	
	public void updateFromTouch(CGPoint touchLocation) {
		CGPoint pos = this.track.convertToNodeSpace(touchLocation);
		track.getBoundingBox().origin = this.convertToWorldSpace(0,0);
		// With a margin of 10 and a width of 200, a touch at x 100 gives (100 - 10) / 180 = 0.5.
		float slider_position = (pos.x - this.margin) / (contentSize().width - (2 * this.margin)); 
		this.setSliderValue(slider_position);
		if(value < 0.05) {
			this.setSliderValue(0.0f);
		} else if(value > 0.98f) {
			this.setSliderValue(1.0f);
		}
		// Stored as a Double, which toFloat reads back at the next setup.
		GameState.sharedInstance().getSettings().put(settingKey, (double) value);
	}

	/**
	 * Redraws the segments but leaves the settings map alone; only updateFromTouch saves.
	 */
	public void setSliderValue(float newValue) {
		value = newValue;
		updateSegments();
	}
}
