package com.pelvevik.yoga.model;

/**
 * Left and right sound identifiers stored as ints, plus whether the sound differs by side.
 */
public class SoundDescriptor {
    private final int nameL;
    private final int nameR;
    private final boolean twoSided;

    public SoundDescriptor(int nameL, int nameR, boolean twoSided) {
        this.nameL = nameL;
        this.nameR = nameR;
        this.twoSided = twoSided;
    }

    public int getNameL() {
        return nameL;
    }

    public int getNameR() {
        return nameR;
    }

    public boolean isTwoSided() {
        return twoSided;
    }
}
