// Stands in for the Chartboost SDK: there are no ads to load, so every cache or show request
// answers the delegate with its failure, and the back key is never taken.
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {
	private static final String DEFAULT_LOCATION = "Default";
	private static final Chartboost instance = new Chartboost();
	private ChartboostDelegate delegate;

	public static Chartboost sharedChartboost() {
		return instance;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.delegate = delegate;
	}

	public void startSession() {
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	/** No ad is ever on screen to close. */
	public boolean onBackPressed() {
		return false;
	}

	public void cacheInterstitial() {
		cacheInterstitial(DEFAULT_LOCATION);
	}

	public void cacheInterstitial(String location) {
		delegate.didFailToLoadInterstitial(location);
	}

	public void showInterstitial() {
		cacheInterstitial();
	}

	public void cacheMoreApps() {
		delegate.didFailToLoadMoreApps();
	}

	public void showMoreApps() {
		cacheMoreApps();
	}
}
