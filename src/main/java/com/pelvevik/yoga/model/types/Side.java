package com.pelvevik.yoga.model.types;

/**
 * This is for asymmetrical poses to determine which side to display.
 */
public enum Side {

    /**
     * VoiceLine passes this to SoundLine.getAudio to pick side-specific audio.
     */
    RIGHT,

    LEFT;

}
