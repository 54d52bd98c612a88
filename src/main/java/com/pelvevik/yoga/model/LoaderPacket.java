/*
 * Holds two image resource ids, one pose audio buffer and two lists of sound lines, all fixed at
 * construction.
 */
package com.pelvevik.yoga.model;

import com.pelvevik.yoga.util.Objects;

import java.util.List;

/** image resource ids and audio of a pose and its moves */
public class LoaderPacket {
    private final int imageL;
    private final int imageR;
    private final AudioBuffer poseAudio;
    private final List<SoundLine> poseInstructionAudioArray;
    private final List<SoundLine> moveAudioArray;

    /**
     * The right image comes before the left in the arguments, unlike the field order, so swapped
     * arguments compile silently.
     */
    public LoaderPacket(int imageR, int imageL, AudioBuffer poseAudio, List<SoundLine> poseInstructionAudioArray, List<SoundLine> moveAudioArray) {
        this.imageR = imageR;
        this.imageL = imageL;
        this.poseAudio = poseAudio;
        // The list getters return what Objects.immutableList produced, not the constructor
        // arguments.
        this.poseInstructionAudioArray = Objects.immutableList(poseInstructionAudioArray);
        this.moveAudioArray = Objects.immutableList(moveAudioArray);
    }

    public int getImageR() {
        return imageR;
    }

    public int getImageL() {
        return imageL;
    }

    public AudioBuffer getPoseAudio() {
        return poseAudio;
    }

    public List<SoundLine> getPoseInstructionAudioArray() {
        return poseInstructionAudioArray;
    }

    public List<SoundLine> getMoveAudioArray() {
        return moveAudioArray;
    }
}
