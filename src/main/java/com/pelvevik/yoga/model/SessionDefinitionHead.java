/*
 * Holds the summary fields of a session definition and formats its durations and difficulties as
 * display text. Everything except the duration type and the durations is fixed at construction.
 * setDurationInSeconds replaces both with a single minute value, and the string builders read
 * whatever is current.
 */
package com.pelvevik.yoga.model;

import com.pelvevik.yoga.model.types.DifficultyType;
import com.pelvevik.yoga.model.types.SessionDefinitionDurationType;
import com.pelvevik.yoga.model.types.StyleType;
import com.pelvevik.yoga.util.Objects;

import java.util.Arrays;
import java.util.List;

public class SessionDefinitionHead {
    /**
     * Every new head is stamped with this value as its version.
     */
    public static final int sCurrentSessionDefinitionHeadVersionNumber = 1;

    private final int version;
    private final String name;
    private final String description;
    private final PrecisePose coverPrecisePose;
    private final StyleType style;
    private final List<DifficultyType> difficulties;
    private final int numberOfPoses;
    private SessionDefinitionDurationType durationType;
    private List<Float> durations;

    public SessionDefinitionHead(
        String name,
        String description,
        PrecisePose coverPrecisePose,
        StyleType style,
        SessionDefinitionDurationType durationType,
        List<Float> durations,
        List<DifficultyType> difficulties,
        int numberOfPoses
    ) {
        this.version = sCurrentSessionDefinitionHeadVersionNumber;
        this.name = name;
        this.description = description;
        this.coverPrecisePose = coverPrecisePose;
        this.style = style;
        this.durationType = durationType;
        this.durations = Objects.immutableList(durations);
        this.difficulties = Objects.immutableList(difficulties);
        this.numberOfPoses = numberOfPoses;
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public PrecisePose getCoverPrecisePose() {
        return coverPrecisePose;
    }

    public StyleType getStyle() {
        return style;
    }

    public SessionDefinitionDurationType getDurationType() {
        return durationType;
    }

    public List<Float> getDurations() {
        return durations;
    }

    public List<DifficultyType> getDifficulties() {
        return difficulties;
    }

    public int getNumberOfPoses() {
        return numberOfPoses;
    }

    /**
     * Converts to minutes and stores a single entry: 900 s becomes [15.0] with type MINUTES. The
     * list from Arrays.asList is fixed-size.
     */
    public void setDurationInSeconds(float durationInSeconds) {
        durationType = SessionDefinitionDurationType.MINUTES;
        float durationInMinutes = durationInSeconds / 60.0f;
        durations = Arrays.asList(durationInMinutes);
    }

    // Builds the stats string shown in the home view.
    public String getStatsStringForHomeView() {
        // Joins durations with a bullet. Float concatenation gives text such as 15.0 min • 30.0
        // min for MINUTES and bare numbers for REPETITIONS; any other type yields only the
        // separators.
        String statsString = "";
        boolean addSeparator = false;
        for (Float duration : durations) {
            if (addSeparator) {
                statsString += " \u2022 ";
            }
            switch (durationType) {
                case MINUTES:
                    statsString += duration + " min";
                    break;
                case REPETITIONS:
                    statsString += duration;
                    break;
                default:
                    break;
            }
            addSeparator = true;
        }
        return statsString;
    }

    /**
     * Puts "or " before the last item and appends min once at the end. Minutes [15, 30, 45] give
     * 15.0, 30.0, or 45.0 min, and a single entry gives 15.0 min.
     */
    public String getDurationStringForDetailView() {
        String string = "";
        for (int i = 0; i < durations.size(); ++i) {
            if (i > 0) {
                string += ", ";
            }
            if (i > 0 && i == durations.size() - 1) {
                string += "or ";
            }
            string += String.valueOf(durations.get(i));
        }
        if (durationType == SessionDefinitionDurationType.MINUTES) {
            string += " min";
        }
        return string;
    }

    /**
     * Uses the same separators as the duration string; a difficulty the switch does not match adds
     * only its separators.
     */
    public String getDifficultyStringForDetailView() {
        String string = "";
        for (int i = 0; i < difficulties.size(); ++i) {
            if (i > 0) {
                string += ", ";
            }
            if (i > 0 && i == difficulties.size() - 1) {
                string += "or ";
            }
            switch (difficulties.get(i)) {
                case BEGINNER:
                    string += "Beginner";
                    break;
                case INTERMEDIATE:
                    string += "Intermediate";
                    break;
                case EXPERT:
                    string += "Expert";
                    break;
                default:
                    break;
            }
        }
        return string;
    }
}
