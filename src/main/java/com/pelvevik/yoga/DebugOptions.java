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
        long tot = rt.totalMemory() / 1024;
        // Despite its name, this holds memory in use (total minus free), in KB; e.g. 8192K total
        // with 2048K free gives 6144.
        long free = (rt.totalMemory() - rt.freeMemory()) / 1024;
        long max = rt.maxMemory() / 1024;

        Log.d(tag, free + "K/" + tot + "K, " + max + "K max");
    }


}
