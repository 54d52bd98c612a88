/*
 * Wraps either a move between poses or a single held pose, together with its duration, side and
 * cueing settings. The constructor keeps the move if one is given and otherwise the pose, and
 * isPose records which was kept. getPrecisePose resolves either form to the pose the entry ends
 * in, paired with the side.
 */
package com.pelvevik.yoga.model;

import com.pelvevik.yoga.model.types.DynamicState;
import com.pelvevik.yoga.model.types.HoldPhrase;
import com.pelvevik.yoga.model.types.Side;

public class SessionMove {
    private final Move move;
    private final Pose pose;
    private boolean isPose;

    private float durationSeconds;
    private Side side;
    private DynamicState dynamicState;
    private HoldPhrase holdPhrase;
    private boolean audibleCount;

    /**
     * A non-null move wins and the pose argument is dropped. With a null move, isPose is true even
     * if the pose is also null. The hold phrase starts as NONE and audible count starts as false.
     */
    public SessionMove(Move move, Pose pose, float durationSeconds, Side side, DynamicState dynamicState) {
        if (move != null) {
            this.move = move;
            this.pose = null;
            this.isPose = false;
        } else {
            this.move = null;
            this.pose = pose;
            this.isPose = true;
        }
        this.durationSeconds = durationSeconds;
        this.side = side;
        this.dynamicState = dynamicState;
        this.holdPhrase = HoldPhrase.NONE;
        this.audibleCount = false;
    }

    public Move getMove() {
        return move;
    }

    public Pose getPose() {
        return pose;
    }

    public boolean isPose() {
        return isPose;
    }

    public float getDurationSeconds() {
        return durationSeconds;
    }

    /**
     * Session copies durations into its timeline when it is built, so changing this afterwards
     * does not change an existing Session's timing.
     */
    public void setDurationSeconds(float durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public HoldPhrase getHoldPhrase() {
        return holdPhrase;
    }

    public void setHoldPhrase(HoldPhrase holdPhrase) {
        this.holdPhrase = holdPhrase;
    }

    public DynamicState getDynamicState() {
        return dynamicState;
    }

    public void setDynamicState(DynamicState dynamicState) {
        this.dynamicState = dynamicState;
    }

    public boolean isAudibleCount() {
        return audibleCount;
    }

    public void setAudibleCount(boolean audibleCount) {
        this.audibleCount = audibleCount;
    }

    public PrecisePose getPrecisePose() {
        return isPose() ? new PrecisePose(pose, side) : new PrecisePose(move.getToPose(), side);
    }
}
