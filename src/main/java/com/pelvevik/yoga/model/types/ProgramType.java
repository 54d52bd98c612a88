/*
 * Lists the practice programs. Each carries resource ids for its name, title and description
 * strings and for a thumbnail banner and a full background drawable. getName derives a lower-case
 * key from the constant name.
 */
package com.pelvevik.yoga.model.types;

import com.pelvevik.yoga.R;

import java.util.Locale;

/**
 * Program name.
 *
 * Values correspond to strings.xml
 *
 */
public enum ProgramType {

    OCEAN(R.string.ocean_name, R.string.ocean_title, R.string.ocean_description, R.drawable.bg_l2_ocean_tn, R.drawable.bg_l2_ocean),

    DESERT(R.string.desert_name, R.string.desert_title, R.string.desert_description, R.drawable.bg_l2_desert_tn, R.drawable.bg_l2_desert),

    MOUNTAIN(R.string.mountain_name, R.string.mountain_title, R.string.mountain_description, R.drawable.bg_l2_mountain_tn, R.drawable.bg_l2_mountain),

    /**
     * Both sun salutation programs reuse the ocean banner and background drawables, so replacing
     * those images changes how three programs look.
     */
    SUN_SALUTATION_A(R.string.sun_salutation_a_name, R.string.sun_salutation_a_title, R.string.sun_salutation_a_description, R.drawable.bg_l2_ocean_tn, R.drawable.bg_l2_ocean),

    SUN_SALUTATION_B(R.string.sun_salutation_b_name, R.string.sun_salutation_b_title, R.string.sun_salutation_b_description, R.drawable.bg_l2_ocean_tn, R.drawable.bg_l2_ocean);

    private final int nameId;

    private final int titleId;

    private final int descriptionId;

    private final int bannerId;

    private final int backgroundId;

    /**
     * Arguments go in the order name, title, description, banner, background. All are plain ints,
     * so swapped ids still compile and only show up as wrong text or images.
     */
    private ProgramType(int nameId, int titleId, int descriptionId, int bannerId, int backgroundId) {
        this.nameId = nameId;
        this.titleId = titleId;
        this.descriptionId = descriptionId;
        this.bannerId = bannerId;
        this.backgroundId = backgroundId;
    }

    public int getNameId() {
        return nameId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getDescriptionId() {
        return descriptionId;
    }

    public int getBannerId() {
        return bannerId;
    }

    public int getBackgroundId() {
        return backgroundId;
    }

    /**
     * Lower-cases the constant name: SUN_SALUTATION_A gives "sun_salutation_a", whatever the
     * default locale.
     */
    public String getName() {
        return toString().toLowerCase(Locale.ROOT);
    }

}
