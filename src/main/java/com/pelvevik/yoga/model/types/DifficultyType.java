/*
 * Lists the three pose difficulty levels, each paired with a display string resource id, and
 * parses their numeric text codes back into constants.
 */
package com.pelvevik.yoga.model.types;

import android.content.Context;

import com.pelvevik.yoga.R;

/**
 * Pose difficulty classifications.
 */
public enum DifficultyType {

    BEGINNER(R.string.beginner),

    INTERMEDIATE(R.string.intermediate),

    EXPERT(R.string.expert);

    private final int localizedStringId;

    private DifficultyType(int localizedStringId) {
        this.localizedStringId = localizedStringId;
    }

    public int getLocalizedStringId() {
        return localizedStringId;
    }

    public String getLocalizedString(Context context) {
        return context.getResources().getString(localizedStringId);
    }

    /**
     * Only the exact strings "0", "1" and "2" map to BEGINNER, INTERMEDIATE and EXPERT. Anything
     * else, including null or " 1", throws a checked Exception.
     */
    public static DifficultyType parse(String str) throws Exception {
        if ("0".equals(str))
            return BEGINNER;
        else if ("1".equals(str))
            return INTERMEDIATE;
        else if ("2".equals(str))
            return EXPERT;
        else
            throw new Exception("Not a duration type: " + str);
    }

}
