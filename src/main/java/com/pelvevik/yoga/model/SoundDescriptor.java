/*
 * Immutable pair of left and right sound ids, with a flag saying whether the sound differs by
 * side.
 */
package com.pelvevik.yoga.model;

public class SoundDescriptor {
    private final int soundIdL;
    private final int soundIdR;
    private final boolean twoSided;

    public SoundDescriptor(int soundIdL, int soundIdR, boolean twoSided) {
        this.soundIdL = soundIdL;
        this.soundIdR = soundIdR;
        this.twoSided = twoSided;
    }

    public int getSoundIdL() {
        return soundIdL;
    }

    public int getSoundIdR() {
        return soundIdR;
    }

    public boolean isTwoSided() {
        return twoSided;
    }
}
