/*
 * Describes a selectable background. Name, image name, colour, karma cost and the special flag are
 * fixed at construction. Only the locked and new flags change: they can be set directly or through
 * unlock.
 */
package com.pelvevik.yoga.model;

import android.support.annotation.ColorInt;

public class Background {
    private final String name;
    private final String backgroundImageName;
    private final int karmaCost;
    private boolean isLocked;
    private boolean isNew;
    private final boolean isSpecial;
    private final int color;

    public Background(String name, String backgroundImageName, @ColorInt int color, int karmaCost, boolean isSpecial, boolean isLocked) {
        this.name = name;
        this.backgroundImageName = backgroundImageName;
        this.color = color;
        this.karmaCost = karmaCost;
        this.isSpecial = isSpecial;
        this.isLocked = isLocked;
        // A background always starts as not new, whatever its lock state.
        isNew = false;
    }

    public String getName() {
        return name;
    }

    public String getBackgroundImageName() {
        return backgroundImageName;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public int getKarmaCost() {
        return karmaCost;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public boolean isSpecial() {
        return isSpecial;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    /**
     * Clears the lock and marks the background new in one step. isNew stays true until
     * setNew(false) is called.
     */
    public void unlock() {
        isLocked = false;
        isNew = true;
    }

    @Override
    public String toString() {
        return "name=" + name + " backgroundImageName=" + backgroundImageName + " karmaCost=" + karmaCost + " isSpecial=" + isSpecial + " isLocked=" + isLocked;
    }
}
