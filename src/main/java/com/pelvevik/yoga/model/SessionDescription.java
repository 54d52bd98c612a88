/*
 * Mutable holder for a user's session choices, starting from fixed defaults: practice name ocean,
 * short duration, beginner difficulty, repetition option -1 and background Ocean. Each setter
 * overwrites one field without checks, so null or out-of-range values are stored as given.
 */
package com.pelvevik.yoga.model;

import com.pelvevik.yoga.model.types.DifficultyType;
import com.pelvevik.yoga.model.types.DurationType;

public class SessionDescription {

    // Default values
    private String practiceName = "ocean";
    private DurationType timeOption = DurationType.SHORT;
    private DifficultyType difficultyOption = DifficultyType.BEGINNER;
    private int repetitionOption = -1;
    private String backgroundName = "Ocean";

    public String getPracticeName() {
        return practiceName;
    }

    public void setPracticeName(String practiceName) {
        this.practiceName = practiceName;
    }

    public DurationType getTimeOption() {
        return timeOption;
    }

    public void setTimeOption(DurationType timeOption) {
        this.timeOption = timeOption;
    }

    public DifficultyType getDifficultyOption() {
        return difficultyOption;
    }

    public void setDifficultyOption(DifficultyType difficultyOption) {
        this.difficultyOption = difficultyOption;
    }

    public int getRepetitionOption() {
        return repetitionOption;
    }

    public void setRepetitionOption(int repetitionOption) {
        this.repetitionOption = repetitionOption;
    }

    public String getBackgroundName() {
        return backgroundName;
    }

    public void setBackgroundName(String backgroundName) {
        this.backgroundName = backgroundName;
    }
}
