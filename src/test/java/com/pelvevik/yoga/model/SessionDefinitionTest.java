/*
 * Builds sessions from the shipped .session definitions and checks their timing and content:
 * minutes practices padded to exactly their duration at each difficulty, repetition practices
 * scaled by the chosen round count, and the print layout and log output. Every test creates the
 * PoseManager singleton first, then loads a definition and calls createSession or
 * createSessionPrintLayout on it. Two helpers count pose and move entries in a session's move
 * list.
 */
package com.pelvevik.yoga.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvevik.yoga.TestSupport;
import com.pelvevik.yoga.model.types.DifficultyType;
import com.pelvevik.yoga.model.types.DurationType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Sessions built from the shipped .session files: padded minutes practices and repetition practices. */
@RunWith(RobolectricTestRunner.class)
public class SessionDefinitionTest {
    private Context context;

    @Before
    public void freshProcess() {
        // Dropped before each test so a manager built by another test class is not reused.
        TestSupport.resetPoseManager();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void minutesPracticesLastExactlyTheirDurationAtEachDifficulty() {
        // The manager is built before any definition is loaded, so the sessions below are made
        // against freshly loaded data.
        PoseManager.getInstance(context);
        for (String practice : new String[] {"ocean", "desert", "mountain"}) {
            SessionDefinition def = SessionDefinition.load(context, practice + ".session");
            for (DurationType duration : DurationType.values()) {
                for (DifficultyType difficulty : DifficultyType.values()) {
                    // Arguments: background name, duration option, -1 as the repetition option,
                    // difficulty, and true to pad variable holds.
                    Session session = def.createSession(context, "Ocean", duration, -1, difficulty, true);
                    assertEquals(practice + " " + duration + " " + difficulty,
                            duration.getDurationSeconds(), session.getDurationSeconds(), 0.01f);
                    // Feathered Peacock appears only at expert difficulty, in every minutes
                    // practice.
                    assertEquals(difficulty == DifficultyType.EXPERT, containsPose(session, "Feathered Peacock"));
                }
            }
            // without padding the variable holds add nothing, so the session is shorter
            Session unpadded = def.createSession(context, "Ocean", DurationType.SHORT, -1, DifficultyType.BEGINNER, false);
            assertTrue(unpadded.getDurationSeconds() < DurationType.SHORT.getDurationSeconds());
        }
        // a null background name falls back to the one the body prefers
        Session desert = SessionDefinition.load(context, "desert.session")
                .createSession(context, null, DurationType.SHORT, -1, DifficultyType.BEGINNER, true);
        // Desert is the background the desert body prefers.
        assertEquals("Desert", desert.getBackgroundName());
        // the side-switching loop runs once in 30 minutes, twice in 45 (plus two moves outside it)
        SessionDefinition ocean = SessionDefinition.load(context, "ocean.session");
        // Worked through: one loop pass plus two moves outside it gives 3 in 30 minutes; two
        // passes plus the same two give 4 in 45.
        assertEquals(3, countMoves(ocean.createSession(context, "Ocean", DurationType.SHORT, -1,
                DifficultyType.BEGINNER, true), "Mountain Arms Up to Warrior II"));
        assertEquals(4, countMoves(ocean.createSession(context, "Ocean", DurationType.MEDIUM, -1,
                DifficultyType.BEGINNER, true), "Mountain Arms Up to Warrior II"));
    }

    @Test
    public void repetitionPracticesFollowTheRepetitionOption() {
        PoseManager.getInstance(context);
        SessionDefinition sunA = SessionDefinition.load(context, "sun_salutation_a.session");
        // Option 0, 1 and 2 select 1, 3 and 5 rounds; from 30 s the total grows by 35 s per two
        // rounds, 17.5 s per round.
        int[] rounds = {1, 3, 5};
        float[] seconds = {30, 65, 100};
        for (int option = 0; option < 3; option++) {
            Session session = sunA.createSession(context, "Ocean", DurationType.SHORT, option, DifficultyType.BEGINNER, false);
            assertEquals(seconds[option], session.getDurationSeconds(), 0.01f);
            // Each round holds one Mountain Arms Up to Chair move, so the count equals the rounds.
            assertEquals(rounds[option], countMoves(session, "Mountain Arms Up to Chair"));
        }
        // an option past the listed counts reuses the last one
        assertEquals(100, sunA.createSession(context, "Ocean", DurationType.SHORT, 3, DifficultyType.BEGINNER, false)
                .getDurationSeconds(), 0.01f);
        Session sunB = SessionDefinition.load(context, "sun_salutation_b.session")
                .createSession(context, "Ocean", DurationType.SHORT, 1, DifficultyType.BEGINNER, false);
        // Sun salutation B at option 1 comes to 75 s without padding.
        assertEquals(75, sunB.getDurationSeconds(), 0.01f);
    }

    @Test
    public void printedSessionsKeepTheirMusicAndTempoAndNameEveryEntry() {
        PoseManager.getInstance(context);
        SessionDefinition ocean = SessionDefinition.load(context, "ocean.session");
        // Ocean opens with music and a tempo of 4 before Chair; the music goes to Chair alone, the tempo holds on.
        List<SessionPrintLayout.Item> items = ocean.createSessionPrintLayout(context, DurationType.SHORT, -1,
                DifficultyType.BEGINNER, true).getItems();
        assertTrue(items.get(0).getAdjacentMusicNode() instanceof SessionDefinition.NodeMusic);
        assertEquals(4f, ((SessionDefinition.NodeTempo) items.get(0).getAdjacentTempoNode()).getTempo(), 0f);
        assertNull(items.get(1).getAdjacentMusicNode());
        // Identity, not equality: both items point at the same tempo node object.
        assertSame(items.get(0).getAdjacentTempoNode(), items.get(1).getAdjacentTempoNode());

        // Cleared so only the lines print writes under the Session tag are read.
        ShadowLog.clear();
        ocean.createSession(context, "Ocean", DurationType.SHORT, -1, DifficultyType.BEGINNER, true).print();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Session")) {
            logged.add(log.msg);
        }
        // The second logged line is Chair with its side, R, appended in brackets.
        assertEquals("Chair (R)", logged.get(1));
        // Moves are printed with a side suffix as well.
        assertTrue(logged.contains("Mountain Arms Up to Warrior II (L)"));
    }

    private static boolean containsPose(Session session, String poseName) {
        for (SessionMove move : session.getMoves()) {
            // An entry can be a move without a pose, so the pose is checked for null before its
            // name is read.
            if (move.getPose() != null && poseName.equals(move.getPose().getName())) {
                return true;
            }
        }
        return false;
    }

    private static int countMoves(Session session, String moveName) {
        int count = 0;
        for (SessionMove move : session.getMoves()) {
            // Entries holding a pose have no move, so only those with a move of that exact name
            // are counted.
            if (move.getMove() != null && moveName.equals(move.getMove().getName())) {
                count++;
            }
        }
        return count;
    }
}
