package com.pelvevik.yoga.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.media.SoundPool;
import android.os.Looper;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.TestSupport;
import com.pelvevik.yoga.model.types.Breath;
import com.pelvevik.yoga.model.types.DifficultyType;
import com.pelvevik.yoga.model.types.DurationType;
import com.pelvevik.yoga.model.types.DynamicState;
import com.pelvevik.yoga.model.types.HoldPhrase;
import com.pelvevik.yoga.model.types.SessionDefinitionDurationType;
import com.pelvevik.yoga.model.types.Side;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** The rules the player rests on: its clock, its voice lines and the karma a session earns. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that the player's clock (System.nanoTime and currentTimeMillis) follows the looper's clock.
@Config(instrumentedPackages = "com.pelvevik.yoga.model")
public class SessionPlayerTest {
    private Context context;
    private boolean ended;
    private PointF pan;

    @Before
    public void freshProcess() {
        TestSupport.resetPoseManager();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void timeRunsWhilePlayingAndJumpsWithNextAndPrevious() {
        // Sun Salutation A, one round: positions start at 0, 5 and 15 s and the session lasts 30 s.
        SessionPlayer player = play("sun_salutation_a", DurationType.SHORT);
        idle(2000);
        assertEquals(2f, player.getSessionCurTime(), 0.05f);

        player.pause();
        idle(3000);
        assertEquals(2f, player.getSessionCurTime(), 0.05f);
        assertEquals(player.getSessionCurTime(), PoseManager.getInstance(context).getInProgressSessionCurrentTime(), 0f);
        assertEquals(2f, PoseManager.getInstance(context).getInProgressSessionElapsedTime(), 0.05f);

        player.play();
        player.jumpToNext();
        idle(100);
        assertEquals(5.1f, player.getSessionCurTime(), 0.05f);
        // Within 1.5 s of a position's start, previous goes to the position before it.
        player.jumpToPrev();
        idle(100);
        assertEquals(0.1f, player.getSessionCurTime(), 0.05f);

        player.jumpToNext();
        idle(100);
        player.jumpToNext();
        idle(2000);
        assertEquals(17f, player.getSessionCurTime(), 0.05f);
        // Later than that, previous goes back to the start of the current position.
        player.jumpToPrev();
        idle(100);
        assertEquals(15.1f, player.getSessionCurTime(), 0.05f);

        // Next on the last position ends the session.
        assertFalse(ended);
        player.jumpToNext();
        assertTrue(ended);
        assertFalse(player.isPlaying());
    }

    @Test
    public void holdsSpeakTheirPhraseThenCountDown() {
        PoseManager poseManager = PoseManager.getInstance(context);
        float[] at = new float[1];

        // 10 s: "hold" (0.6 s), a pause, then nine counts of one second each, from 9 down to 1.
        VoiceLine line = new VoiceLine(context, null, null, null, Breath.NONE, HoldPhrase.HOLD, true, 10f, Side.RIGHT, DynamicState.NORMAL, false, 0);
        assertEquals(poseManager.getHoldAudio(), line.getAudioAtTime(0.3f, at));
        assertEquals(poseManager.getAudioForNumber(9), line.getAudioAtTime(1.2f, at));
        assertEquals(poseManager.getAudioForNumber(5), line.getAudioAtTime(5.2f, at));
        assertEquals(poseManager.getAudioForNumber(1), line.getAudioAtTime(9.2f, at));
        assertNull(line.getAudioAtTime(9.7f, at));

        // A long hold starts its count at a multiple of ten: 40 s rests, then counts from 30.
        line = new VoiceLine(context, null, null, null, Breath.NONE, HoldPhrase.REST, true, 40f, Side.RIGHT, DynamicState.NORMAL, false, 0);
        assertEquals(poseManager.getRestAudio(), line.getAudioAtTime(0.3f, at));
        assertNull(line.getAudioAtTime(5f, at));
        assertEquals(poseManager.getAudioForNumber(30), line.getAudioAtTime(10.2f, at));

        // Without an audible count only the phrase is spoken; a hold too short for a count of three has none.
        line = new VoiceLine(context, null, null, null, Breath.NONE, HoldPhrase.SOFTEN, false, 10f, Side.RIGHT, DynamicState.NORMAL, false, 0);
        assertEquals(poseManager.getSoftenAudio(), line.getAudioAtTime(0.3f, at));
        assertNull(line.getAudioAtTime(1.2f, at));
        line = new VoiceLine(context, null, null, null, Breath.NONE, HoldPhrase.HOLD, true, 3.5f, Side.RIGHT, DynamicState.NORMAL, false, 0);
        assertNull(line.getAudioAtTime(1.2f, at));
    }

    @Test
    public void aStaticPoseCountsItsInstructionsOnItself() throws Exception {
        // Ocean opens on Chair (pose #1) held as a static pose; Mountain Arms Up is pose #0.
        PoseManager poseManager = PoseManager.getInstance(context);
        SessionPlayer player = play("ocean", DurationType.SHORT);
        idle(3000);

        Object voice = field(field(player, "audioBufferManager"), "soundPool");
        assertTrue(shadowOf((SoundPool) voice).wasResourcePlayed(R.raw.pose_names_py_chair));
        assertTrue(shadowOf((SoundPool) voice).wasResourcePlayed(R.raw.pose_instructions_chair_1));
        assertEquals(1, poseManager.getInstructionPlayCountForPoseIndex(1));
        assertEquals(0, poseManager.getInstructionPlayCountForPoseIndex(0));
        // The camera pans to Chair's own offset.
        assertEquals(10f, pan.x, 0f);
    }

    @Test
    public void karmaIsOnePointPerFullQuarterHour() {
        PoseManager poseManager = PoseManager.getInstance(context);
        int[][] cases = {{14, 0}, {15, 1}, {29, 1}, {30, 2}, {44, 2}, {45, 3}, {60, 4}};
        for (int[] c : cases) {
            assertEquals("minutes " + c[0], c[1], poseManager.computeKarmaPointsEarnedForPracticeDuration(c[0]));
        }
    }

    // ---------------------------------------------------------------------------------------

    /** A player for the practice at beginner level, shown and playing from the start. */
    private SessionPlayer play(String practice, DurationType duration) {
        SessionDescription description = new SessionDescription();
        description.setPracticeName(practice);
        description.setTimeOption(duration);
        description.setRepetitionOption(0);
        description.setDifficultyOption(DifficultyType.BEGINNER);
        description.setBackgroundName("Ocean");
        PoseManager.getInstance(context).loadInProgressSessionDescription(description);

        SessionDefinition definition = SessionDefinition.load(context, practice + ".session");
        boolean minutes = definition.getHead().getDurationType() == SessionDefinitionDurationType.MINUTES;
        SessionPlayer player = new SessionPlayer(context, new Recorder());
        player.setSession(definition.createSession(context, "Ocean", duration, 0, DifficultyType.BEGINNER, minutes));
        player.setSessionDescription(description);
        player.viewWillAppear();
        player.play();
        return player;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Stands where the player's screen would be; it notes the camera's pans and the end of the session. */
    private class Recorder implements SessionPlayer.Listener {
        @Override
        public void setSessionTotalTime(float totalTime, float curTime) {
        }

        @Override
        public void setBackgroundImage(int drawableId) {
        }

        @Override
        public void setPoseImage(int drawableId, PointF offset) {
        }

        @Override
        public void setCameraPanOffset(PointF offset) {
        }

        @Override
        public void moveCameraPanOffset(PointF offset) {
            pan = offset;
        }

        @Override
        public void hidePoseImage() {
        }

        @Override
        public void showPoseImage() {
        }

        @Override
        public void setKeepScreenOn(boolean keep) {
        }

        @Override
        public void sessionHasEnded(Session session) {
            ended = true;
        }
    }
}
