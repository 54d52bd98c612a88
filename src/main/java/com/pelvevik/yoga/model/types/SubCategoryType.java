/*
 * Lists pose subcategories, each holding a string resource id. getLocalizedString looks the id up
 * through the given Context's resources on every call, so the text follows the current locale.
 */
package com.pelvevik.yoga.model.types;

import android.content.Context;

import com.pelvevik.yoga.R;

public enum SubCategoryType {

    BACKBEND(R.string.back_bend),

    FORWARD_BEND(R.string.forward_bend),

    LATERAL_BEND(R.string.lateral_bend),

    TWIST(R.string.twist),

    BALANCING(R.string.balancing),

    NEUTRAL(R.string.neutral);

    private final int localizedStringId;

    private SubCategoryType(int localizedStringId) {
        this.localizedStringId = localizedStringId;
    }

    public int getLocalizedStringId() {
        return localizedStringId;
    }

    public String getLocalizedString(Context context) {
        return context.getResources().getString(localizedStringId);
    }

}
