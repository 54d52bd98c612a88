/*
 * Stand-in for the FlurryAgent analytics SDK, which is not available here. It only logs each call
 * (tag "Analytics") and counts the open sessions; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "Analytics";

    private static int openSessions;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
        Log.i(TAG, "start session " + context.getClass().getSimpleName() + ", open: " + openSessions);
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
        Log.i(TAG, "end session " + context.getClass().getSimpleName() + ", open: " + openSessions);
    }

    public static void onEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }
}
