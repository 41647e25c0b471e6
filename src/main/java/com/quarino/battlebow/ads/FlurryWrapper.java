package com.quarino.battlebow.ads;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Static entry points for event logging.
 */
public class FlurryWrapper {

	public static void logEvent(String event) {
		FlurryAgent.logEvent(event);
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		FlurryAgent.logEvent(event, parameters);
	}

	public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
		FlurryAgent.logEvent(event, parameters, timed);
	}

	/**
	 * Ends the event that logEvent started as timed.
	 */
	public static void endTimedEvent(String event) {
		FlurryAgent.endTimedEvent(event);
	}
}
