/*
 * Models a yoga session as an ordered list of moves and held poses, and turns their durations into
 * a timeline. Each constructor adds up the move durations once into cumulative end times, and
 * every time lookup (move index, music period, fade volume) searches those stored lists. The
 * no-audio constructor stores four music period end times for hasAllPeriods. The audio constructor
 * instead stores music start times, which the music lookups depend on, so each instance fills only
 * one of those two lists. The timeline is fixed when the session is built, so later edits to a
 * SessionMove's duration do not shift it.
 */
package com.pelvevik.yoga.model;

import android.util.Log;

import com.pelvevik.yoga.model.types.MusicPeriod;
import com.pelvevik.yoga.model.types.Side;
import com.pelvevik.yoga.util.Objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import junit.framework.Assert;

public class Session {
    /**
     * Length in seconds of the linear volume ramp at the start of each music period; 1.5 s into a
     * period the fade-in factor is 0.5.
     */
    private static final float MUSIC_FADE_IN_TIME = 3.0f;
    /**
     * Length in seconds of the linear ramp down to silence before a music period ends.
     */
    private static final float MUSIC_FADE_OUT_TIME = 3.0f;

    private final List<SessionMove> moves;
    private final String backgroundName;
    private final List<MusicEntry> music;       // Null for sessions created without audio
    /**
     * Cumulative end time of each move: durations 10, 20, 30 give 10, 30, 60, so move i runs from
     * entry i-1 (or 0) up to entry i.
     */
    private final List<Float> moveEndTimesArray;
    private final List<Float> musicStartTimesArray;     // Null for sessions created without audio
    private final List<Float> musicPeriodEndTimesArray;  // Null for sessions created with audio
    private final float durationSeconds;

    // Creates a session with moves only, without audio
    public Session(
        String backgroundName,
        List<SessionMove> moves,
        List<Integer> sectionIndexArray
    ) {
        Assert.assertNotNull(moves);
        Assert.assertNotNull(sectionIndexArray);
        Assert.assertTrue("Session - called with empty moves array", moves.size() != 0);
        // The three section indexes name the moves at which the first three music periods end; a
        // fourth end at the session's total duration is appended below.
        Assert.assertTrue("Session - called with sectionIndexArray with count different from 3", sectionIndexArray.size() == 3);

        this.backgroundName = backgroundName;
        this.moves = Objects.immutableList(moves);
        this.music = null;

        float accumulatedTime = 0;

        ArrayList<Float> tempMoveEndTimesArray = new ArrayList<Float>(moves.size());
        for (SessionMove move : this.moves) {
            float curDuration = move.getDurationSeconds();
            accumulatedTime += curDuration;
            tempMoveEndTimesArray.add(Float.valueOf(accumulatedTime));
        }
        this.moveEndTimesArray = Objects.immutableList(tempMoveEndTimesArray);
        this.durationSeconds = accumulatedTime;

        ArrayList<Float> tempMusicPeriodEndTimesArray = new ArrayList<Float>();
        // Each index must be a valid move index. With end times 10, 30, 60 and indexes 0, 1, 1,
        // the period ends are 10, 30, 30, 60, which hasAllPeriods rejects because two ends
        // coincide.
        for (int index : sectionIndexArray) {
            float time = moveEndTimesArray.get(index);
            tempMusicPeriodEndTimesArray.add(Float.valueOf(time));
        }
        tempMusicPeriodEndTimesArray.add(Float.valueOf(this.durationSeconds));

        this.musicPeriodEndTimesArray = Objects.immutableList(tempMusicPeriodEndTimesArray);
        this.musicStartTimesArray = null;
    }

    // Create a session with moves and audio
    public Session(
        Background background,
        List<SessionMove> moves,
        ArrayList<MusicEntry> music,
        ArrayList<Integer> musicStartIndexArray
    ) {

        Assert.assertNotNull(moves);
        Assert.assertNotNull(music);
        Assert.assertNotNull(musicStartIndexArray);

        // Only the background's name is kept, and the background must not be null.
        this.backgroundName = background.getName();
        this.moves = Objects.immutableList(moves);

        float accumulatedTime = 0;

        ArrayList<Float> tempMoveEndTimesArray = new ArrayList<Float>(moves.size());
        for (SessionMove move : this.moves) {
            float curDuration = move.getDurationSeconds();
            accumulatedTime += curDuration;
            tempMoveEndTimesArray.add(Float.valueOf(accumulatedTime));
        }
        this.moveEndTimesArray = Objects.immutableList(tempMoveEndTimesArray);
        this.durationSeconds = accumulatedTime;

        // Make sure the first period starts at index 0, with no music if none was given for it
        if (musicStartIndexArray.size() == 0 || musicStartIndexArray.get(0).intValue() != 0) {
            // The caller's two lists are changed in place so that music entry i stays paired with
            // start index i; start indexes [2] become [0, 2] and the music becomes [no music,
            // original entry].
            musicStartIndexArray.add(0, 0);
            music.add(0, MusicEntry.createMusicEntryWithNoMusic());
        }
        this.music = Objects.immutableList(music);

        ArrayList<Float> tempMusicStartTimesArray = new ArrayList<Float>();
        tempMusicStartTimesArray.add(0.0f);
        // Start index k means the period begins with move k, at the end time of move k-1. With end
        // times 10, 30, 60 and start indexes 0, 2, the start times are 0 and 30; a later index of
        // 0 maps to time 0.
        for (int i = 1; i < musicStartIndexArray.size(); ++i) {
            float startTime = 0;
            int startIndex = musicStartIndexArray.get(i);
            if (startIndex > 0) {
                startTime = moveEndTimesArray.get(startIndex - 1);
            }
            tempMusicStartTimesArray.add(startTime);
        }
        this.musicStartTimesArray = Objects.immutableList(tempMusicStartTimesArray);
        this.musicPeriodEndTimesArray = null;
    }

