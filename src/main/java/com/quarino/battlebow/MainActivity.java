package com.quarino.battlebow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.quarino.battlebow.ads.MyChartboostDelegate;
import com.quarino.battlebow.iap.InAppPurchaseManager;
import com.tapjoy.TapjoyConnect;

import org.cocos2d.config.ccMacros;
import org.cocos2d.events.CCKeyDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.opengl.GLSurfaceView;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.CCFormatter;

public class MainActivity extends Activity implements DialogInterface.OnClickListener, View.OnKeyListener,
		View.OnTouchListener {

    static final String TAG = MainActivity.class.getSimpleName();      // debug tag

    // the cocos2d GL canvas, set in onCreate(), used to start the game in onStart()  
	protected CCGLSurfaceView glSurfaceView;
	protected Dialog loadingDialog;
    
	public boolean paused;
	
	// flag for checking whether the activity has been restarted
	private boolean restarted = false;
	
	// flag for checking whether the layout (gl canvas) has been initialized yet
	// default is false
	private boolean layoutReady = false;
	
	/*
	 * Called when the activity is started. Starts the analytics and ad sessions, shows the splash screen and starts the game
	 * 
	 * @see android.app.Activity#onStart()
	 */
    @Override
    public void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		TapjoyConnect.requestTapjoyConnect(getApplicationContext(), CCDirector.sharedDirector().getActivity().getString(R.string.tapjoy_app_id), CCDirector.sharedDirector().getActivity().getString(R.string.tapjoy_app_secret_key));
		
		MyChartboostDelegate.getSharedDelegate().notifyStart(this);

		EasyTracker.getInstance().activityStart(this);
        
        // The splash stays up until StartOperation finishes on the UI thread or the 10 second
        // timeout fires, whichever comes first.
        showLoadingDialog();
        StartOperation startOperation = new StartOperation(this); 
        startOperation.execute("");
		
    }
    
    protected void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    
    protected void showLoadingDialog() {
        loadingDialog = new Dialog(this, R.style.SplashScreen);
        loadingDialog.setContentView(R.layout.loadlayout);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // specify a maximum timeout: after 10 seconds, the app is loaded anyhow (failsafe)
        new Handler().postDelayed(new Runnable() {
            @Override
        	public void run() {
                // close splash screen
                dismissLoadingDialog();
            }
        }, 10000L);        
    }

	/**
	 * Return the platform. May be overridden by subclasses.
	 * @return the platform type, 1 by default
	 */
	protected int getPlatformType() {
		// Selects the pause and resume path in onPause and onResume, and sets the game state's
		// target platform.
		return 1;
	}
	
	@Override
	public void onBackPressed() {
		// Chartboost gets the back key first; the default handling runs only if it declines.
		if(!MyChartboostDelegate.getSharedDelegate().handleBackPressed()) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		ccMacros.CCLOGWARNING(MainActivity.TAG, "onGenericMotion: " + which);
	}
	
	/*
	 * Initializes the CCGLSurfaceView and its OnTouch and OnKey event listeners <br />
	 * and inflates the main layout.
	 *
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
        
        // requestWindowFeature must run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);        

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		glSurfaceView = new CCGLSurfaceView(this);
		setContentView(R.layout.activity_main);
		glSurfaceView.setOnTouchListener(this);
		
		// setOnGenericMotionListener needs API 12. Returning false leaves those events unconsumed.
		if (android.os.Build.VERSION.SDK_INT >= 12)
		{
			glSurfaceView.setOnGenericMotionListener( new View.OnGenericMotionListener() {
	            @Override
	            public boolean onGenericMotion(View v, MotionEvent event) {
	                return false;
	            }
	        });
		}
		glSurfaceView.setOnKeyListener(this);

		MyChartboostDelegate.getSharedDelegate().initialize(this);
	}
	
    /**
     * Called on Destroy of the Activity.
     */
	@Override
	protected void onDestroy() {
		ccMacros.CCLOG(MainActivity.TAG, "onDestroy");
		
		TapjoyConnect.a().c();
		
		MyChartboostDelegate.getSharedDelegate().notifyDestroy(this);
		super.onDestroy();
	}
     
	/**
	 * Intercepts the specified key events.
	 * @return true if the event has been handled, false in case it is supposed to bubble up.
	 */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)    {
		    
            // Every key is queued to cocos2d. The return value only decides whether the system
            // also handles the key, and home, volume and power are always left to it.
            CCKeyDispatcher.sharedDispatcher().queueMotionEvent(event);
            
            boolean shouldHandle;
            switch (keyCode)
            {
	            case KeyEvent.KEYCODE_HOME:
	            case KeyEvent.KEYCODE_VOLUME_DOWN:
	            case KeyEvent.KEYCODE_VOLUME_UP:
	            case KeyEvent.KEYCODE_VOLUME_MUTE:
	            case KeyEvent.KEYCODE_POWER:
	            {
	            	shouldHandle = false;
	            	break;
	            }
	        
	            default:
	            {
	            	shouldHandle = true;
	            }
            }
            return shouldHandle;
	}

	@SuppressLint("NewApi")
	final void attachGlView() {

		// only modify the GL canvas once, not more often
		if(!layoutReady) {
			
			// add glSurfaceView as the cocos2d view
			RelativeLayout rlLayout = this.findViewById(R.id.layout_main);
			GLSurfaceView glView = CCDirector.sharedDirector().getOpenGLView();
			
			// wrap the gl canvas and center it in the layout
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			if(!restarted) {
				rlLayout.addView(glView, params);
			}
			
			// API level 14+ only // dim the system bars
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				rlLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
			
			
			layoutReady = true;
		}
	}
    
    /**
     * Called when the Activity pauses.
     */
    @Override
    public void onPause() {
    	
    	ccMacros.CCLOGWARNING(MainActivity.TAG, "onPause");
    	super.onPause();

    	TapjoyConnect.a().a(false);
    	MyAudioEngine.sharedEngine().pauseSound();

    	// Type 1 always uses pause(). Type 2 uses pause() only when paused is set and otherwise
    	// uses the director's onPause(); onResume mirrors this choice.
    	if (getPlatformType() == 1) {
    		CCDirector.sharedDirector().pause();    		
    	} else if (getPlatformType() == 2) {
    		if (paused) {
    			CCDirector.sharedDirector().pause();    			
    		} else {    			
    			CCDirector.sharedDirector().onPause();
    		}
    	}

    	// Saves on every pause. Android calls onPause before onStop, so the state is stored before
    	// onStop resets GameState.
    	GameState.sharedInstance().storeGameState();
    }
    
    @Override
    protected void onRestart() {
    	ccMacros.CCLOGWARNING(MainActivity.TAG, "onRestart");
        	
    	super.onRestart();
        restarted = true;
    }

    /**
     * Called when the game returns from background. Resumes the game and the sound.
     */
    @Override
    public void onResume() {

    	ccMacros.CCLOGWARNING(MainActivity.TAG, "onResume");
    	super.onResume();
    	TapjoyConnect.a().a(true);
    	MyAudioEngine.sharedEngine().resumeSound();
    	if (getPlatformType() == 1) {
    		CCDirector.sharedDirector().resume();
    	} else if (getPlatformType() == 2) {
    		if (paused) {
    			CCDirector.sharedDirector().resume();    			
    		} else {    			
    			CCDirector.sharedDirector().onResume();    	   
    		}
    	}
    	// Cleared only after resuming, so a set flag affects exactly one pause and resume pair.
    	paused = false;
    }

    @Override
    public void onStop()
    {
    	ccMacros.CCLOGWARNING(MainActivity.TAG, "onStop");

    	super.onStop();

    	FlurryAgent.onEndSession(this);
    	MyChartboostDelegate.getSharedDelegate().notifyStop(this);
    	EasyTracker.getInstance().activityStop(this);
    	MyAudioEngine.sharedEngine().releaseAllSounds();

    	// Ends the director and drops the game state. The next onStart rebuilds everything through
    	// StartOperation and restoreSession.
    	CCDirector.sharedDirector().end();
    	GameState.resetInstance();
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves touch events unconsumed.
		return false;
	}

	/**
	 * The start work runs in doInBackground. onPostExecute then runs on the UI thread to dismiss the
	 * splash and attach the GL view.
	 */
	static class StartOperation extends AsyncTask<String, Void, String>
	{
		final MainActivity activity;

		StartOperation(MainActivity mainActivity)
		{
			super();
			activity = mainActivity;
		}

	    @Override
	    protected void onPreExecute() {

	    }
	    /*
	     * (non-Javadoc)
	     * @see android.os.AsyncTask#doInBackground(Params[])
	     */
	    protected String startGame(String... params) {

	    	// Any exception is printed and swallowed. "Executed" is still returned, so finishStart
	    	// always runs and the splash always closes.
	    	try {

	    		CCDirector.sharedDirector().attachInView(activity.glSurfaceView);     		
	    		// portrait orientation
	    		CCDirector.sharedDirector().setDeviceOrientation(1);
	    		CCDirector.sharedDirector().setDisplayFPS(false);
	    		// update the CCDirector 60 times a second
	    		CCDirector.sharedDirector().setAnimationInterval(1.0f / 60);
	    		GameState.sharedInstance().setTargetPlatform(activity.getPlatformType());
	    		GameState.sharedInstance().restoreSession();
	    		// The target platform is set and the session restored before the start scene is
	    		// requested.
	    		CCDirector.sharedDirector().runWithScene(GameState.sharedInstance().getStartScene());
	    		InAppPurchaseManager.getInstance().registerObserver();

	    		CGSize viewSize = CCDirector.sharedDirector().winSize();
	    		// Used only for logging. A 480x800 view logs a ratio of 0.6.
	    		float ratio = viewSize.width/viewSize.height;
	    		ccMacros.CCLOGWARNING(MainActivity.TAG, CCFormatter.format("%fx%f, Ratio: %f",viewSize.width, viewSize.height, ratio));

	    	} catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    	return "Executed";
	    }

	    @Override
	    protected String doInBackground(String... params) {
	    	return startGame(params);
	    }

	    @Override
	    protected void onProgressUpdate(Void... values) {

	    }

	    protected void finishStart(String result)
	    {
	    	activity.dismissLoadingDialog();
			MainActivity activity = ((MainActivity) CCDirector.sharedDirector().getActivity());
	    	activity.attachGlView();
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	finishStart(result);
	    }
	}
}
