package com.pelvevik.yoga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.view.EULAActivity;
import com.pelvevik.yoga.view.HomeActivity;
import com.pelvevik.yoga.view.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** Shared steps of the tests: the app's start as a user goes through it. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Drops the PoseManager singleton, as a process restart does; the next use reloads data and preferences. */
    public static void resetPoseManager() {
        try {
            Field instance = PoseManager.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, letting background tasks finish, until the activity starts another one. */
    public static Intent waitForNextStarted(Activity activity) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " started nothing");
    }

    /** Builds and shows the activity that an intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A start as the user sees it: Splash, then the licence screen on a first start (tapping Agree), then Home.
     * Each screen that finished on the way is stopped and destroyed, as the system does.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<HomeActivity> startAtHome() {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(SplashActivity.class).setup();
        while (!(screen.get() instanceof HomeActivity)) {
            if (screen.get() instanceof EULAActivity) {
                screen.get().findViewById(R.id.agree).performClick();
            }
            ActivityController<? extends Activity> next = launch(waitForNextStarted(screen.get()));
            screen.pause().stop().destroy();
            screen = next;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return (ActivityController<HomeActivity>) screen;
    }

    /** Home's menu item with that title, from its activity menu or from its own toolbar, as Home places them. */
    public static MenuItem homeMenuItem(HomeActivity home, int title) {
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        for (Menu m : new Menu[] {menu, ((Toolbar) home.findViewById(R.id.toolbar)).getMenu()}) {
            for (int i = 0; i < m.size(); i++) {
                if (m.getItem(i).getTitle().toString().equals(home.getString(title))) {
                    return m.getItem(i);
                }
            }
        }
        throw new AssertionError("no menu item " + home.getString(title));
    }

    /** The text that a TextView inside the view shows. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text that a TextView of the screen shows. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }
}
