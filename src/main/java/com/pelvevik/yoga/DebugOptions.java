/*
 * Holds build-time debug switches and a helper that writes the app's current heap usage to the
 * debug log, so memory can be checked at chosen points.
 */
package com.pelvevik.yoga;

import android.content.Context;
import android.util.Log;

/**
 * Options for debugging. Allows the use of a development-only build.
 */
public class DebugOptions {

    public static final boolean DEVELOPMENT = false;
    public static final long DEVELOPMENT_EXPIRATION_DATE = 1370070000000L;


    public static void printMemory(Context context, String tag) {
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory() / 1024;
        // Used memory is total minus free, so 8,388,608 total and 2,097,152 free bytes log as
        // 6144K used out of 8192K.
        long used = (rt.totalMemory() - rt.freeMemory()) / 1024;
        long max = rt.maxMemory() / 1024;

        Log.d(tag, used + "K/" + total + "K, " + max + "K max");
    }


}
