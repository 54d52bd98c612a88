/*
 * Lists the standard session lengths in minutes. getDurationSeconds multiplies by 60, so MEDIUM
 * gives 2700.
 */
package com.pelvevik.yoga.model.types;

/**
 * List of standard session durations.
 */
public enum DurationType {

    SHORT(30),

    MEDIUM(45),

    LONG(60);

    private final float durationMinutes;

    private DurationType(float durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public float getDurationMinutes() {
        return durationMinutes;
    }

    public float getDurationSeconds() {
        return durationMinutes * 60.0f;
    }

}
