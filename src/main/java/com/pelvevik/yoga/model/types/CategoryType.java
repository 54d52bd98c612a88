/*
 * Lists the pose categories, each tied to a string resource id that getLocalizedString resolves
 * through the given Context's resources, so the text follows the device locale.
 */
package com.pelvevik.yoga.model.types;

import android.content.Context;

import com.pelvevik.yoga.R;

/**
 * Pose category types.
 * 
 * Values correspond to strings.xml
 */
public enum CategoryType {

    STANDING(R.string.standing),

    SEATED(R.string.seated),

    SUPINE(R.string.supine),

    PRONE(R.string.prone),

    ARM_LEG_SUPPORT(R.string.arm_leg_support),

    ARM_BALANCE_AND_INVERSION(R.string.arm_balance_and_inversion);

    /**
     * Resource id from the generated R class; it is only valid within this app's resources.
     */
    private final int localizedStringId;

    private CategoryType(int localizedStringId) {
        this.localizedStringId = localizedStringId;
    }

    public int getLocalizedStringId() {
        return localizedStringId;
    }

    public String getLocalizedString(Context context) {
        return context.getResources().getString(localizedStringId);
    }

}
