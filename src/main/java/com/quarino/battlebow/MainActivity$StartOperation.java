package com.quarino.battlebow;

import android.os.AsyncTask;

import com.quarino.battlebow.iap.InAppPurchaseManager;

import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.CCFormatter;

/**
 * The start work runs in doInBackground. onPostExecute then runs on the UI thread to dismiss the
 * splash and attach the GL view.
 */
class MainActivity$StartOperation extends AsyncTask<String, Void, String>
{
	final MainActivity activity;

	MainActivity$StartOperation(MainActivity mainactivity)
	{
		super();
		activity = mainactivity;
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
