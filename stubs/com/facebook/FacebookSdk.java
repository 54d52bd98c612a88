/*
 * Stand-in for the Facebook SDK entry point (a sign-in and social service that is not rebuilt
 * here). It only remembers that it was initialised; share dialogs can show from then on.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
