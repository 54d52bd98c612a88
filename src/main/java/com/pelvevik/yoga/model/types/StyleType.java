/*
 * Lists pose styles, including an UNKNOWN fallback. Each holds a string resource id that
 * getLocalizedString resolves through the given Context's resources.
 */
package com.pelvevik.yoga.model.types;

import android.content.Context;

import com.pelvevik.yoga.R;

/**
 * Pose style types.
 * 
 * Values correspond to strings.xml
 */
public enum StyleType {

    VINYASA(R.string.style_vinyasa),

    YIN(R.string.style_yin),

    ASHTANGA(R.string.style_ashtanga),

    POWER(R.string.style_power),

    RESTORATIVE(R.string.style_restorative),

    UNKNOWN(R.string.style_unknown);

    private final int localizedStringId;

    private StyleType(int localizedStringId) {
        this.localizedStringId = localizedStringId;
    }

    public int getLocalizedStringId() {
        return localizedStringId;
    }

    public String getLocalizedString(Context context) {
        return context.getResources().getString(localizedStringId);
    }

}