    public List<SessionMove> getMoves() {
        return moves;
    }

    public float getDurationSeconds() {
        return durationSeconds;
    }

    public String getBackgroundName() {
        return backgroundName;
    }

    /**
     * Returns the first move whose end time lies after time, so a time exactly on a boundary
     * belongs to the next move. With end times 10, 30, 60, time 10 gives 1, and times outside [0,
     * duration) give -1.
     */
    public int getPositionIndexAtTime(float time) {
        if (time < 0) {
            return -1;
        }

        if (time >= durationSeconds) {
            return -1;
        }

        int count = moveEndTimesArray.size();
        for (int i = 0; i < count; ++i) {
            float moveEndTime = moveEndTimesArray.get(i);
            if (time < moveEndTime) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Clamped: indexes at or below 0 start at 0, and indexes past the last move map to the
     * session's end.
     */
    public float getStartTimeForPoseIndex(int poseIndex) {
        if (poseIndex <= 0) {
            return 0;
        }

        if (poseIndex >= moves.size()) {
            return durationSeconds;
        }

        return moveEndTimesArray.get(poseIndex - 1);
    }

    /**
     * Negative indexes give 0 and indexes past the last move give the total duration; otherwise
     * the result is the move's cumulative end time.
     */
    public float getEndTimeForPoseIndex(int poseIndex) {
        if (poseIndex < 0) {
            return 0;
        }

        if (poseIndex >= moves.size()) {
            return durationSeconds;
        }

        return moveEndTimesArray.get(poseIndex);
    }

    /**
     * @return the number of unique poses in the session.
     */
    public int getNumUniquePoses() {
        // A move counts by the pose it ends in, and poses flagged as excluded from the timeline
        // are skipped; duplicates are collapsed by Pose's equals and hashCode.
        HashSet<Pose> uniquePoses = new HashSet<Pose>(100);
        for (SessionMove sessionMove : moves) {
            Pose pose;
            if (sessionMove.isPose()) {
                pose = sessionMove.getPose();
            } else {
                pose = sessionMove.getMove().getToPose();
            }
            if (!pose.isExcludeFromTimeline()) {
                uniquePoses.add(pose);
            }
        }
        return uniquePoses.size();
    }

    // Returns the number of moves in the session, including poses excluded from the timeline.
    public int getNumPoses() {
        return moves.size();
    }

    public Pose getPoseAtIndex(int index) {
        SessionMove sessionMove = moves.get(index);
        return sessionMove.isPose() ? sessionMove.getPose() : sessionMove.getMove().getToPose();
    }

    public SessionMove getSessionMoveAtIndex(int index) {
        return moves.get(index);
    }

    public boolean isContinuous() {
        if (moves == null) {
            return false;
        }

        int numMoves = moves.size();
        if (numMoves == 0) {
            return false;
        }

        // A session whose first entry is a pose rather than a move counts as continuous, and the
        // remaining entries are not checked.
        if (moves.get(0).getMove() == null) {
            return true;
        }

        boolean result = true;
        Pose prevToPose = moves.get(0).getMove().getToPose();
        for (int i = 1; i < numMoves; ++i) {
            Move curMove = moves.get(i).getMove();
            Pose curFromPose = curMove.getFromPose();

            // Poses are compared by reference, and the loop continues after a mismatch so that
            // every break in the chain is logged.
            if (prevToPose != curFromPose) {
                result = false;
                Log.i("Session", "IsContinuous failed - Move " + moves.get(i - 1).getMove().getName() + " -> " + curMove.getName());
            }

            prevToPose = curMove.getToPose();
        }

        return result;
    }

    public boolean hasAllPeriods() {
        if (musicPeriodEndTimesArray == null) {
            return true;
        }

        // Only sessions built without audio are checked here. They hold one end time per period,
        // and two equal consecutive end times mean that a period contains no moves.
        if (musicPeriodEndTimesArray.size() != MusicPeriod.values().length) {
            return false;
        }

        float time = musicPeriodEndTimesArray.get(0);
        // Reads four entries, the number the no-audio constructor stores.
        for (int i = 1; i < 4; ++i) {
            float nextTime = musicPeriodEndTimesArray.get(i);
            if (time == nextTime) {
                return false;
            }
            time = nextTime;
        }
        return true;
    }

    public boolean isNonEmpty() {
        return !moves.isEmpty();
    }

    public void print() {
        Log.i("Session", "****   Session Start   ****");
        for (SessionMove sessionMove : moves) {
            // Any side other than RIGHT prints as L.
            Log.i("Session", (sessionMove.isPose() ? sessionMove.getPose().getName() : sessionMove.getMove().getName()) + " (" + (sessionMove.getSide() == Side.RIGHT ? "R" : "L") + ")");
        }
        Log.i("Session", "****   Session Finish   ****");
    }

    /**
     * Works only on sessions built with audio, because only that constructor fills
     * musicStartTimesArray. Scans from the last period backwards with a strict comparison, so a
     * time equal to a start time belongs to the earlier period and time 0 gives -1. With start
     * times 0 and 30, time 30 gives 0 and time 30.5 gives 1.
     */
    public int getMusicPeriodAtTime(float time) {
        if (time < 0) {
            return -1;
        }

        if (time >= durationSeconds) {
            return -1;
        }

        int count = musicStartTimesArray.size();
        for (int i = count - 1; i >= 0; --i) {
            float musicStartTime = musicStartTimesArray.get(i);
            if (time > musicStartTime) {
                return i;
            }
        }

        return -1;
    }

    public MusicEntry getMusicAtTime(float time) {
        int index = getMusicPeriodAtTime(time);
        return (index == -1) ? null : music.get(index);
    }

    /**
     * The volume is the smaller of a fade-in factor and a fade-out factor, each changing linearly
     * over 3 s at a period edge. For a period from 30 to 60, time 31 gives 1/3, time 45 gives 1
     * and time 59 gives 1/3. The last period ends at the session's total duration, and times
     * outside the session give 0.
     */
    public float getMusicVolumeAtTime(float time) {
        int index = getMusicPeriodAtTime(time);
        if (index == -1) {
            return 0.0f;
        }

        float musicStartTime = musicStartTimesArray.get(index);
        float musicEndTime;
        if (index + 1 < musicStartTimesArray.size()) {
            musicEndTime = musicStartTimesArray.get(index + 1);
        } else {
            musicEndTime = durationSeconds;
        }

        float fadeInVolume = 1.0f;
        float fadeOutVolume = 1.0f;
        if ((time - musicStartTime < MUSIC_FADE_IN_TIME)) { // fade in
            fadeInVolume = (time - musicStartTime) / MUSIC_FADE_IN_TIME;
        }

        if ((musicEndTime - time < MUSIC_FADE_OUT_TIME)) { // fade out
            fadeOutVolume = (musicEndTime - time) / MUSIC_FADE_OUT_TIME;
        }

        float vol;
        // Taking the minimum keeps a period shorter than both fades under both ramps.
        if (fadeInVolume < fadeOutVolume) {
            vol = fadeInVolume;
        } else {
            vol = fadeOutVolume;
        }

        return vol;
    }

    public float getMusicPeriodTimeAtTime(float time) {
        int index = getMusicPeriodAtTime(time);
        // Result is the seconds elapsed since the current period started, or 0 outside the
        // session.
        return (index == -1) ? 0.0f : (time - musicStartTimesArray.get(index));
    }

    /**
     * The per-period setting from poseManager decides the result: DEFAULT uses this session's own
     * music, CUSTOM builds a new entry from the configured playlist id, and any other setting
     * gives no music. Periods outside the music list give null.
     */
    public MusicEntry getMusicEntryForMusicPeriod(PoseManager poseManager, int period) {
        if (period < 0 || period >= music.size()) {
            return null;
        }

        MusicEntry musicEntry;
        MusicSetting curMusicSetting = poseManager.getMusicSettingForMusicPeriod(period);
        switch (curMusicSetting.getType()) {
            case DEFAULT:
                musicEntry = this.music.get(period);
                break;
            case CUSTOM:
                musicEntry = MusicEntry.createMusicEntryWithCustomPlaylist(curMusicSetting.getCustomPlaylistId());
                break;
            default:
                musicEntry = MusicEntry.createMusicEntryWithNoMusic();
                break;
        }

        return musicEntry;
    }

    /**
     * @return a list of MusicEntry that can't be constructed.
     */
    public List<MusicEntry> invalidMusicEntries() {
        ArrayList<MusicEntry> invalidMusicEntries = new ArrayList<MusicEntry>();
        // Only CUSTOM entries without a playlist id are reported; entries of every other type are
        // skipped.
        for (MusicEntry musicEntry : music) {
            if (musicEntry.getType() != MusicEntry.Type.CUSTOM) {
                continue;
            }
            if (musicEntry.getCustomPlaylistId() == null) {
                invalidMusicEntries.add(musicEntry);
            }
        }

        return invalidMusicEntries;
    }
}
