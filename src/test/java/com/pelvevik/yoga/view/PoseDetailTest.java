/*
 * Checks the pose dictionary and pose detail screens: opening a pose from the dictionary grid and
 * the texts and pictures it shows, flipping a two-sided pose, variations and up navigation, a pose
 * link inside a description, the Sanskrit translation dialog, hiding a missing Sanskrit name,
 * closing on an unknown pose and the tablet drawer animation. openFromDictionary finds a pose's
 * cell by scrolling the grid and taps it, and open builds the detail activity from the intent that
 * tap started. idle moves the main looper's clock forward so posted work and timed animations
 * finish before the checks run.
 */
package com.pelvevik.yoga.view;

import static com.pelvevik.yoga.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PoseDetailTest {

    @Before
    public void freshProcess() {
        TestSupport.resetPoseManager();
    }

    private static void idle(long ms) {
        // idleFor moves the looper's clock forward by ms and runs every delayed task that falls
        // due, which the 200 ms flip and the 400 ms drawer slide need.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Opens the dictionary, scrolls to the pose's cell, taps it and shows the screen that the tap starts. */
    private static PoseDetailActivity openFromDictionary(String pose) {
        PoseDictionaryActivity dictionary = Robolectric.buildActivity(PoseDictionaryActivity.class).setup().get();
        // Lets the grid lay out its first cells before they are searched.
        idle(50);
        RecyclerView grid = (RecyclerView) dictionary.findViewById(R.id.recycler_view);
        Intent intent = null;
        // Up to ten passes; each pass taps the pose's cell if it is among the laid-out children,
        // checks for a started intent and scrolls on, so a pose further down is reached by
        // scrolling; if none matches in ten passes, intent stays null and the check below fails.
        for (int tries = 0; intent == null && tries < 10; tries++) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                if (text(cell, R.id.localizedName).equals(pose)) {
                    cell.performClick();
                }
            }
            intent = shadowOf(dictionary).getNextStartedActivity();
            // Scrolling half the grid's height lets one pass's cells overlap the next, so no row
            // is skipped.
            grid.scrollBy(0, grid.getHeight() / 2);
        }
        assertEquals(PoseDetailActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    private static PoseDetailActivity open(Intent intent) {
        // setup takes the activity through create, start and resume, so it is shown as on a
        // device.
        PoseDetailActivity detail = Robolectric.buildActivity(PoseDetailActivity.class, intent).setup().get();
        idle(50);
        return detail;
    }

    /** The name of the drawable resource an image view shows. */
    private static String picture(PoseDetailActivity detail, int id) {
        ImageView image = (ImageView) detail.findViewById(id);
        // getCreatedFromResId gives the id the drawable was loaded from, and its entry name is the
        // resource's file name, such as pose_mountain_arms_up.
        return detail.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingAPoseShowsItsDetail() {
        PoseDetailActivity detail = openFromDictionary("Mountain Arms Up");
        assertEquals("Mountain Arms Up", text(detail, R.id.pose_name));
        assertEquals("Urdhva Hastasana", text(detail, R.id.pose_sanskrit_name));
        assertEquals(detail.getString(R.string.pose_mountain_arms_up_benefits), text(detail, R.id.pose_benefits));
        assertEquals(detail.getString(R.string.pose_mountain_arms_up_description), text(detail, R.id.pose_description));
        assertEquals("Standing / Neutral", text(detail, R.id.category));
        assertEquals("Beginner", text(detail, R.id.difficulty));
        assertEquals("pose_mountain_arms_up", picture(detail, R.id.pose_image));
        // A pose with one side hides the flip button, and a pose without an alternative name hides
        // its container.
        assertEquals(View.GONE, detail.findViewById(R.id.pose_alt_button).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.alt_name_container).getVisibility());
    }

    @Test
    public void twoSidedPoseFlipsSides() {
        PoseDetailActivity detail = openFromDictionary("Warrior II");
        // A two-sided pose opens on its right-side picture, with the _r suffix.
        assertEquals("pose_warrior_ii_r", picture(detail, R.id.pose_image));
        View flip = detail.findViewById(R.id.pose_alt_button);
        flip.performClick();
        // The button is disabled while the flip runs and enabled again once it is done after 200
        // ms, so a second tap cannot start an overlapping flip.
        assertFalse(flip.isEnabled());
        idle(200);
        assertEquals("pose_warrior_ii_l", picture(detail, R.id.pose_image));
        assertTrue(flip.isEnabled());
        flip.performClick();
        idle(200);
        assertEquals("pose_warrior_ii_r", picture(detail, R.id.pose_image));
    }

    @Test
    public void variationOpensAnotherPoseAndUpReturnsToTheDictionary() {
        PoseDetailActivity detail = openFromDictionary("Mountain Arms Up");
        ViewGroup variations = (ViewGroup) detail.findViewById(R.id.pose_variations);
        assertEquals(2, variations.getChildCount());
        // The second variation of Mountain Arms Up is Warrior II.
        variations.getChildAt(1).performClick();
        PoseDetailActivity variation = open(shadowOf(detail).getNextStartedActivity());
        assertEquals("Warrior II", text(variation, R.id.pose_name));

        // A menu item with android.R.id.home stands in for the action bar's up button.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(variation.onOptionsItemSelected(up));
        Intent back = shadowOf(variation).getNextStartedActivity();
        assertEquals(PoseDictionaryActivity.class.getName(), back.getComponent().getClassName());
        // Up clears back to the dictionary rather than stacking a new one on top of it, and closes
        // the variation screen.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(variation.isFinishing());
    }

    @Test
    public void linkInDescriptionOpensThatPose() {
        PoseDetailActivity detail = openFromDictionary("Chair");
        TextView description = (TextView) detail.findViewById(R.id.pose_description);
        assertTrue(text(detail, R.id.pose_description).startsWith("From Mountain Arms Up (Urdhva Hastasana) bend"));
        // The description holds exactly one link, and calling onClick on it does what a tap on
        // that text would do.
        URLSpan[] links = ((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(description);

        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Resolving the view intent proves that PoseDetailActivity's intent filter takes the link,
        // so it opens inside the app.
        ResolveInfo target = detail.getPackageManager().resolveActivity(intent, 0);
        assertEquals(PoseDetailActivity.class.getName(), target.activityInfo.name);
        assertEquals("Mountain Arms Up", text(open(intent), R.id.pose_name));
    }

    @Test
    public void underlinedSanskritNameShowsItsTranslation() {
        PoseDetailActivity detail = openFromDictionary("Feathered Peacock");
        TextView sanskrit = (TextView) detail.findViewById(R.id.pose_sanskrit_name);
        // The underline marks the Sanskrit name as something that can be tapped.
        assertEquals(1, ((Spanned) sanskrit.getText()).getSpans(0, sanskrit.length(), UnderlineSpan.class).length);
        sanskrit.performClick();
        idle(50);
        // The translation dialog is found by the tag its fragment was shown with.
        DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager()
                .findFragmentByTag("sanskrit_translation");
        assertEquals("Pincha Mayurasana", text(dialog.getView(), R.id.name));
        assertEquals(detail.getString(R.string.pose_feathered_peacock_sanskrit), text(dialog.getView(), R.id.definition));
        dialog.getView().performClick();
        idle(50);
        // A tap on the dialog's content closes it; a dialog that is null or no longer showing both
        // count as closed.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void poseWithoutSanskritHidesItAndUnknownPoseClosesTheScreen() {
        PoseDetailActivity detail = openFromDictionary("Triangle Forward");
        // INVISIBLE keeps the name's space in the layout, unlike GONE.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.pose_sanskrit_name).getVisibility());
        assertEquals("Standing / Lateral Bend", text(detail, R.id.category));
        assertEquals("Intermediate", text(detail, R.id.difficulty));

        Intent unknown = new Intent(detail, PoseDetailActivity.class).putExtra("com.pelvevik.yoga.pose", "Nothing");
        // A pose name that matches nothing makes the activity finish while it is created, so
        // create alone is enough here.
        assertTrue(Robolectric.buildActivity(PoseDetailActivity.class, unknown).create().get().isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void drawerButtonSlidesTheDrawerClosedAndOpen() {
        PoseDetailActivity detail = openFromDictionary("Warrior II");
        View drawer = detail.findViewById(R.id.drawer);
        ImageView button = (ImageView) detail.findViewById(R.id.drawer_button);
        View large = detail.findViewById(R.id.pose_image2);
        View names = detail.findViewById(R.id.pose_and_sanskrit_name2);
        assertEquals("Warrior II", text(detail, R.id.pose_name2));

        button.performClick();
        idle(400);
        // The closed position is the drawer-width dimension minus 5 dp, converted to pixels
        // through the display density.
        float closed = detail.getResources().getDimension(R.dimen.pose_detail_drawer_width_minus_25)
                - 5 * detail.getResources().getDisplayMetrics().density;
        assertEquals(closed, drawer.getTranslationX(), 1);
        assertEquals(closed, button.getTranslationX(), 1);
        // Closing the drawer leaves 30 dp of it on screen.
        assertEquals(drawer.getWidth() - closed, 30 * detail.getResources().getDisplayMetrics().density, 1);
        // A closed drawer shows the open-button picture, with the large image and the names shown
        // at full scale.
        assertEquals(R.drawable.drawer_open_button, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, large.getVisibility());
        assertEquals(View.VISIBLE, names.getVisibility());
        assertEquals(1f, large.getScaleX(), 0.01);

        button.performClick();
        idle(400);
        // Opening the drawer slides it back to 0, swaps the button picture and goes back to the
        // small image, with the large image hidden and the names gone.
        assertEquals(0, drawer.getTranslationX(), 0.5);
        assertEquals(R.drawable.drawer_close_button, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, large.getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.pose_image).getVisibility());
        assertEquals(View.GONE, names.getVisibility());
    }
}
