/*
 * Robolectric tests for the pose dictionary screen. Each test builds the activity and calls
 * onCreateOptionsMenu into a RoboMenu, then drives sorting through the sort dialog, search through
 * the SearchView action view, and the grid/list toggle through onOptionsItemSelected. The rows
 * helper scrolls the RecyclerView from top to bottom and turns what it showed into one string,
 * which the tests compare with expected layouts. The filter publishes its results from another
 * thread, so search and settle alternate real sleeps with advancing the main looper. Tests that
 * change Pose fields by reflection do so on the shared PoseManager instance.
 */
package com.pelvevik.yoga.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.TestSupport;
import com.pelvevik.yoga.model.Pose;
import com.pelvevik.yoga.model.PoseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PoseDictionaryTest {
    /**
     * Expected rows(true) output for the name sort: no headers, two poses to a grid row joined by
     * ", ", and rows separated by " | ".
     */
    private static final String BY_NAME = "Chair, Corpse | Feathered Peacock, Mountain Arms Up | Triangle Forward, Warrior II";

    /**
     * Set by open(), so every test calls open() before using the helpers that read these fields.
     */
    private PoseDictionaryActivity dictionary;
    private RecyclerView recycler;
    private Menu menu;

    @Before
    public void freshProcess() {
        // Resets the PoseManager singleton so that poses changed by reflection in one test do not
        // carry into the next.
        TestSupport.resetPoseManager();
    }

    /** Opens the dictionary as the Home menu does (no extras), with its options menu. */
    private void open() {
        dictionary = Robolectric.buildActivity(PoseDictionaryActivity.class).setup().get();
        recycler = (RecyclerView) dictionary.findViewById(R.id.recycler_view);
        // The options menu goes into a RoboMenu that the test holds, so item() can find entries by
        // title and later title changes made by the activity are visible on the same MenuItem
        // objects.
        menu = new RoboMenu(dictionary);
        dictionary.onCreateOptionsMenu(menu);
        // Runs the layout and adapter work posted during setup, so the RecyclerView has children
        // before the first assertion.
        idle();
    }

    private static void idle() {
        // Moves the main looper's clock forward 50 ms and runs everything due by then, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
    }

    private MenuItem item(int title) {
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared with the resolved string resource, so the lookup does not depend
            // on the text of any one locale.
            if (menu.getItem(i).getTitle().toString().equals(dictionary.getString(title))) {
                return menu.getItem(i);
            }
        }
        // A missing item fails the test here instead of returning null to the caller.
        throw new AssertionError("no menu item " + dictionary.getString(title));
    }

    /** Types into the search field; the filter runs on its own thread and publishes on the main one. */
    private void search(String text) throws InterruptedException {
        ((SearchView) MenuItemCompat.getActionView(item(R.string.search))).setQuery(text, false);
        // setQuery with submit false only changes the text, which triggers filtering; settle then
        // waits for the result.
        settle();
    }

    private static void settle() throws InterruptedException {
        // 100 rounds of 10 ms real sleep plus 50 ms looper time come to about 1 s of wall time and
        // 5 s of looper time, which gives the filter thread time to finish and its posted result
        // time to be delivered.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private void sortBy(int label) {
        dictionary.onOptionsItemSelected(item(R.string.sort));
        // Choosing Sort opens an AlertDialog, and getLatestDialog returns the one just shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < choices.getCount(); i++) {
            labels.add(choices.getItemAtPosition(i).toString());
        }
        // Checks both the choices and their order, so the index taken from labels below is the
        // dialog's own position for that label.
        assertEquals("[Name, Category, Subcategory, Difficulty]", labels.toString());
        // A click on a list position with a null view is enough for the dialog's item listener,
        // which applies the sort.
        choices.performItemClick(null, labels.indexOf(dictionary.getString(label)), 0);
        idle();
    }

    /**
     * Scrolls through the whole list from the top and returns what it showed, row by row: names joined by ", ",
     * rows by " | ", headers in brackets. On the way it checks that a header or list row spans the full width and
     * that grid cells sit in equal columns, as many as the minimum column width allows.
     */
    private String rows(boolean grid) {
        // Starts from the first item so that child top plus scrolled distance, recorded below, is
        // a position within the whole content.
        recycler.scrollToPosition(0);
        idle();
        // A one-element array, because the anonymous listener cannot assign to a local variable.
        final int[] scrolled = {0};
        RecyclerView.OnScrollListener counter = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                scrolled[0] += dy;
            }
        };
        recycler.addOnScrollListener(counter);
        int width = recycler.getWidth();
        // Cell width is the full width divided by the number of columns that fit at the minimum
        // width. For example, width 480 and minimum 200 give 480 / 2 = 240. A recycler narrower
        // than one column would make the inner quotient zero.
        int cell = width / (width / dictionary.getResources().getDimensionPixelSize(R.dimen.pose_grid_column_width));
        // Keyed by adapter position, so a child seen again in overlapping screens overwrites its
        // own entry and iteration follows adapter order.
        TreeMap<Integer, String> names = new TreeMap<Integer, String>();
        TreeMap<Integer, Integer> tops = new TreeMap<Integer, Integer>();
        int before;
        do {
            for (int i = 0; i < recycler.getChildCount(); i++) {
                View child = recycler.getChildAt(i);
                String name = ((TextView) child.findViewById(R.id.localizedName)).getText().toString();
                // Header rows have no icon view, which is how they are told apart from poses in
                // both modes.
                boolean header = child.findViewById(R.id.icon) == null;
                if (header || !grid) {
                    assertEquals(name, 0, child.getLeft());
                    assertEquals(name, width, child.getWidth());
                } else {
                    // A grid cell must start on a column boundary: with cell 240, lefts of 0 and
                    // 240 pass and 120 fails.
                    assertEquals(name, 0, child.getLeft() % cell);
                    assertEquals(name, cell, child.getWidth());
                }
                int position = recycler.getChildAdapterPosition(child);
                names.put(position, header ? "[" + name + "]" : name);
                // Cells in the same grid row share this content top, which is how the output below
                // puts them on one row.
                tops.put(position, child.getTop() + scrolled[0]);
            }
            before = scrolled[0];
            // Steps of a third of the height overlap, so no child is skipped between screens. The
            // loop ends when a step scrolls nothing, which means the bottom is reached or the list
            // fits on one screen.
            recycler.scrollBy(0, recycler.getHeight() / 3);
        } while (scrolled[0] != before);
        recycler.removeOnScrollListener(counter);

        StringBuilder out = new StringBuilder();
        for (int position : names.keySet()) {
            if (position > 0) {
                // Equal tops mean the same row. For example, positions 0 and 1 both at top 0 give
                // "Chair, Corpse", and position 2 with a larger top starts " | Feathered Peacock".
                out.append(tops.get(position).equals(tops.get(position - 1)) ? ", " : " | ");
            }
            out.append(names.get(position));
        }
        // An empty list gives the empty string, which search tests use to mean that nothing
        // matched.
        return out.toString();
    }

    /** Lets the image loads (background tasks) finish and returns whether every visible pose shows a picture. */
    private boolean picturesShown() throws InterruptedException {
        // Gives up after 1000 rounds of 10 ms sleep plus 50 ms looper time, about 10 s of wall
        // time.
        for (int tries = 0; tries < 1000; tries++) {
            boolean all = true;
            for (int i = 0; i < recycler.getChildCount(); i++) {
                ImageView icon = (ImageView) recycler.getChildAt(i).findViewById(R.id.icon);
                // Headers have no icon and count as shown. A pose counts only when its drawable is
                // a BitmapDrawable holding a bitmap (&& binds tighter than ||).
                all &= icon == null || icon.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
            }
            if (all) {
                return true;
            }
            Thread.sleep(10);
            idle();
        }
        return false;
    }

    @Test
    public void opensOnGridOfAllPosesSortedByName() throws InterruptedException {
        open();
        assertEquals(BY_NAME, rows(true));
        assertTrue(picturesShown());
        // The toggle still offers the list view, which confirms that the screen opened in grid
        // mode.
        assertEquals(dictionary.getString(R.string.view_list), item(R.string.view_list).getTitle().toString());
    }

    @Test
    public void sortRegroupsPosesUnderHeaderRowsFromTheTop() {
        open();
        // Scrolls down first, so the test checks that a new sort also puts the list back at its
        // top.
        recycler.scrollBy(0, recycler.getHeight());
        sortBy(R.string.category);
        View first = recycler.getChildAt(0);
        assertEquals(0, recycler.getChildAdapterPosition(first));
        assertEquals(0, first.getTop());
        assertEquals("[Standing] | Chair, Mountain Arms Up | Triangle Forward, Warrior II | [Supine] | Corpse"
                + " | [Arm Balance & Inversion] | Feathered Peacock", rows(true));
    }

    @Test
    public void groupsAreOrderedByTypeAndPosesByNameWithinThem() {
        open();
        sortBy(R.string.subcategory);
        assertEquals("[Lateral Bend] | Triangle Forward | [Balancing] | Feathered Peacock"
                + " | [Neutral] | Chair, Corpse | Mountain Arms Up, Warrior II", rows(true));
        sortBy(R.string.difficulty);
        assertEquals("[Beginner] | Chair, Corpse | Mountain Arms Up, Warrior II | [Intermediate] | Triangle Forward"
                + " | [Expert] | Feathered Peacock", rows(true));
        sortBy(R.string.name);
        // Sorting by name again removes the header rows and restores the ungrouped grid.
        assertEquals(BY_NAME, rows(true));
    }

    @Test
    public void toggleSwitchesGridAndListKeepingSortAndSearch() throws InterruptedException {
        open();
        sortBy(R.string.difficulty);
        // The expected rows below lack Chair, because the search for "o" filters it out.
        search("o");
        MenuItem toggle = item(R.string.view_list);
        dictionary.onOptionsItemSelected(toggle);
        settle();
        assertEquals(dictionary.getString(R.string.view_grid), toggle.getTitle().toString());
        // Child 0 is the Beginner header, so child 1 is the first pose row (Corpse).
        View row = recycler.getChildAt(1);
        assertEquals("Savasana", ((TextView) row.findViewById(R.id.sanskritName)).getText().toString());
        // On the default screen size the list row hides its category, unlike the sw600dp test
        // below.
        assertEquals(View.GONE, row.findViewById(R.id.category).getVisibility());
        assertEquals("[Beginner] | Corpse | Mountain Arms Up | Warrior II | [Intermediate] | Triangle Forward"
                + " | [Expert] | Feathered Peacock", rows(false));
        assertTrue(picturesShown());

        dictionary.onOptionsItemSelected(toggle);
        settle();
        assertEquals(dictionary.getString(R.string.view_list), toggle.getTitle().toString());
        // Back in grid mode, the same difficulty sort and search are still applied, with poses
        // paired two to a row.
        assertEquals("[Beginner] | Corpse, Mountain Arms Up | Warrior II | [Intermediate] | Triangle Forward"
                + " | [Expert] | Feathered Peacock", rows(true));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void listOnLargeScreenShowsCategoryColumns() {
        open();
        dictionary.onOptionsItemSelected(item(R.string.view_list));
        idle();
        View row = recycler.getChildAt(0);
        assertEquals("Chair", ((TextView) row.findViewById(R.id.localizedName)).getText().toString());
        assertEquals("Standing", ((TextView) row.findViewById(R.id.category)).getText().toString());
        assertEquals("Neutral", ((TextView) row.findViewById(R.id.subcategory)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.subcategory).getVisibility());
    }

    @Test
    public void searchKeepsPosesMatchingEveryWordAndClearingRestoresAll() throws InterruptedException {
        open();
        // Both words must match the same pose.
        search("warrior ii");
        assertEquals("Warrior II", rows(true));
        // An empty query brings back every pose.
        search("");
        assertEquals(BY_NAME, rows(true));
    }

    @Test
    public void searchMatchesNamesAndSanskritWithoutCaseOrAccentsAndSkipsExcludedPoses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Pose corpse = PoseManager.getInstance(context).getPose("Corpse");
        Field excluded = Pose.class.getDeclaredField("excludeFromDictionary");
        excluded.setAccessible(true);
        // Set before open(), so the dictionary leaves Corpse out when it builds its list. Because
        // PoseManager was reset, getInstance here gives the same instance that the activity later
        // uses.
        excluded.setBoolean(corpse, true);
        open();
        assertEquals("Chair, Feathered Peacock | Mountain Arms Up, Triangle Forward | Warrior II", rows(true));

        // Upper case still matches the Sanskrit name.
        search("HASTA");
        assertEquals("Mountain Arms Up", rows(true));
        // A leading space and an accented letter in the query are both ignored.
        search(" \u00fatkata");
        assertEquals("Chair", rows(true));
        // Each word matches a different pose, and no single pose matches both, so nothing is
        // listed.
        search("mountain chair");
        assertEquals("", rows(true));
        // Words match as parts of words: "ar" inside "Warrior".
        search("ar ii");
        assertEquals("Warrior II", rows(true));

        // A localized name is searched without its accents too; the row keeps the name it is listed under.
        Field localizedName = Pose.class.getDeclaredField("localizedName");
        localizedName.setAccessible(true);
        // Changed after open(), on the Pose object the open dictionary already holds.
        localizedName.set(PoseManager.getInstance(context).getPose("Chair"), "Silla peque\u00f1a");
        search("pequena");
        assertEquals("Chair", rows(true));
    }
}
