/*
 * Checks the shipped data as PoseManager loads it: practices, session heads, poses with their
 * defaults, moves joined to poses, backgrounds, and the resource and audio clips the data names.
 * Also checks that user defaults written with saveUserDefaults come back after the singleton is
 * dropped, and how loading treats old or stale saved values. Each test begins from a fresh
 * singleton, so the order in which tests run does not matter.
 */
package com.pelvevik.yoga.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.TestSupport;
import com.pelvevik.yoga.model.types.Breath;
import com.pelvevik.yoga.model.types.CategoryType;
import com.pelvevik.yoga.model.types.DifficultyType;
import com.pelvevik.yoga.model.types.DurationType;
import com.pelvevik.yoga.model.types.SessionDefinitionDurationType;
import com.pelvevik.yoga.model.types.Side;
import com.pelvevik.yoga.model.types.SubCategoryType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** The shipped data as PoseManager loads it, and the user defaults it keeps. */
@RunWith(RobolectricTestRunner.class)
public class PoseManagerDataTest {
    private Context context;

    @Before
    public void freshProcess() {
        // PoseManager.getInstance keeps one instance, so without this drop a test would see data
        // and settings left by the previous one.
        TestSupport.resetPoseManager();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loadsPracticesPosesMovesAndBackgrounds() {
        PoseManager pm = PoseManager.getInstance(context);

        List<String> practiceNames = new ArrayList<>();
        for (Practice practice : pm.getPractices()) {
            practiceNames.add(practice.getName());
            assertFalse(practice.isLocked());
            assertTrue(practice.isDownloaded());
        }
        // Practices come back in the order the data lists them, all unlocked and downloaded.
        assertEquals(Arrays.asList("ocean", "desert", "mountain", "sun_salutation_a", "sun_salutation_b"), practiceNames);
        assertEquals("Ocean", PoseManager.getLocalizedNameForPractice(context, pm.getPractice("ocean")));
        SessionDefinitionHead ocean = pm.getSessionDefinitionHead("ocean");
        assertEquals(SessionDefinitionDurationType.MINUTES, ocean.getDurationType());
        // Minutes practices offer 30, 45 and 60 minutes at every difficulty; the repetition
        // practice below offers 1, 3 or 5 rounds at beginner only.
        assertEquals(Arrays.asList(30f, 45f, 60f), ocean.getDurations());
        assertEquals(Arrays.asList(DifficultyType.values()), ocean.getDifficulties());
        SessionDefinitionHead sunA = pm.getSessionDefinitionHead("sun_salutation_a");
        assertEquals(SessionDefinitionDurationType.REPETITIONS, sunA.getDurationType());
        assertEquals(Arrays.asList(1f, 3f, 5f), sunA.getDurations());
        assertEquals(Arrays.asList(DifficultyType.BEGINNER), sunA.getDifficulties());

        List<String> poseNames = new ArrayList<>();
        for (Pose pose : pm.getPoses()) {
            // Each pose's index is its position in getPoses, counting from 0.
            assertEquals(poseNames.size(), pose.getIndex());
            poseNames.add(pose.getName());
        }
        assertEquals(Arrays.asList("Mountain Arms Up", "Chair", "Warrior II", "Triangle Forward", "Feathered Peacock",
                "Corpse"), poseNames);
        Pose chair = pm.getPose("Chair"); // no attributes but offset, no difficulty/category/subcategory: defaults
        assertFalse(chair.isTwoSided());
        // False is the preferred side when none is given, as the check on Triangle Forward shows
        // true for a left preference.
        assertFalse(chair.getPreferredSide());
        assertFalse(chair.isExcludeFromDictionary());
        assertEquals(10f, chair.getOffset(), 0);
        assertEquals(DifficultyType.BEGINNER, chair.getDifficulty());
        assertEquals(CategoryType.STANDING, chair.getCategory());
        assertEquals(SubCategoryType.NEUTRAL, chair.getSubcategory());
        Pose triangle = pm.getPose("Triangle Forward");
        assertTrue(triangle.isTwoSided());
        assertTrue(triangle.getPreferredSide()); // "left"
        assertNull(triangle.getSanskritName());
        assertEquals(DifficultyType.INTERMEDIATE, triangle.getDifficulty());
        assertEquals(SubCategoryType.LATERAL_BEND, triangle.getSubcategory());
        // Mountain Arms Up lists Chair as its one variation.
        assertEquals(Arrays.asList(chair), pm.getPose("Mountain Arms Up").getVariations());
        // precise poses sort by name, then the right side before the left
        List<PrecisePose> precise = new ArrayList<>(Arrays.asList(new PrecisePose(triangle, Side.LEFT),
                new PrecisePose(chair, Side.RIGHT), new PrecisePose(triangle, Side.RIGHT)));
        Collections.sort(precise, PrecisePose.createLocaizedNameComparator(context));
        // Worked through: triangle left, chair right, triangle right sort to chair, triangle
        // right, triangle left, so the entry at index 1 is the right side.
        assertEquals(Arrays.asList(chair, triangle, triangle), Arrays.asList(precise.get(0).getPose(),
                precise.get(1).getPose(), precise.get(2).getPose()));
        assertEquals(Side.RIGHT, precise.get(1).getSide());

        // moves joined to poses, keyed by the target pose
        Pose mountainArmsUp = pm.getPose("Mountain Arms Up");
        // Mountain Arms Up has two outgoing moves, so its map holds exactly the keys Chair and
        // Warrior II.
        assertEquals(new HashSet<>(Arrays.asList("Chair", "Warrior II")), mountainArmsUp.getMoves().keySet());
        Move toWarrior = mountainArmsUp.getMoves().get("Warrior II");
        assertEquals("Mountain Arms Up to Warrior II", toWarrior.getName());
        assertEquals(Breath.EXHALE, toWarrior.getBreath());
        SoundDescriptor sides = toWarrior.getSoundDescriptorArray().get(0);
        // A two-sided sound descriptor carries a non-zero left clip distinct from its right clip.
        assertTrue(sides.isTwoSided() && sides.getSoundIdL() != 0 && sides.getSoundIdL() != sides.getSoundIdR());
        Move silent = pm.getMoveFromPoseNameToPoseName("Triangle Forward", "Mountain Arms Up");
        assertEquals(Breath.INHALE, silent.getBreath());
        // A move may exist with a breath but no sound descriptors at all.
        assertTrue(silent.getSoundDescriptorArray().isEmpty());
        // A pose with no outgoing moves gives null rather than an empty map, and looking up a move
        // that does not exist also gives null.
        assertNull(pm.getPose("Corpse").getMoves());
        assertNull(pm.getMoveFromPoseNameToPoseName("Chair", "Corpse"));

        List<Background> backgrounds = pm.getAllBackgrounds();
        // Three backgrounds load, Ocean first, with its color as an ARGB int.
        assertEquals(3, backgrounds.size());
        Background oceanBg = backgrounds.get(0);
        assertEquals("Ocean", oceanBg.getName());
        assertEquals(0xff2a6f97, oceanBg.getColor());
        // Only Ocean starts unlocked.
        assertEquals(Arrays.asList(oceanBg), pm.getUnlockedBackgrounds());
        // An unknown background name falls back to Ocean instead of giving null.
        assertEquals(oceanBg, pm.getBackground("No such place"));
        Background samadhi = pm.getBackground("Samadhi");
        assertTrue(samadhi.isLocked() && samadhi.isSpecial());
        // Samadhi is locked, marked special, and costs 30 karma points.
        assertEquals(30, samadhi.getKarmaCost());
    }

    @Test
    public void everyPoseAndClipTheDataNamesExists() {
        PoseManager pm = PoseManager.getInstance(context);
        for (Pose pose : pm.getPoses()) {
            String name = pose.getName();
            // The test treats a resource id of 0 as a clip or image the data names but the app
            // lacks.
            assertNotEquals(name, 0, pose.getPoseImageId(context));
            // Thumbnails are checked against the notfound drawable instead of 0, which the test
            // takes as the failed-lookup result.
            assertNotEquals(name, R.drawable.notfound, pose.getPoseThumbnail(context));
            // Two-sided poses need an image for each side as well as the general one.
            if (pose.isTwoSided()) {
                assertNotEquals(name, 0, pose.getPoseImageIdForSide(context, Side.LEFT));
                assertNotEquals(name, 0, pose.getPoseImageIdForSide(context, Side.RIGHT));
            }
            assertNotEquals(name, 0, pose.getDescription(context));
            assertNotEquals(name, 0, pose.getBenifits(context));
            if (pose.getSanskritName() != null) {
                // The translation is only required for poses that have a Sanskrit name.
                assertFalse(name, pose.getSanskritTranslation(context).isEmpty());
            }
            for (SoundDescriptor sound : pose.getSoundInstructionNames()) {
                // Every instruction clip, left and right, must decode to a positive duration.
                assertTrue(name, new AudioBuffer(sound.getSoundIdL()).getDuration(context) > 0);
                assertTrue(name, new AudioBuffer(sound.getSoundIdR()).getDuration(context) > 0);
            }
        }
        for (Practice practice : pm.getPractices()) {
            assertFalse(PoseManager.getLocalizedTitleForPractice(context, practice).isEmpty());
            assertFalse(PoseManager.getLocalizedDescriptionForPractice(context, practice).isEmpty());
        }
        assertTrue(pm.getHoldAudio().getDuration(context) > 0);
        for (int n = 1; n <= 100; n++) { // counts are spoken once a second
            float seconds = pm.getAudioForNumber(n).getDuration(context);
            // Each count from 1 to 100 must last under a second, so one number ends before the
            // next is spoken.
            assertTrue("number " + n, seconds > 0 && seconds < 1);
        }
    }

    @Test
    public void userDefaultsSurviveARestart() {
        PoseManager pm = PoseManager.getInstance(context);
        // The defaults of a first start: licence not agreed, voice on, music at half volume, no
        // karma, no session in progress.
        assertFalse(pm.isLicenseAgreementAgreed());
        assertTrue(pm.isMasterVoiceOn());
        assertEquals(0.5f, pm.getMasterMusicVolume(), 0);
        assertEquals(0, pm.getKarmaPoints());
        assertFalse(pm.hasSession());

        pm.setLicenseAgreementAgreed(true);
        pm.setMasterVoiceOn(false);
        pm.setMasterMusicVolume(0.25f);
        // Granted on top of 0, so the reload below expects exactly 7.
        pm.grantKarmaPoints(7);
        pm.getBackground("Desert").unlock();
        pm.getMusicSettingForMusicPeriod(1).setType(MusicSetting.Type.CUSTOM);
        pm.getMusicSettingForMusicPeriod(1).setCustomPlaylistId("42");
        SessionDescription desc = new SessionDescription();
        desc.setPracticeName("desert");
        desc.setTimeOption(DurationType.MEDIUM);
        desc.setDifficultyOption(DifficultyType.EXPERT);
        desc.setBackgroundName("Desert");
        // The 44 given here comes back from getDurationInMinutes after the reload, and the date
        // keeps its 1000 ms exactly.
        pm.addHistoryEntry(new HistoryEntry(desc, new Date(1000), 44, 0));
        // Loading the description marks a session in progress, and 120 becomes its current time.
        pm.loadInProgressSessionDescription(desc);
        pm.setInProgressSessionCurrentTime(120);
        // The save comes before the reset, so the reloaded instance has to read every value below
        // back from preferences.
        pm.saveUserDefaults(context);

        // Acts as a process restart: the next getInstance builds a new manager from stored data.
        TestSupport.resetPoseManager();
        PoseManager reloaded = PoseManager.getInstance(context);
        assertTrue(reloaded.isLicenseAgreementAgreed());
        assertFalse(reloaded.isMasterVoiceOn());
        assertEquals(0.25f, reloaded.getMasterMusicVolume(), 0);
        assertEquals(7, reloaded.getKarmaPoints());
        assertFalse(reloaded.getBackground("Desert").isLocked());
        assertEquals(MusicSetting.Type.CUSTOM, reloaded.getMusicSettingForMusicPeriod(1).getType());
        assertEquals("42", reloaded.getMusicSettingForMusicPeriod(1).getCustomPlaylistId());
        HistoryEntry entry = reloaded.getHistoryEntries().get(0);
        assertEquals("desert", entry.getSessionDescription().getPracticeName());
        assertEquals(44f, entry.getDurationInMinutes(), 0);
        assertEquals(1000, entry.getDate().getTime());
        SessionDescription restored = reloaded.getInProgressSessionDescription();
        assertEquals("desert", restored.getPracticeName());
        assertEquals("Desert", restored.getBackgroundName());
        assertEquals(120f, reloaded.getInProgressSessionCurrentTime(), 0);
    }

    @Test
    public void oldOrStaleSavedDataIsHandledOnLoad() {
        // The values are written before the first getInstance, so the load that call triggers sees
        // them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // a session saved 13 hours ago is dropped; data of version 1 without karma gets the one-time 9 points;
        // an unknown difficulty falls back to BEGINNER
        prefs.edit().putInt("version", 1).putBoolean("sessionInProgress", true)
                .putLong("sessionCreationDate", System.currentTimeMillis() - 13 * 3600 * 1000L)
                .putInt("historyEntries", 1).putString("historyEntryDifficulty0", "GURU")
                .putString("historyEntryTime0", "LONG").commit();
        // The load meets a session 13 hours old, version 1 data without karma, and one history
        // entry with only a difficulty and a time option.
        PoseManager pm = PoseManager.getInstance(context);
        assertFalse(pm.hasSession());
        assertEquals(9, pm.getKarmaPoints());
        HistoryEntry entry = pm.getHistoryEntries().get(0);
        // A history entry stored without a practice name falls back to ocean.
        assertEquals("ocean", entry.getSessionDescription().getPracticeName());
        assertEquals(DifficultyType.BEGINNER, entry.getSessionDescription().getDifficultyOption());
        // LONG is the 60-minute option, the same 60 that ocean lists as its longest duration.
        assertEquals(60f, entry.getDurationInMinutes(), 0); // no duration stored: the time option's

        // a session saved an hour ago is kept
        TestSupport.resetPoseManager();
        prefs.edit().putLong("sessionCreationDate", System.currentTimeMillis() - 3600 * 1000L).commit();
        // Kept at one hour but dropped at 13, so the staleness cut-off lies between the two.
        assertTrue(PoseManager.getInstance(context).hasSession());
    }
}
