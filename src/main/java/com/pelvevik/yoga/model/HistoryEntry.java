/*
 * Records one finished session: what was practised, when, for how long and the calories burned.
 * save writes it to SharedPreferences under keys made of prefix, field name and index. The second
 * constructor reads the same keys back, so both must use the same prefix and index. Both
 * constructors replace a non-positive duration with the time option's minutes.
 */
package com.pelvevik.yoga.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvevik.yoga.model.types.DifficultyType;
import com.pelvevik.yoga.model.types.DurationType;
import com.pelvevik.yoga.model.types.ProgramType;
import com.pelvevik.yoga.util.Parse;

import java.util.Date;

public class HistoryEntry {
    private int caloriesBurned;
    private Date date;
    private SessionDescription sessionDescription;
    private float durationInMinutes;

    public HistoryEntry(SessionDescription sessionDescription, Date date, float durationInMinutes, int caloriesBurned) {
        this.sessionDescription = sessionDescription;
        this.date = date;
        // A duration of 0 or less takes the length of the chosen time option instead.
        if (durationInMinutes <= 0) {
            this.durationInMinutes = sessionDescription.getTimeOption().getDurationMinutes();
        } else {
            this.durationInMinutes = durationInMinutes;
        }
        this.caloriesBurned = caloriesBurned;
    }

    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }

    public Date getDate() {
        return date;
    }

    public float getDurationInMinutes() {
        return durationInMinutes;
    }

    public int getCaloriesBurned() {
        return caloriesBurned;
    }

    /**
     * Six keys are written. Time and difficulty are stored with toString and read back through
     * Parse.valueOf with a default.
     */
    public void save(SharedPreferences.Editor prefs, String prefix, int index) {
        prefs.putLong(prefix + "historyEntryDate" + index, date.getTime());
        prefs.putFloat(prefix + "historyEntryDuration" + index, durationInMinutes);
        prefs.putInt(prefix + "historyEntryCalories" + index, caloriesBurned);
        prefs.putString(prefix + "historyEntryPracticeName" + index, sessionDescription.getPracticeName());
        prefs.putString(prefix + "historyEntryTime" + index, sessionDescription.getTimeOption().toString());
        prefs.putString(prefix + "historyEntryDifficulty" + index, sessionDescription.getDifficultyOption().toString());
    }

    /**
     * Missing keys give date 0 (the epoch), duration 0 and 0 calories. Missing time and difficulty
     * become SHORT and BEGINNER.
     */
    public HistoryEntry(Context context, SharedPreferences prefs, String prefix, int index) {
        sessionDescription = new SessionDescription();
        date = new Date(prefs.getLong(prefix + "historyEntryDate" + index, 0));
        durationInMinutes = prefs.getFloat(prefix + "historyEntryDuration" + index, 0);
        caloriesBurned = prefs.getInt(prefix + "historyEntryCalories" + index, 0);
        sessionDescription.setPracticeName(prefs.getString(prefix + "historyEntryPracticeName" + index, null));
        // With no stored practice name, the name comes from the historyEntryProgram key, which
        // save never writes, and defaults to OCEAN.
        if (sessionDescription.getPracticeName() == null) {
            // fall back to the stored program type:
            ProgramType programType = Parse.valueOf(ProgramType.class, prefs.getString(prefix + "historyEntryProgram" + index, null), ProgramType.OCEAN);
            sessionDescription.setPracticeName(programType.getName());
        }
        sessionDescription.setTimeOption(Parse.valueOf(DurationType.class, prefs.getString(prefix + "historyEntryTime" + index, null), DurationType.SHORT));
        sessionDescription.setDifficultyOption(Parse.valueOf(DifficultyType.class, prefs.getString(prefix + "historyEntryDifficulty" + index, null), DifficultyType.BEGINNER));

        // This must come after the time option is set above, since the fallback reads from it.
        if (durationInMinutes <= 0) {
            durationInMinutes = sessionDescription.getTimeOption().getDurationMinutes();
        }
    }
}
