package com.quarino.battlebow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does Android's part for MainActivity under Robolectric and no more: starts it, delivers touches
 * and keys to its GL view, lets time pass on the main looper, and prints what the running scene holds.
 */
public class GameHost {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	public GameHost() {
		// A device finds the music in the package; Robolectric's MediaPlayer is told of it here (its length
		// outlasts a run, as its looping would otherwise flood the looper).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		activity = controller.get();
		long end = System.currentTimeMillis() + 30000;
		while (activity.loadingDialog != null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (activity.loadingDialog != null) {
			throw new IllegalStateException("the start operation did not finish");
		}
		waitSeconds(0.1f);
	}

	/** A player who has seen the introduction: the game starts in the Loadout. */
	public static GameHost inLoadout() {
		GameHost first = new GameHost();
		GameState state = GameState.sharedInstance();
		state.setTutorialsShown(state.getTutorialsShown() | 0x1000);
		state.setCurrentGameScene(0);
		first.close();
		return new GameHost();
	}

	public void waitSeconds(float seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	private void touchEvent(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		CCDirector.sharedDirector().getOpenGLView().dispatchTouchEvent(event);
		event.recycle();
		waitSeconds(1 / 30f);
	}

	/** A tap at view pixels (x, y), top left being 0, 0. */
	public void touch(float x, float y) {
		touchEvent(MotionEvent.ACTION_DOWN, x, y);
		touchEvent(MotionEvent.ACTION_UP, x, y);
	}

	/** A tap on a point of the scene (cocos2d's coordinates, bottom left being 0, 0). */
	public void touchScene(CGPoint p) {
		touch(p.x, CCDirector.sharedDirector().winSize().height - p.y);
	}

	/** A tap on the middle of the visible label that reads text. */
	public void touchLabel(String text) {
		CCBitmapFontAtlas label = findLabel(CCDirector.sharedDirector().getRunningScene(), text);
		if (label == null) {
			throw new AssertionError("no label \"" + text + "\" in\n" + describeScene());
		}
		touchScene(label.convertToWorldSpace(label.getContentSize().width / 2, label.getContentSize().height / 2));
	}

	public static CCBitmapFontAtlas findLabel(CCNode node, String text) {
		if (node == null || !node.getVisible()) {
			return null;
		}
		if (node instanceof CCBitmapFontAtlas && ((CCBitmapFontAtlas) node).getString().equals(text)) {
			return (CCBitmapFontAtlas) node;
		}
		for (CCNode child : node.getChildren()) {
			CCBitmapFontAtlas found = findLabel(child, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void drag(float x1, float y1, float x2, float y2) {
		touchEvent(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 4; i++) {
			touchEvent(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
		}
		touchEvent(MotionEvent.ACTION_UP, x2, y2);
	}

	public void key(int code) {
		CCDirector.sharedDirector().getOpenGLView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		CCDirector.sharedDirector().getOpenGLView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		waitSeconds(1 / 30f);
	}

	public void back() {
		activity.onBackPressed();
		waitSeconds(1 / 30f);
	}

	/** Pause, stop and destroy, as Android does when the user leaves. */
	public void close() {
		controller.pause().stop().destroy();
		// The music player is static and would go on into the next test, which a new process
		// never sees.
		MyMusicPlayer.sharedPlayer().release();
	}

	/** The visible nodes of the running scene, one a line, indented by depth. */
	public String describeScene() {
		StringBuilder out = new StringBuilder();
		describe(CCDirector.sharedDirector().getRunningScene(), 0, out);
		return out.toString();
	}

	private void describe(CCNode node, int depth, StringBuilder out) {
		if (node == null || !node.getVisible()) {
			return;
		}
		CGPoint p = node.getPosition();
		out.append("  ".repeat(depth)).append(node.getClass().getSimpleName())
				.append(String.format(" (%.0f, %.0f)", p.x, p.y));
		if (node instanceof CCBitmapFontAtlas) {
			out.append(" \"").append(((CCBitmapFontAtlas) node).getString().replace("\n", "\\n")).append('"');
		}
		out.append('\n');
		for (CCNode child : node.getChildren()) {
			describe(child, depth + 1, out);
		}
	}
}
