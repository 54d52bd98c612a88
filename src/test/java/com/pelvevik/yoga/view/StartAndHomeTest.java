/*
 * Robolectric tests of the app's start-up path and of the Home screen. Each test starts from a
 * PoseManager reset through TestSupport, drives activities with ActivityController and follows
 * navigation by reading the next started Intent: on first start Splash leads to the licence screen
 * and then Home, and on later starts it goes straight to Home. The Home tests check the practice
 * pager, its page indicator, the state kept across a stop and a restore, the menu entries and the
 * lines logged under the "Analytics" tag. The main looper is idled after interactions so that
 * posted work runs before the asserts.
 */
package com.pelvevik.yoga.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.TestSupport;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.model.SessionDescription;
import com.pelvevik.yoga.util.Resources;
import com.pelvevik.yoga.view.settings.SettingsActivity;
import com.pelvevik.yoga.view.store.StoreActivity;
import com.pelvevik.yoga.view.util.ViewPagerIndicatorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {

    /**
     * Runs before each test so that every test begins from the PoseManager state that
     * TestSupport.resetPoseManager leaves, not from what an earlier test changed.
     */
    @Before
    public void freshProcess() {
        TestSupport.resetPoseManager();
    }

    @Test
    public void firstStartShowsLicenceAndAgreeingOpensHome() {
        // setup() takes the activity through create, start and resume, so Splash has already
        // started the next screen and is expected to be finishing.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = TestSupport.waitForNextStarted(splash);
        assertEquals(EULAActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Five practices, the same count the Home pager test expects one page each for.
        assertEquals(5, PoseManager.getInstance(splash).getPractices().size());

        Activity eula = TestSupport.launch(next).get();
        eula.findViewById(R.id.agree).performClick();
        assertEquals(HomeActivity.class.getName(), TestSupport.waitForNextStarted(eula).getComponent().getClassName());
        // Agreeing has to store the flag in the default shared preferences as well as start Home.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(eula).getBoolean("licenseAgreementAgreed", false));
    }

    @Test
    public void laterStartGoesStraightHome() {
        TestSupport.startAtHome();
        // The reset between these two calls lets Splash start against a fresh PoseManager while
        // what startAtHome stored remains, so its route to Home has to come from that stored
        // state.
        TestSupport.resetPoseManager();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), TestSupport.waitForNextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void homeShowsOnePagePerPracticeAndRemembersThePage() {
        ActivityController<HomeActivity> controller = TestSupport.startAtHome();
        HomeActivity home = controller.get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());

        // Expected page order; the first three pages list three lengths and the two sun
        // salutations show "(various)".
        String[] names = {"Ocean", "Desert", "Mountain", "Sun Salutation A", "Sun Salutation B"};
        for (int page = 0; page < 5; page++) {
            View pageView = ((HomeActivity.PracticeFragment) pager.getAdapter().instantiateItem(pager, page)).getView();
            assertEquals(names[page], ((TextView) pageView.findViewById(R.id.practice_name)).getText().toString());
            // The lengths are joined by two spaces, a bullet (U+2022) and two spaces, so any
            // change to that separator fails here.
            assertEquals(page < 3 ? "30 min  \u2022  45 min  \u2022  60 min" : "(various)",
                    ((TextView) pageView.findViewById(R.id.practice_description)).getText().toString());
            assertNotNull(((ImageView) pageView.findViewById(R.id.pose_image)).getDrawable());
        }

        // A swipe reports its scroll to the page listener, which moves the indicator.
        pager.beginFakeDrag();
        // Dragging left by 70% of the pager width is far enough for the pager to settle on page 1
        // once the drag ends.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        // Idling runs the settle scroll and the listener callbacks queued on the main looper
        // before the indicator is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPagerIndicatorView indicator = (ViewPagerIndicatorView) home.findViewById(R.id.indicator);
        assertEquals(1, indicator.getCurrentPage());

        pager.setCurrentItem(3, false);
        // A full stop and restart cycle, after which both the pager and the indicator must still
        // be on page 3.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(3, indicator.getCurrentPage());

        // Saved with its pages (as before Android 9, the state is saved before the screen stops) and
        // restored in a new process, Home shows the current page at full alpha and the others at half.
        Bundle saved = new Bundle();
        // The Bundle filled here is passed to setup(saved) below, so the new HomeActivity is
        // created from it.
        controller.pause().saveInstanceState(saved).stop().destroy();
        TestSupport.resetPoseManager();
        pager = (ViewPager) Robolectric.buildActivity(HomeActivity.class).setup(saved).get().findViewById(R.id.pager);
        // Advances the main looper clock by 500 ms and runs the work that falls due, so delayed
        // changes to page alpha have taken effect before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        for (int page = 0; page < 5; page++) {
            View pageView = ((HomeActivity.PracticeFragment) pager.getAdapter().instantiateItem(pager, page)).getView();
            // A delta of 0 demands exactly 1 for page 3 and exactly 0.5 for every other page.
            assertEquals(page == 3 ? 1f : .5f, pageView.getAlpha(), 0f);
        }
    }

    @Test
    public void screenSizeIsMeasuredWithoutTurningTheScreen() {
        HomeActivity home = TestSupport.startAtHome().get();
        int requested = home.getRequestedOrientation();
        // Robolectric's default device configuration must come out as 320 by 470 dp, with the
        // requested orientation left as it was.
        assertEquals(new PointF(320, 470), Resources.getScreenSizeDp(home));
        assertEquals(requested, home.getRequestedOrientation());
    }

    @Test
    public void homeMenuOpensEveryScreen() {
        HomeActivity home = TestSupport.startAtHome().get();
        // The in-progress item starts hidden; the last step of this test makes it visible.
        assertFalse(TestSupport.homeMenuItem(home, R.string.in_progress).isVisible());

        // Each row pairs a menu title string with the activity class that its item must start.
        Object[][] screens = {{R.string.poses, PoseDictionaryActivity.class}, {R.string.store, StoreActivity.class},
                {R.string.settings, SettingsActivity.class}, {R.string.history, HistoryActivity.class},
                {R.string.about, AboutActivity.class}};
        for (Object[] screen : screens) {
            // A true return marks the item as handled.
            assertTrue(home.onOptionsItemSelected(TestSupport.homeMenuItem(home, (Integer) screen[0])));
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
            // Each started screen is also built and taken down to destroy, so its own lifecycle
            // runs without throwing.
            TestSupport.launch(intent).pause().stop().destroy();
        }

        PoseManager.getInstance(home).grantKarmaPoints(7);
        home.onOptionsItemSelected(TestSupport.homeMenuItem(home, R.string.karma));
        shadowOf(Looper.getMainLooper()).idle();
        // Karma opens a dialog fragment tagged karma_popup instead of an activity; the idle above
        // lets its transaction commit so that its view exists.
        DialogFragment karma = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("karma_popup");
        assertEquals("7", ((TextView) karma.getView().findViewById(R.id.karma_value)).getText().toString());

        // Loading any session description, even an empty one, must make the item visible without
        // the menu being selected again.
        PoseManager.getInstance(home).loadInProgressSessionDescription(new SessionDescription());
        assertTrue(TestSupport.homeMenuItem(home, R.string.in_progress).isVisible());
    }

    @Test
    public void everyScreenReportsItsStartAndStopToAnalytics() {
        // Clears the log lines of earlier tests so that only this test's Analytics lines are
        // counted.
        ShadowLog.clear();
        ActivityController<HomeActivity> home = TestSupport.startAtHome();
        // Home is stopped before counting so that its end of session is among the three expected.
        home.pause().stop();
        int starts = 0;
        int ends = 0;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Analytics")) {
            // Only the message prefixes are matched, so the class name and the open count logged
            // after them do not matter.
            starts += log.msg.startsWith("start session") ? 1 : 0;
            ends += log.msg.startsWith("end session") ? 1 : 0;
        }
        // Splash, the licence screen and Home each open and close one session.
        assertEquals(3, starts);
        assertEquals(3, ends);
    }
}
