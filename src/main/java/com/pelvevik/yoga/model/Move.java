/*
 * One transition from one pose to another, with an index, a name, a breath value and a list of
 * sound descriptors, all fixed at construction.
 */
package com.pelvevik.yoga.model;

import com.pelvevik.yoga.model.types.Breath;
import com.pelvevik.yoga.util.Objects;

import java.util.List;

public class Move {
    private final int index;
    private final String name;
    private final Breath breath;
    private final List<SoundDescriptor> soundDescriptorArray;
    private final Pose fromPose;
    private final Pose toPose;

    /**
     * The argument order differs from the getter order: both poses come before breath.
     */
    public Move(int index, String name, Pose fromPose, Pose toPose, Breath breath, List<SoundDescriptor> soundDescriptorArray) {
        this.index = index;
        this.name = name;
        this.fromPose = fromPose;
        this.toPose = toPose;
        this.breath = breath;
        // getSoundDescriptorArray returns the result of Objects.immutableList, not the argument.
        this.soundDescriptorArray = Objects.immutableList(soundDescriptorArray);
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public Breath getBreath() {
        return breath;
    }

    public List<SoundDescriptor> getSoundDescriptorArray() {
        return soundDescriptorArray;
    }

    public Pose getFromPose() {
        return fromPose;
    }

    public Pose getToPose() {
        return toPose;
    }
}
