// A stand-in for the cocos2d-android engine (no GL, nothing drawn): the scene stack and the frame loop on the main thread.
package org.cocos2d.nodes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.events.CCKeyDispatcher;
import org.cocos2d.layers.CCScene;
import org.cocos2d.opengl.GLSurfaceView;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CCDirector {
	/** There is no GL context; visit ignores it. */
	public static GL10 gl;

	private static final CCDirector sharedDirector = new CCDirector();

	private Activity activity;
	private GLSurfaceView openGLView;
	private CGSize winSize = CGSize.zero();
	private double animationInterval = 1.0 / 60;
	private final ArrayList<CCScene> scenes = new ArrayList<CCScene>();
	private CCScene runningScene, nextScene;
	private boolean isPaused;
	private long lastTime;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable frame = new Runnable() {
		public void run() {
			mainLoop();
		}
	};

	public static CCDirector sharedDirector() {
		return sharedDirector;
	}

	/** Set when the activity makes its CCGLSurfaceView. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/** Takes the view's size as the window size, or the display's while the view has none yet. */
	public void attachInView(GLSurfaceView view) {
		openGLView = view;
		int width = view.getWidth(), height = view.getHeight();
		if (width == 0 || height == 0) {
			DisplayMetrics metrics = view.getResources().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		winSize = CGSize.make(width, height);
	}

	public GLSurfaceView getOpenGLView() {
		return openGLView;
	}

	public CGSize winSize() {
		return CGSize.make(winSize.width, winSize.height);
	}

	/** Touch coordinates (y down from the top) to the scene's (y up from the bottom). */
	public CGPoint convertToGL(CGPoint p) {
		return CGPoint.ccp(p.x, winSize.height - p.y);
	}

	/** Nothing is drawn, so the orientation changes nothing; the window size comes from the view. */
	public void setDeviceOrientation(int orientation) {
	}

	/** Nothing is drawn. */
	public void setDisplayFPS(boolean display) {
	}

	public void setAnimationInterval(double seconds) {
		animationInterval = seconds;
	}

	public CCScene getRunningScene() {
		return runningScene;
	}

	public void runWithScene(CCScene scene) {
		pushScene(scene);
		if (!isPaused)
			startAnimation();
	}

	// Scene changes take effect in the next frame, after the scheduler's tick.
	public void pushScene(CCScene scene) {
		scenes.add(scene);
		nextScene = scene;
	}

	public void replaceScene(CCScene scene) {
		scenes.set(scenes.size() - 1, scene);
		nextScene = scene;
	}

	/** Popping the last scene ends the director. */
	public void popScene() {
		scenes.remove(scenes.size() - 1);
		if (scenes.isEmpty())
			end();
		else
			nextScene = scenes.get(scenes.size() - 1);
	}

	public void pause() {
		isPaused = true;
		handler.removeCallbacks(frame);
	}

	public void resume() {
		isPaused = false;
		if (runningScene != null || nextScene != null)
			startAnimation();
	}

	public void onPause() {
		pause();
	}

	public void onResume() {
		resume();
	}

	/** Stops the frame loop and cleans up every scene; runWithScene starts again. */
	public void end() {
		handler.removeCallbacks(frame);
		if (runningScene != null)
			runningScene.onExit();
		for (CCScene scene : scenes)
			scene.cleanup();
		if (runningScene != null && !scenes.contains(runningScene))
			runningScene.cleanup();
		scenes.clear();
		runningScene = nextScene = null;
	}

	private void startAnimation() {
		handler.removeCallbacks(frame);
		lastTime = SystemClock.uptimeMillis();
		handler.postDelayed(frame, (long) (animationInterval * 1000));
	}

	private void mainLoop() {
		long now = SystemClock.uptimeMillis();
		float dt = (now - lastTime) / 1000f;
		lastTime = now;
		handler.postDelayed(frame, (long) (animationInterval * 1000));
		CCKeyDispatcher.sharedDispatcher().dispatchQueuedEvents();
		CCScheduler.sharedScheduler().tick(dt);
		if (nextScene != null)
			setNextScene();
	}

	/** The scene that leaves exits, and is cleaned up unless it stays on the stack. */
	private void setNextScene() {
		CCScene next = nextScene;
		nextScene = null;
		if (next == runningScene)
			return;
		if (runningScene != null) {
			runningScene.onExit();
			if (!scenes.contains(runningScene))
				runningScene.cleanup();
		}
		runningScene = next;
		runningScene.onEnter();
	}
}
