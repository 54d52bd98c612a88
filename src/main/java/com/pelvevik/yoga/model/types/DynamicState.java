package com.pelvevik.yoga.model.types;

/**
 * This defines the states for the &#39;Dynamic State&#39; preference.
 *
 */
public enum DynamicState {

    /**
     * Normal dynamic state.
     */
    NORMAL,

    /**
     * Silent dynamic state.
     */
    SILENT,

    /**
     * ExtraSilent dynamic state.
     */
    EXTRA_SILENT;

}
