/*
 * Wraps the Chartboost SDK in one shared delegate. initialize starts a session with ids read from
 * string resources, and it must run before the other forwarding methods because it is the only
 * place the SDK object is stored. The lifecycle, back-press and interstitial cache and show
 * methods pass straight through to the SDK. The SDK then calls back into the same object: most
 * callbacks only log, the two dismiss callbacks cache fresh content, and the should-methods decide
 * what may be requested or shown.
 */
package com.quarino.battlebow.ads;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.R;

import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCDirector;

public class MyChartboostDelegate implements ChartboostDelegate {

	private static final String TAG = MyChartboostDelegate.class.getSimpleName();
	/**
	 * Null until initialize assigns it; every forwarding method dereferences it, so each one
	 * throws NullPointerException if called earlier.
	 */
	private Chartboost chartboost;
	
	/**
	 * Created when the class loads, so getSharedDelegate normally returns this instance directly;
	 * its locked null check builds a new one only if the field is ever null.
	 */
	private static MyChartboostDelegate sharedDelegate = new MyChartboostDelegate();
    public static MyChartboostDelegate getSharedDelegate() 
    {
        synchronized (MyChartboostDelegate.class) 
        {
            if (MyChartboostDelegate.sharedDelegate == null) {
                try {
                	MyChartboostDelegate.sharedDelegate = new MyChartboostDelegate();
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
            }
            return MyChartboostDelegate.sharedDelegate;
        }
    } 
	
	public void initialize(Activity activity)
	{  
		chartboost = Chartboost.sharedChartboost();
	
		// Both ids are read through the director's activity rather than the activity argument,
		// which is used only for onCreate.
		String chartBoostAppId = CCDirector.sharedDirector().getActivity().getString(R.string.chartboost_app_id);
		String chartBoostSignature = CCDirector.sharedDirector().getActivity().getString(R.string.chartboost_app_signature);
		
		// onCreate registers this object as the delegate before the session starts and the
		// more-apps page is cached, so the cache callbacks can reach it.
		chartboost.onCreate(activity, chartBoostAppId, chartBoostSignature, this);
		chartboost.startSession();
		chartboost.cacheMoreApps();
	}
	
	public boolean handleBackPressed()
	{
		// Returns the SDK's own answer unchanged.
		return chartboost.onBackPressed();
	}
	
	public void cacheInterstitialAd() 
	{
		chartboost.cacheInterstitial();
	}
	
	public void notifyStart(Activity activity)
	{
		chartboost.onStart(activity);
	}
	
	public void showInterstitialAd()
	{
		chartboost.showInterstitial();
	}
	
	public void notifyStop(Activity activity)
	{
		chartboost.onStop(activity);
	}
	
	public void notifyDestroy(Activity activity)
	{
		chartboost.onDestroy(activity);
	}

	@Override
	public void didCacheInterstitial(String location) 
	{
		ccMacros.CCLOG(TAG, "INTERSTITIAL '" + location + "' CACHED");
	}

	@Override
	public void didCacheMoreApps() 
	{
		ccMacros.CCLOG(TAG, "MORE APPS CACHED");
	}

	@Override
	public void didClickInterstitial(String location) 
	{
		ccMacros.CCLOG(TAG, "DID CLICK INTERSTITIAL '" + location + "'");
	}

	@Override
	public void didClickMoreApps() 
	{
		ccMacros.CCLOG(TAG, "MORE APPS CLICKED");
	}

	@Override
	public void didCloseInterstitial(String location) 
	{
		ccMacros.CCLOG(TAG, "INSTERSTITIAL '" + location + "' CLOSED");
	}

	@Override
	public void didCloseMoreApps() 
	{
		ccMacros.CCLOG(TAG, "MORE APPS CLOSED");
	}

	@Override
	public void didDismissInterstitial(String location) 
	{
		// The location that was just dismissed is cached again, so a later showInterstitial for it
		// has content requested in advance.
		chartboost.cacheInterstitial(location);
		ccMacros.CCLOG(TAG, "INTERSTITIAL '" + location + "' DISMISSED");
	}

	@Override
	public void didDismissMoreApps() 
	{
		ccMacros.CCLOG(TAG, "MORE APPS DISMISSED");
		// More-apps content is cached again after each dismissal, mirroring the interstitial case.
		chartboost.cacheMoreApps();

	}

	@Override
	public void didFailToLoadInterstitial(String location) 
	{
		ccMacros.CCLOG(TAG, "INTERSTITIAL '" + location + "' REQUEST FAILED");
	}

	@Override
	public void didFailToLoadMoreApps() 
	{
		ccMacros.CCLOG(TAG, "MORE APPS REQUEST FAILED");

	}

	@Override
	public void didShowInterstitial(String location) 
	{
		ccMacros.CCLOG(TAG, "INTERSTITIAL '" + location + "' SHOWN");

	}

	@Override
	public void didShowMoreApps() 
	{
		ccMacros.CCLOG(TAG, "MORE APPS SHOWED");
	}

	@Override
	public boolean shouldDisplayInterstitial(String location) 
	{
		// Only scene number 1 yields false; every other value, including 0, lets the interstitial
		// show.
		ccMacros.CCLOG(TAG, "SHOULD DISPLAY INTERSTITIAL '" + location + "'?");
		// no interstitials while game scene 1 is active
		return GameState.sharedInstance().getCurrentGameScene() != 1;
	}

	/**
	 * These fixed answers allow every loading view, display and request the SDK asks about,
	 * including requests during the first session.
	 */
	@Override
	public boolean shouldDisplayLoadingViewForMoreApps() {
		return true;
	}

	@Override
	public boolean shouldDisplayMoreApps() {
		ccMacros.CCLOG(TAG, "SHOULD DISPLAY MORE APPS?");
		return true;
	}

	@Override
	public boolean shouldRequestInterstitial(String location) 
	{
		ccMacros.CCLOG(TAG, "SHOULD REQUEST INSTERSTITIAL '" + location + "'?");
		return true;
	}

	@Override
	public boolean shouldRequestInterstitialsInFirstSession() {
		return true;
	}

	@Override
	public boolean shouldRequestMoreApps() {
		return true;
	}


}
