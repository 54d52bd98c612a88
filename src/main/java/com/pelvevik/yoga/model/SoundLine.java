/*
 * Immutable pair of right and left audio buffers plus a two-sided flag.
 */
package com.pelvevik.yoga.model;

import com.pelvevik.yoga.model.types.Side;

public class SoundLine {

    private final AudioBuffer audioR;
    private final AudioBuffer audioL;
    private final boolean twoSided;

    public SoundLine(AudioBuffer audioR, AudioBuffer audioL, boolean twoSided) {
        this.audioR = audioR;
        this.audioL = audioL;
        this.twoSided = twoSided;
    }

    /**
     * One-sided lines always return the right buffer; two-sided lines return the right buffer for
     * RIGHT and the left buffer for any other side.
     */
    public AudioBuffer getAudio(Side side) {
        if (isTwoSided()) {
            return (side == Side.RIGHT) ? getAudioR() : getAudioL();
        }
        else {
            return getAudioR();
        }
    }

    public AudioBuffer getAudioR() {
        return audioR;
    }

    public AudioBuffer getAudioL() {
        return audioL;
    }

    public boolean isTwoSided() {
        return twoSided;
    }
}
