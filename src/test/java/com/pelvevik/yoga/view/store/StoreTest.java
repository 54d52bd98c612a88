/*
 * Robolectric tests of the store opened from Home's menu: the grid of environment backgrounds,
 * unlocking one with karma, the karma tab that grants points for opening web pages, and the rule
 * that a charge cannot take the balance below zero. Each test resets PoseManager and starts Home,
 * then opens the store through openStore. That helper keeps the store's controller in a field, so
 * openDetail can stop the store and returnToStore can hand it the detail screen's result and
 * resume it; for any one store they must be called in that order. Native graphics mode lets
 * thumbnails be sampled pixel by pixel, which is how locked grey cells are told from coloured
 * ones.
 */
package com.pelvevik.yoga.view.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.TestSupport;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.view.HomeActivity;
import com.pelvevik.yoga.view.PracticeOptionsActivity;

import junit.framework.AssertionFailedError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest {

    /**
     * Home is started before each test; its menu opens the store and it serves as the Context for
     * PoseManager.getInstance.
     */
    private HomeActivity home;

    /**
     * Set by the latest openStore; openDetail and returnToStore act on it, so they only work after
     * openStore.
     */
    private ActivityController<StoreActivity> storeController;

    @Before
    public void startAtHome() {
        TestSupport.resetPoseManager();
        home = TestSupport.startAtHome().get();
    }

    @Test
    public void homeStoreItemOpensStoreWithTabsKarmaAndBackgroundsByLevel() {
        // 3 karma is less than the 5 that Desert costs in the next test, so Desert must stay
        // locked and grey.
        giveKarma(3);
        StoreActivity store = openStore();

        TabLayout tabs = (TabLayout) store.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Environments", tabs.getTabAt(0).getText().toString());
        assertEquals("Karma", tabs.getTabAt(1).getText().toString());
        assertEquals("3", karmaShown(store));

        // The first grid child is expected to carry the heading text Level 1 in its name view.
        assertEquals("Level 1", ((TextView) grid(store).getChildAt(0).findViewById(R.id.name)).getText().toString());
        // Ocean is open from the start, with its lock hidden and its thumbnail in colour, while
        // Desert is locked, with its lock shown and its thumbnail grey.
        assertEquals(View.INVISIBLE, cell(store, "Ocean").findViewById(R.id.lock).getVisibility());
        assertFalse(isGrey(cell(store, "Ocean")));
        assertEquals(View.VISIBLE, cell(store, "Desert").findViewById(R.id.lock).getVisibility());
        assertTrue(isGrey(cell(store, "Desert")));
        // The special background shows its cover and opens nothing.
        assertEquals(View.VISIBLE, cell(store, "Samadhi").findViewById(R.id.lock).getVisibility());
        // Only the centre pixels are compared, so the cover and the thumbnail bitmaps may differ
        // in size.
        assertEquals(centre(BitmapFactory.decodeResource(store.getResources(), R.drawable.store_background_hidden_image_cover)),
                centre(thumbnail(cell(store, "Samadhi"))));
        cell(store, "Samadhi").performClick();
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void unlockChargesKarmaSavesAndOffersTheBackground() throws InterruptedException {
        // 7 karma covers Desert's price of 5 and leaves 2, the value checked after the unlock and
        // again after the restart.
        giveKarma(7);
        StoreActivity store = openStore();
        StoreBackgroundDetailActivity detail = openDetail(store, "Desert");
        StoreButton button = (StoreButton) detail.findViewById(R.id.store_button);
        assertEquals("5", button.getText().toString());

        button.performClick();
        // Nothing is charged until the dialog's positive button, labelled Unlock, is clicked.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE, "Unlock");
        assertEquals("UNLOCKED", button.getText().toString());
        assertFalse(button.isEnabled());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.lock).getVisibility());
        assertEquals("2", karmaShown(detail));

        returnToStore(store, detail);
        assertEquals(View.INVISIBLE, cell(store, "Desert").findViewById(R.id.lock).getVisibility());
        assertFalse(isGrey(cell(store, "Desert")));
        // With every other background unlocked the special one can be opened.
        assertTrue(isGrey(cell(store, "Samadhi")));
        cell(store, "Samadhi").performClick();
        assertEquals(StoreBackgroundDetailActivity.class.getName(),
                shadowOf(store).getNextStartedActivity().getComponent().getClassName());

        // After a restart the practice options offer it.
        TestSupport.resetPoseManager();
        // Karma has to survive the reset: 7 - 5 = 2.
        assertEquals(2, PoseManager.getInstance(home).getKarmaPoints());
        Intent options = new Intent(home, PracticeOptionsActivity.class).putExtra("practiceName", "ocean");
        Activity practiceOptions = Robolectric.buildActivity(PracticeOptionsActivity.class, options).setup().get();
        Spinner environments = (Spinner) practiceOptions.findViewById(R.id.practice_environment_spinner);
        // Polls up to 1000 times, 10 ms each (about 10 s). Sleeping lets work on other threads
        // progress, and idling applies whatever they posted to the main looper; the count below is
        // checked even if the spinner never became enabled.
        for (int i = 0; i < 1000 && !environments.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two environments are expected after one unlock.
        assertEquals(2, environments.getAdapter().getCount());
    }

    @Test
    public void notEnoughKarmaOffersTheKarmaTab() {
        // 4 karma is one short of Desert's price of 5.
        giveKarma(4);
        StoreActivity store = openStore();
        StoreBackgroundDetailActivity detail = openDetail(store, "Desert");
        // Clicking the thumbnail also leads to the purchase path; with too little karma, the
        // dialog that opens has a Yes button that closes the detail screen.
        detail.findViewById(R.id.thumbnail).performClick();
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE, "Yes");
        assertTrue(detail.isFinishing());

        returnToStore(store, detail);
        // Page 1 of the store pager is the Karma tab, and the balance must be unchanged.
        assertEquals(1, ((ViewPager) store.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(4, PoseManager.getInstance(store).getKarmaPoints());
    }

    @Test
    public void eachKarmaActionOpensItsAddressAndGrantsKarmaOnce() {
        StoreActivity store = openStore();
        ((TabLayout) store.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Idling lets the tab change reach the pager and lay out the karma buttons before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        int[] buttons = {R.id.karma_visit_website, R.id.karma_like_us, R.id.karma_follow_us, R.id.karma_review_us};
        // The addresses the VIEW intents must carry, in the same order as the buttons above.
        String[] addresses = {"http://www.app-site.example", "http://www.facebook.com/exampleapp",
                "http://twitter.com/exampleapp", "https://play.google.com/store/apps/details?id=com.pelvevik.yoga"};
        for (int i = 0; i < buttons.length; i++) {
            StoreButton button = (StoreButton) store.findViewById(buttons[i]);
            assertTrue(button.isEnabled());
            button.performClick();
            Intent opened = shadowOf(store).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(addresses[i], opened.getDataString());
            assertFalse(button.isEnabled());
            assertEquals("DONE", button.getText().toString());
            // The balance starts at 0 and each action adds 5, giving 5, 10, 15 and finally 20.
            assertEquals(Integer.toString(5 * (i + 1)), karmaShown(store));
        }

        // Doing it again opens the address but adds nothing.
        store.findViewById(R.id.karma_visit_website).performClick();
        assertEquals("http://www.app-site.example", shadowOf(store).getNextStartedActivity().getDataString());
        assertEquals("20", karmaShown(store));

        TestSupport.resetPoseManager();
        StoreActivity restarted = openStore();
        // The balance of 20 and the disabled review button must both outlast the reset, so
        // completed actions have to be stored.
        assertEquals("20", karmaShown(restarted));
        ((TabLayout) restarted.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(restarted.findViewById(R.id.karma_review_us).isEnabled());
    }

    @Test
    public void chargingNeverGoesBelowZero() {
        PoseManager poseManager = PoseManager.getInstance(home);
        poseManager.grantKarmaPoints(4);
        try {
            // Overcharging is expected to throw junit's AssertionFailedError and leave the balance
            // at 4.
            poseManager.chargeKarmaPoints(5);
            // fail() from org.junit.Assert throws a plain AssertionError, which the catch below
            // does not take, so a charge that returns normally fails the test.
            fail();
        } catch (AssertionFailedError expected) {
        }
        assertEquals(4, poseManager.getKarmaPoints());
        poseManager.chargeKarmaPoints(4);
        assertEquals(0, poseManager.getKarmaPoints());
    }

    private void giveKarma(int points) {
        PoseManager.getInstance(home).grantKarmaPoints(points);
        // Saving right after granting lets the points outlast a later resetPoseManager in the same
        // test.
        PoseManager.getInstance(home).saveUserDefaults(home);
    }

    private StoreActivity openStore() {
        // Uses the intent that Home's store item started, so the menu route is covered too.
        home.onOptionsItemSelected(TestSupport.homeMenuItem(home, R.string.store));
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Replaces storeController, so later detail and return steps act on this store.
        storeController = Robolectric.buildActivity(StoreActivity.class, intent).setup();
        StoreActivity store = storeController.get();
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    private StoreBackgroundDetailActivity openDetail(StoreActivity store, String name) {
        cell(store, name).performClick();
        Intent intent = shadowOf(store).getNextStartedActivity();
        // Pausing and stopping the store mirrors it being covered by the detail screen;
        // returnToStore restarts it.
        storeController.pause().stop();
        StoreBackgroundDetailActivity detail = Robolectric.buildActivity(StoreBackgroundDetailActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    private void returnToStore(StoreActivity store, StoreBackgroundDetailActivity detail) {
        // receiveResult finds the request under which the store started the detail's intent and
        // calls the store's onActivityResult with the detail's result code and no data.
        shadowOf(store).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        storeController.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickLatestDialog(int which, String label) {
        // The latest shown dialog is used; the label check guards against clicking the wrong one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String karmaShown(Activity activity) {
        // Idles first so that pending updates to the karma text are applied.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.karma_value)).getText().toString();
    }

    private static RecyclerView grid(StoreActivity store) {
        return (RecyclerView) store.findViewById(R.id.recycler_view);
    }

    private static View cell(StoreActivity store, String name) {
        RecyclerView grid = grid(store);
        // Only the grid's laid-out children are searched, so a cell outside the visible area is
        // not found and the AssertionError below is thrown.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView nameView = (TextView) grid.getChildAt(i).findViewById(R.id.name);
            if (nameView.getText().toString().equals(name)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell " + name);
    }

    private static Bitmap thumbnail(View cell) {
        // Assumes the thumbnail holds a BitmapDrawable; any other drawable makes the cast throw.
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
    }

    private static int centre(Bitmap bitmap) {
        // For a 100 by 60 bitmap this reads pixel (50, 30).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static boolean isGrey(View cell) {
        int pixel = centre(thumbnail(cell));
        // A pixel counts as grey when red, green and blue are equal, for example 0xFF808080; alpha
        // is not looked at.
        return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
    }
}
