/*
 * Checks the History screen against entries stored through PoseManager. It covers the newest-first
 * list under a header row, the detail screen on phones and the side pane on tablets, the week,
 * month and all-time statistics, and entries surviving a PoseManager rebuild. The record helper
 * dates an entry back from the current clock and saves the user defaults, so the screen sees the
 * entries once it is opened afterwards. openFromHome is shared with the other screen tests in this
 * package.
 */
package com.pelvevik.yoga.view;

import static com.pelvevik.yoga.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.TestSupport;
import com.pelvevik.yoga.model.HistoryEntry;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.model.SessionDescription;
import com.pelvevik.yoga.model.types.DifficultyType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Lengths of time in milliseconds, matched to the units of System.currentTimeMillis.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        TestSupport.resetPoseManager();
    }

    /** Records a finished practice the way YogaActivity does, ending the given time before now. */
    private void record(String practice, long ago, float minutes, DifficultyType difficulty) {
        PoseManager pm = PoseManager.getInstance(context);
        SessionDescription desc = new SessionDescription();
        desc.setPracticeName(practice);
        desc.setDifficultyOption(difficulty);
        // The end date is now minus ago, so offsets built from DAY and MINUTE put an entry just
        // inside or just outside a stats span; calories are left at 0.
        pm.addHistoryEntry(new HistoryEntry(desc, new Date(System.currentTimeMillis() - ago), minutes, 0));
        pm.saveUserDefaults(context);
    }

    /** Taps a Home toolbar item and shows the screen it starts. */
    static Activity openFromHome(HomeActivity home, int titleId) {
        // The menu item is looked up by its title and handed straight to onOptionsItemSelected,
        // standing in for a toolbar tap.
        home.onOptionsItemSelected(TestSupport.homeMenuItem(home, titleId));
        // Home only records the intent it starts; TestSupport.launch builds the activity from that
        // intent.
        Activity screen = TestSupport.launch(shadowOf(home).getNextStartedActivity()).get();
        // Runs posted work so the new screen's views are filled in before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void showStats(Activity history, int buttonId) {
        history.findViewById(buttonId).performClick();
    }

    @Test
    public void historyListsPracticesNewestFirst() {
        HomeActivity home = TestSupport.startAtHome().get();
        // Entries are added out of date order (3, 1 and then 10 days ago), so the list passes only
        // if it sorts them; Ocean is the newest.
        record("desert", 3 * DAY, 45, DifficultyType.INTERMEDIATE);
        record("ocean", 1 * DAY, 30, DifficultyType.BEGINNER);
        record("mountain", 10 * DAY, 60, DifficultyType.EXPERT);

        Activity history = openFromHome(home, R.string.history);
        ListView list = (ListView) history.findViewById(R.id.listview);
        assertEquals(View.VISIBLE, history.findViewById(R.id.completed_practices_header).getVisibility());
        String[] expected = {"Ocean", "Desert", "Mountain"};
        for (int i = 0; i < expected.length; i++) {
            // Row titles show the practice key with a capital first letter.
            View row = list.getAdapter().getView(i + 1, null, list); // row 0 is the header
            assertEquals(expected[i], text(row, android.R.id.text1));
        }
        // Three entries plus the header row.
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void tappingAnEntryShowsItsDetails() {
        HomeActivity home = TestSupport.startAtHome().get();
        record("desert", 2 * DAY, 44.6f, DifficultyType.INTERMEDIATE);

        Activity history = openFromHome(home, R.string.history);
        ListView list = (ListView) history.findViewById(R.id.listview);
        // Position 1 is the first entry, because position 0 is the header.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(HistoryDetailActivity.class.getName(), intent.getComponent().getClassName());

        Activity detail = TestSupport.launch(intent).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Desert", text(detail, R.id.practice));
        // A duration of 44.6 minutes is shown rounded, as 45.
        assertEquals("45 minutes", text(detail, R.id.duration));
        assertEquals(detail.getString(R.string.intermediate), text(detail, R.id.difficulty));
        // The date text shown is the same string the list passed in the intent extra.
        assertEquals(intent.getStringExtra("com.pelvevik.yoga.history.date"), text(detail, R.id.date));
        assertFalse(text(detail, R.id.date).isEmpty());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void twoPaneShowsDetailsBesideTheList() {
        // Home hides its toolbar on tablets; the screen is started as its History item does.
        record("ocean", DAY, 30, DifficultyType.BEGINNER);
        Activity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) history.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // On the two-pane layout a tap starts no activity; the details fill the side pane and the
        // tapped row stays checked.
        assertNull(shadowOf(history).getNextStartedActivity());
        View details = history.findViewById(R.id.history_details);
        assertEquals("Ocean", text(details, R.id.practice));
        assertEquals(1, list.getCheckedItemPosition());
    }

    @Test
    public void noHistoryShowsZeroStats() {
        HomeActivity home = TestSupport.startAtHome().get();
        Activity history = openFromHome(home, R.string.history);
        // With no entries the header is hidden, yet it still stays in the list as its only row.
        assertEquals(View.GONE, history.findViewById(R.id.completed_practices_header).getVisibility());
        for (int button : new int[] {R.id.stats_week, R.id.stats_month, R.id.stats_all}) {
            showStats(history, button);
            assertEquals("0", text(history, R.id.practices));
            // Time is shown as hours, minutes and seconds.
            assertEquals("0:00:00", text(history, R.id.time));
        }
        assertEquals(1, ((ListView) history.findViewById(R.id.listview)).getCount()); // the header alone
    }

    @Test
    public void statsButtonsShowCountAndTimeOfTheirSpanUpToItsEdge() {
        HomeActivity home = TestSupport.startAtHome().get();
        // The entries sit one minute either side of the 7-day and 31-day edges, with durations 1,
        // 2, 4 and 8 minutes, so every total names the entries that were counted: 1 for the week,
        // 1+2+4 = 7 for the month and 15 for all.
        record("ocean", 7 * DAY - MINUTE, 1, DifficultyType.BEGINNER);
        record("ocean", 7 * DAY + MINUTE, 2, DifficultyType.BEGINNER);
        record("ocean", 31 * DAY - MINUTE, 4, DifficultyType.BEGINNER);
        record("ocean", 31 * DAY + MINUTE, 8, DifficultyType.BEGINNER);

        Activity history = openFromHome(home, R.string.history);
        // The week button is checked when the screen opens; the week and month end at 7 and 31 days.
        assertEquals("1", text(history, R.id.practices));
        assertEquals("0:01:00", text(history, R.id.time));
        showStats(history, R.id.stats_month);
        assertEquals("3", text(history, R.id.practices));
        assertEquals("0:07:00", text(history, R.id.time));
        showStats(history, R.id.stats_all);
        assertEquals("4", text(history, R.id.practices));
        assertEquals("0:15:00", text(history, R.id.time));
        // Returning to the week recomputes from the same entries and gives the first count again.
        showStats(history, R.id.stats_week);
        assertEquals("1", text(history, R.id.practices));
    }

    @Test
    public void historyIsSavedAndLoadedAcrossARestart() {
        // The date keeps milliseconds, so the equality check after loading needs the stored date
        // to come back exact to the millisecond.
        Date when = new Date(System.currentTimeMillis() - DAY);
        SessionDescription desc = new SessionDescription();
        desc.setPracticeName("mountain");
        desc.setDifficultyOption(DifficultyType.EXPERT);
        PoseManager pm = PoseManager.getInstance(context);
        pm.addHistoryEntry(new HistoryEntry(desc, when, 0, 120)); // no duration: the time option's 30
        pm.saveUserDefaults(context);

        // Rebuilding PoseManager makes it load its entries from the saved defaults rather than
        // reuse its list in memory.
        TestSupport.resetPoseManager();
        List<HistoryEntry> loaded = PoseManager.getInstance(context).getHistoryEntries();
        assertEquals(1, loaded.size());
        HistoryEntry entry = loaded.get(0);
        assertEquals(when, entry.getDate());
        assertEquals(30f, entry.getDurationInMinutes(), 0f);
        assertEquals(120, entry.getCaloriesBurned());
        assertEquals("mountain", entry.getSessionDescription().getPracticeName());
        assertEquals(DifficultyType.EXPERT, entry.getSessionDescription().getDifficultyOption());
    }
}
