package com.pelvevik.yoga.model.types;

/**
 * The constants are declared in practice order, from warmup through savasana.
 */
public enum MusicPeriod {

    /**
     * Start of the practice.
     */
    WARMUP,

    /**
     * Main body of the practice.
     */
    FLOW,

    /**
     * End of the practice.
     */
    COOLDOWN,

    /**
     * Savasana period.
     */
    SAVASANA;

}
