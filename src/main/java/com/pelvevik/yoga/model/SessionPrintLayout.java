/*
 * Describes a session as a flat list of printable items, each holding a precise pose, a hold
 * duration and an audible-count flag. Loop nesting is recorded on each item as up to three
 * LoopMarker entries, indexed by depth. Each item may also reference neighbouring music and tempo
 * definition nodes. The item list is wrapped by Objects.immutableList, but each Item itself stays
 * mutable.
 */
package com.pelvevik.yoga.model;

import com.pelvevik.yoga.util.Objects;

import java.util.List;

public class SessionPrintLayout {
    public enum LoopPosition {
        START,
        MIDDLE,
        END
    }

    public static class LoopMarker {
        private final LoopPosition loopPosition;
        private final int repeatCount;
        private final boolean switchSide;

        public LoopMarker(LoopPosition loopPosition, int repeatCount, boolean switchSide) {
            this.loopPosition = loopPosition;
            this.repeatCount = repeatCount;
            this.switchSide = switchSide;
        }

        public LoopPosition getLoopPosition() {
            return loopPosition;
        }

        public int getRepeatCount() {
            return repeatCount;
        }

        public boolean isSwitchSide() {
            return switchSide;
        }
    }

    public static class Item {
        private final PrecisePose precisePose;
        private int holdDuration;
        private boolean audibleCount;
        /**
         * One slot per nesting depth from 0 to 2; setLoopMarker or getLoopMarker with a depth
         * outside that range throws ArrayIndexOutOfBoundsException.
         */
        private final LoopMarker[] loopMarkers = new LoopMarker[3];
        private SessionDefinition.SessionDefinitionNode adjacentMusicNode;
        private SessionDefinition.SessionDefinitionNode adjacentTempoNode;

        public Item(PrecisePose precisePose, int holdDuration, boolean audibleCount) {
            this.precisePose = precisePose;
            this.holdDuration = holdDuration;
            this.audibleCount = audibleCount;
        }

        public PrecisePose getPrecisePose() {
            return precisePose;
        }

        public int getHoldDuration() {
            return holdDuration;
        }

        public void setHoldDuration(int holdDuration) {
            this.holdDuration = holdDuration;
        }

        public void setLoopMarker(LoopMarker loopMarker, int depth) {
            loopMarkers[depth] = loopMarker;
        }

        public LoopMarker getLoopMarker(int depth) {
            return loopMarkers[depth];
        }

        /**
         * Counts markers set contiguously from depth 0 and stops at the first empty slot, so
         * markers at depths 0 and 2 give 1.
         */
        public int maxUsedLoopMarker() {
            int i = 0;
            while (i < loopMarkers.length && loopMarkers[i] != null) {
                ++i;
            }
            return i;
        }

        public SessionDefinition.SessionDefinitionNode getAdjacentMusicNode() {
            return adjacentMusicNode;
        }

        public void setAdjacentMusicNode(SessionDefinition.SessionDefinitionNode adjacentMusicNode) {
            this.adjacentMusicNode = adjacentMusicNode;
        }

        public SessionDefinition.SessionDefinitionNode getAdjacentTempoNode() {
            return adjacentTempoNode;
        }

        public void setAdjacentTempoNode(SessionDefinition.SessionDefinitionNode adjacentTempoNode) {
            this.adjacentTempoNode = adjacentTempoNode;
        }

        public boolean getAudibleCount() {
            return audibleCount;
        }

        public void setAudibleCount(boolean audibleCount) {
            this.audibleCount = audibleCount;
        }
    }

    private final List<Item> items;

    public SessionPrintLayout(List<Item> items) {
        this.items = Objects.immutableList(items);
    }

    public List<Item> getItems() {
        return items;
    }
}
