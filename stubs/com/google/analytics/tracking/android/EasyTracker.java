// Stands in for the Google Analytics SDK's EasyTracker: activity starts and stops are only logged.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	static final String TAG = "EasyTracker";
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "activityStart " + activity.getLocalClassName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "activityStop " + activity.getLocalClassName());
	}
}
