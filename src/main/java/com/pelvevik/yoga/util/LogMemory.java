package com.pelvevik.yoga.util;

import android.util.Log;

public class LogMemory {

	// Don't allow creation of this class...
	private LogMemory() {
	}

	// Log current memory usage with the given tag
	public static void d(String tag) {

		Runtime info = Runtime.getRuntime();
		long total = info.totalMemory() / 1024;
		long max = info.maxMemory() / 1024;
		// Used heap is claimed heap minus its free part; every figure is in KiB.
		long used = (info.totalMemory() - info.freeMemory()) / 1024;

		Log.d(tag, used + "K/" + total + "K, " + max + "K max");

	}

}
