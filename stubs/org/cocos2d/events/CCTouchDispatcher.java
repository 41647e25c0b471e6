// A stand-in for the cocos2d-android engine (no GL, nothing drawn): hands touch events to the menus and touch-enabled layers of the running scene.
package org.cocos2d.events;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class CCTouchDispatcher {
	private static final CCTouchDispatcher sharedDispatcher = new CCTouchDispatcher();
	// Menus that took a pointer on its way down, by pointer id.
	private final HashMap<Integer, CCMenu> claims = new HashMap<Integer, CCMenu>();

	public static CCTouchDispatcher sharedDispatcher() {
		return sharedDispatcher;
	}

	/** The layers of the running scene, the one drawn last (top-most) first. */
	public static ArrayList<CCLayer> layersTopFirst() {
		ArrayList<CCLayer> layers = new ArrayList<CCLayer>();
		CCScene scene = CCDirector.sharedDirector().getRunningScene();
		if (scene != null)
			collect(scene, layers);
		Collections.reverse(layers);
		return layers;
	}

	private static void collect(CCNode node, ArrayList<CCLayer> layers) {
		List<CCNode> children = node.getChildren();
		int i = 0;
		for (; i < children.size() && children.get(i).getZOrder() < 0; i++)
			collect(children.get(i), layers);
		if (node instanceof CCLayer)
			layers.add((CCLayer) node);
		for (; i < children.size(); i++)
			collect(children.get(i), layers);
	}

	/**
	 * A pointer going down goes first to the menus, top-most first; the one that returns true
	 * takes that pointer's moves and end, and the layers do not see it. Everything else goes to
	 * every touch-enabled layer on stage, top-most first, whatever they return. A menu that has
	 * left the stage gets nothing more.
	 */
	public void touchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int id = event.getPointerId(event.getActionIndex());
		ArrayList<CCLayer> layers = layersTopFirst();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (action == MotionEvent.ACTION_DOWN)
				claims.clear();
			for (CCLayer layer : layers) {
				if (layer instanceof CCMenu && layer.isTouchEnabled() && layer.ccTouchesBegan(event)) {
					claims.put(id, (CCMenu) layer);
					return;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			for (CCMenu menu : new ArrayList<CCMenu>(claims.values())) {
				if (menu.isRunning())
					menu.ccTouchesMoved(event);
			}
			if (claims.size() == event.getPointerCount())
				return;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			CCMenu menu = claims.remove(id);
			if (menu != null) {
				if (menu.isRunning())
					menu.ccTouchesEnded(event);
				return;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			for (CCMenu m : new ArrayList<CCMenu>(claims.values())) {
				if (m.isRunning())
					m.ccTouchesCancelled(event);
			}
			claims.clear();
			break;
		}
		for (CCLayer layer : layers) {
			if (layer instanceof CCMenu || !layer.isTouchEnabled() || !layer.isRunning())
				continue;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				layer.ccTouchesBegan(event);
				break;
			case MotionEvent.ACTION_MOVE:
				layer.ccTouchesMoved(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				layer.ccTouchesEnded(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				layer.ccTouchesCancelled(event);
				break;
			}
		}
	}
}
