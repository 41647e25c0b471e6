// Stands in for the Google Analytics SDK's Tracker: events are only logged.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(EasyTracker.TAG, category + "/" + action + "/" + label + "/" + value);
	}
}
