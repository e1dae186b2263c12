package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics library, which no registry serves. It sends nothing
 * anywhere: sessions and events go to the Android log, so a run shows what would be reported.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	/**
	 * apiKey is ignored here; Flurry uses it to identify the reporting app.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start: " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end: " + context.getClass().getName());
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "event: " + eventId + (parameters == null ? "" : " " + parameters));
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		Log.d(TAG, "capture uncaught exceptions: " + capture);
	}
}
