/*
 * Wraps a raw sound resource id and looks up its duration in a table shared by all instances. The
 * table is built once, on the first lookup, from two parallel resource arrays.
 */
package com.pelvevik.yoga.model;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.util.Resources;

public class AudioBuffer {
    private final int resId;
    /**
     * -1 means not looked up yet. Any value of 0 or more is cached and returned on later calls.
     */
    private float duration = -1;

    public AudioBuffer(int resId) {
        this.resId = resId;
    }

    public int getResourceId() {
        return resId;
    }

    public float getDuration(Context context) {
        if (duration < 0)
            duration = getDuration(context, resId);
        return duration;
    }

    // lazy loaded:
    private static SparseArray<Float> durations = null;

    private static float getDuration(Context context, int resId) {
        // Names in the first array resolve to raw resource ids and pair by position with the
        // second array. Each value is divided by 1,000,000, so 2500000 becomes 2.5.
        if (durations == null) {
            SparseArray<Float> durationsArray = new SparseArray<>();
            String[] resIds = context.getResources().getStringArray(R.array.sound_duration_ids);
            int[] resDurations = context.getResources().getIntArray(R.array.sound_duration_values);
            for (int i = 0; i < resIds.length; i++) {
                int soundResId = Resources.getResourceId(context, "raw", resIds[i]);
                durationsArray.put(soundResId, resDurations[i] / 1000000f);
            }
            durations = durationsArray;
        }
        // The table is still built before a 0 id returns 0.
        if (resId == 0)
            return 0;
        Float dur = durations.get(resId);
        // A missing entry logs and returns 0. Because 0 is not negative, the instance keeps 0 and
        // never looks it up again.
        if (dur == null) {
            Log.e("AudioBuffer", "No duration for resId " + Integer.toHexString(resId));
            return 0;
        }
        return dur;
    }
}
