// Stand-in for the Flurry analytics SDK: nothing is sent anywhere; sessions and events are only
// written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static int sessions = 0;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessions++;
		Log.i(TAG, "session started (" + sessions + " open)");
	}

	public static synchronized void onEndSession(Context context) {
		if (sessions > 0) {
			sessions--;
		}
		Log.i(TAG, "session ended (" + sessions + " open)");
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		Log.i(TAG, parameters == null ? eventName : eventName + " " + parameters);
	}
}
