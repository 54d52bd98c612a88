/*
 * Static wrappers that start and end an analytics session for a context and log one event per
 * call.
 */
package com.pelvevik.yoga;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class Analytics {
    public static void startSession(Context context) {
        FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
    }

    public static void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public static void event(String category, String title) {
        // Category "Pose" and title "Cobra" give the event name "Pose: Cobra".
        FlurryAgent.onEvent(category + ": " + title);
    }
}
