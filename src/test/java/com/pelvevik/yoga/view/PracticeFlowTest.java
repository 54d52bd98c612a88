/*
 * End-to-end tests that move through the practice screens by launching, with TestSupport, the
 * intent each screen started, passing through the transition screens in between. The main looper
 * clock is advanced with idle, while loads on worker threads get real time from waitABit. Private
 * player state (the voice SoundPool and the music MediaPlayer) is read by reflection through
 * field() so audio can be checked. Each test starts with a reset PoseManager and a media info
 * provider that lets every shadow MediaPlayer prepare. Sharing is checked through intents and
 * through messages logged under the "Analytics" tag.
 */
package com.pelvevik.yoga.view;

import static com.pelvevik.yoga.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.TestSupport;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.model.SessionPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** The practice flow as a user goes through it: options, preview, player, summary and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Instrumented so that the player's clock (System.nanoTime and currentTimeMillis) follows the looper's clock.
@Config(instrumentedPackages = "com.pelvevik.yoga.model")
public class PracticeFlowTest {
    /**
     * Expected RGB of the centre pixel of the pose image, as returned by poseColor, used to tell
     * which pose is on screen.
     */
    private static final int CHAIR = 0x3d9970;
    private static final int MOUNTAIN_ARMS_UP = 0xe07a5f;

    @Before
    public void freshProcess() {
        TestSupport.resetPoseManager();
        // Every data source the shadow MediaPlayer sees gets a 120000 ms duration and a zero
        // preparation delay; without media info the shadow cannot play the music.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
    }

    @Test
    public void optionsShowThePracticeFillTheSpinnersAndRememberTheChoices() {
        HomeActivity home = TestSupport.startAtHome().get();
        // Page 0 of the Home pager is the Ocean practice.
        PracticeOptionsActivity options = openOptions(home, 0);
        assertEquals("Ocean", text(options, R.id.practice_title));
        assertEquals("A steady standing flow that moves like the tide.", text(options, R.id.practice_description));
        assertEquals("Duration:", text(options, R.id.practice_duration_label));
        assertEquals("[30 minutes, 45 minutes, 60 minutes]", items(spinner(options, R.id.practice_duration_spinner)));
        assertEquals("[Beginner, Intermediate, Expert]", items(spinner(options, R.id.practice_difficulty_spinner)));
        Spinner background = spinner(options, R.id.practice_environment_spinner);
        assertEquals("[Ocean]", items(background));
        // Index 2 is the end drawable in start, top, end, bottom order; the background drop-down
        // row must have one.
        assertNotNull(((TextView) background.getAdapter().getDropDownView(0, null, background)).getCompoundDrawables()[2]);

        spinner(options, R.id.practice_duration_spinner).setSelection(1);
        spinner(options, R.id.practice_difficulty_spinner).setSelection(2);
        // Lets the selection callbacks that store the choices run before the screen is left.
        idle(100);
        options.onBackPressed();
        // Reopening shows the stored choices instead of the defaults.
        options = openOptions(home, 0);
        assertEquals(1, spinner(options, R.id.practice_duration_spinner).getSelectedItemPosition());
        assertEquals(2, spinner(options, R.id.practice_difficulty_spinner).getSelectedItemPosition());

        // A repetitions practice keeps its own choices and labels its counts.
        options = openOptions(home, 3);
        assertEquals("Repetitions:", text(options, R.id.practice_duration_label));
        assertEquals("[1, 3, 5]", items(spinner(options, R.id.practice_duration_spinner)));
        // Still at index 0, so the repetitions practice did not take over page 0's stored duration
        // choice.
        assertEquals(0, spinner(options, R.id.practice_duration_spinner).getSelectedItemPosition());
    }

    @Test
    public void previewShowsTheTimelineWithHoldBadgesLoopMarkersAndKey() {
        PracticeOptionsActivity options = openOptions(TestSupport.startAtHome().get(), 0);
        // At 45 minutes the practice's loop runs twice.
        spinner(options, R.id.practice_duration_spinner).setSelection(1);
        // action() checks that the options screen's only menu item is Preview and returns the
        // intent it started.
        PracticePreviewActivity preview = (PracticePreviewActivity) TestSupport.launch(action(options, "Preview")).get();
        GridView grid = (GridView) preview.findViewById(R.id.gridview);
        // The grid gets its adapter only after a background load; this polls for up to 1000
        // waitABit rounds.
        for (int i = 0; i < 1000 && grid.getAdapter() == null; i++) {
            waitABit();
        }
        int badges = 0;
        String loops = "";
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds each cell fresh with a null convertView, so every position is checked, even
            // those the grid has not laid out.
            View cell = grid.getAdapter().getView(i, null, grid);
            assertNotNull(((ImageView) cell.findViewById(R.id.icon)).getDrawable());
            View badge = cell.findViewById(R.id.duration_container);
            if (badge.getVisibility() == View.VISIBLE) {
                badges++;
                assertTrue(((ImageView) badge.findViewById(R.id.duration_bg)).getDrawable() instanceof NinePatchDrawable);
                // Measures, lays out and draws a badged cell at 300 px wide, so the nine-patch
                // badge has to render under native graphics. A height spec of 0 is UNSPECIFIED.
                cell.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), 0);
                cell.layout(0, 0, 300, cell.getMeasuredHeight());
                cell.draw(new Canvas(Bitmap.createBitmap(300, cell.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            View loop = cell.findViewById(R.id.loop_marker_1);
            // A visible left marker opens a loop and shows its repeat count, and a visible right
            // marker closes it, so "[2]" is a single loop repeated twice.
            if (loop.getVisibility() == View.VISIBLE && loop.findViewById(R.id.loop_marker_left).getVisibility() == View.VISIBLE) {
                loops += "[" + ((TextView) loop.findViewById(R.id.loop_marker_left_text)).getText();
            }
            if (loop.getVisibility() == View.VISIBLE && loop.findViewById(R.id.loop_marker_right).getVisibility() == View.VISIBLE) {
                loops += "]";
            }
        }
        assertTrue(grid.getAdapter().getCount() > 5);
        assertTrue(badges > 0);
        assertEquals("[2]", loops);

        action(preview, "Key");
        idle(100);
        DialogFragment key = (DialogFragment) preview.getSupportFragmentManager().findFragmentByTag("practice_preview_key");
        assertTrue(key.getDialog().isShowing());
        // A click on the key dialog's view dismisses it, and after idle the fragment is gone from
        // the manager.
        key.getView().performClick();
        idle(100);
        assertNull(preview.getSupportFragmentManager().findFragmentByTag("practice_preview_key"));
    }

    @Test
    public void playFollowsTheSessionWithPictureVoiceMusicAndControls() {
        PracticeOptionsActivity options = openOptions(TestSupport.startAtHome().get(), 0);
        options.findViewById(R.id.start_practice).performClick();
        Activity transition = TestSupport.launch(shadowOf(options).getNextStartedActivity()).get();
        // After 900 ms the transition screen has not yet started the player; after 200 ms more it
        // has.
        idle(900);
        assertNull(shadowOf(transition).getNextStartedActivity());
        idle(200);
        ActivityController<YogaActivity> player = TestSupport.launch(shadowOf(transition).getNextStartedActivity());
        YogaActivity yoga = player.get();

        // 3.5 s of looper time into the 30-minute session; both time labels and the progress bar
        // are checked against it.
        idle(3500);
        assertEquals(CHAIR, poseColor(yoga));
        assertEquals("0:03", text(yoga, R.id.ui_cur_time));
        assertEquals("-29:56", text(yoga, R.id.ui_rem_time));
        assertTrue(((ProgressBar) yoga.findViewById(R.id.ui_progress)).getProgress() > 0);
        // The voice SoundPool is reached through SessionPlayer.audioBufferManager.soundPool.
        ShadowSoundPool voice = shadowOf((SoundPool) field(field(player(yoga), "audioBufferManager"), "soundPool"));
        assertTrue(voice.wasResourcePlayed(R.raw.pose_names_py_chair));
        assertTrue(voice.wasResourcePlayed(R.raw.pose_instructions_chair_1));
        MediaPlayer music = (MediaPlayer) field(player(yoga), "musicPlayer");
        assertEquals(R.raw.default_1, shadowOf(music).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music).getState());
        // Music plays at 0.75 times 0.5; after the settings dialog, the second factor becomes
        // 0.45, the value that getMasterVoiceVolume then returns.
        assertEquals(0.75f * 0.5f, shadowOf(music).getLeftVolume(), 0.001f);

        // A tap shows the controls; pause holds the time, play goes on.
        tap(yoga);
        yoga.findViewById(R.id.ui_play).performClick();
        idle(2000);
        assertEquals("0:03", text(yoga, R.id.ui_cur_time));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        yoga.findViewById(R.id.ui_play).performClick();
        idle(1000);
        // Play resumes from the held time and advances about a second in 1 s of looper time.
        assertEquals("0:04", text(yoga, R.id.ui_cur_time));

        // Frames follow the looper's clock here, so the camera's 2 s pans take their time on it.
        ShadowChoreographer.setPaused(true);
        // Next goes to the following position (Chair to Mountain Arms Up, inhaling, at 9:09); previous, right away, back to the start.
        yoga.findViewById(R.id.ui_next).performClick();
        idle(100);
        assertEquals("9:09", text(yoga, R.id.ui_cur_time));
        assertEquals(MOUNTAIN_ARMS_UP, poseColor(yoga));
        assertTrue(voice.wasResourcePlayed(R.raw.general_inhale));
        yoga.findViewById(R.id.ui_prev).performClick();
        idle(100);
        // Previous, pressed right after Next, goes back to the start of the session instead of one
        // position back.
        assertEquals("0:00", text(yoga, R.id.ui_cur_time));
        assertEquals(CHAIR, poseColor(yoga));
        ShadowChoreographer.setPaused(false);

        // The volume slider sets the media volume.
        AudioManager audio = (AudioManager) yoga.getSystemService(Context.AUDIO_SERVICE);
        SeekBar slider = (SeekBar) yoga.findViewById(R.id.ui_volume);
        press(slider, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(slider.getProgress() > 0);
        // One key step moves the slider off zero, and the media stream volume follows its progress
        // exactly.
        assertEquals(slider.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The settings dialog shows the calories overlay and sets the music and voice levels.
        View overlay = yoga.findViewById(R.id.calories_overlay);
        // The calories overlay starts hidden.
        assertEquals(0f, overlay.getAlpha(), 0f);
        yoga.findViewById(R.id.ui_volume_controls).performClick();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.ui_calories_burned).performClick();
        press((SeekBar) settings.findViewById(R.id.ui_music_volume), KeyEvent.KEYCODE_DPAD_LEFT);
        press((SeekBar) settings.findViewById(R.id.ui_voice_volume), KeyEvent.KEYCODE_DPAD_LEFT);
        settings.dismiss();
        // 4 s is enough for the overlay to fade in fully after the dialog closes.
        idle(4000);
        assertEquals(1f, overlay.getAlpha(), 0f);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(yoga).getBoolean("overlay_calories_enabled", false));
        assertEquals(0.45f, PoseManager.getInstance(yoga).getMasterVoiceVolume(), 0.001f);
        music = (MediaPlayer) field(player(yoga), "musicPlayer");
        assertEquals(0.75f * 0.45f, shadowOf(music).getLeftVolume(), 0.001f);

        // Controls hidden by a tap while paused show fully, and work, when the user comes back to the player.
        yoga.findViewById(R.id.ui_play).performClick();
        tap(yoga);
        // The lifecycle round trip of leaving the player and coming back to it.
        player.pause().stop().restart().start().resume();
        assertEquals(1f, yoga.findViewById(R.id.ui_top).getAlpha(), 0f);
        assertEquals(1f, yoga.findViewById(R.id.ui_bottom).getAlpha(), 0f);
        yoga.findViewById(R.id.ui_play).performClick();
        assertTrue(player(yoga).isPlaying());

        // Pause tapped while the controls slowly fade out (1 s, frame by frame on the looper's clock) keeps them shown.
        ShadowChoreographer.setPaused(true);
        // 45 steps of 100 ms with frames paused: the controls' automatic fade-out has started, so
        // their alpha is below 1.
        for (int i = 0; i < 45; i++) {
            idle(100);
        }
        assertTrue(yoga.findViewById(R.id.ui_bottom).getAlpha() < 1f);
        yoga.findViewById(R.id.ui_play).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, yoga.findViewById(R.id.ui_bottom).getVisibility());
        assertEquals(1f, yoga.findViewById(R.id.ui_bottom).getAlpha(), 0f);
    }

    @Test
    public void backLeavesTheSessionInProgressAndQuitClearsIt() {
        HomeActivity home = TestSupport.startAtHome().get();
        // start() taps Start on page 0's options and returns the player's controller.
        ActivityController<YogaActivity> player = start(openOptions(home, 0));
        tap(player.get());
        player.get().findViewById(R.id.ui_next).performClick();
        idle(2000);
        // Back keeps the session. The controller's pause, stop and destroy then finish tearing the
        // activity down.
        player.get().onBackPressed();
        player.pause().stop().destroy();
        // Next jumped to 9:09 (549 s), and about 2 s of play since then gives close to 551.3 s
        // saved as the in-progress time.
        assertEquals(551.3f, PoseManager.getInstance(home).getInProgressSessionCurrentTime(), 0.1f);

        // Back led through a transition to Home.
        home = (HomeActivity) follow(player.get());
        MenuItem inProgress = TestSupport.homeMenuItem(home, R.string.in_progress);
        assertTrue(inProgress.isVisible());
        home.onOptionsItemSelected(inProgress);
        YogaActivity yoga = (YogaActivity) follow(home);
        idle(100);
        // The resumed session continues from the saved time, shown as 9:11.
        assertEquals("9:11", text(yoga, R.id.ui_cur_time));
        assertEquals(MOUNTAIN_ARMS_UP, poseColor(yoga));

        // Quitting a paused session clears it for a later start too.
        tap(yoga);
        yoga.findViewById(R.id.ui_play).performClick();
        yoga.findViewById(R.id.ui_quit_practice).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(PoseManager.getInstance(yoga).hasSession());
        assertFalse(TestSupport.homeMenuItem((HomeActivity) follow(yoga), R.string.in_progress).isVisible());
        // Resetting PoseManager, as a new process would, shows that the session was cleared from
        // stored state and not only from memory.
        TestSupport.resetPoseManager();
        assertFalse(TestSupport.homeMenuItem(TestSupport.startAtHome().get(), R.string.in_progress).isVisible());
    }

    @Test
    public void finishingShowsTheSummaryRecordsHistoryAndGrantsKarma() {
        HomeActivity home = TestSupport.startAtHome().get();
        YogaActivity yoga = start(openOptions(home, 0)).get();
        // 10 s of play lets the calories overlay count a value above zero.
        idle(10000);
        PostSessionActivity summary = finish(yoga);

        assertEquals("You have completed your Ocean practice!", text(summary, R.id.congrats_message));
        // The calories that the player's overlay counted while the session played.
        assertTrue(Integer.parseInt(text(yoga, R.id.calories_value_label)) > 0);
        assertEquals(text(yoga, R.id.calories_value_label), text(summary, R.id.calories_burned));
        // A fresh PoseManager starts with no karma, so the points earned and the total are both 2.
        assertEquals("2", text(summary, R.id.karma_points_earned));
        assertEquals("2", text(summary, R.id.karma_points_total));
        PoseManager poseManager = PoseManager.getInstance(summary);
        assertEquals(1, poseManager.getHistoryEntries().size());
        assertEquals("ocean", poseManager.getHistoryEntries().get(0).getSessionDescription().getPracticeName());
        assertEquals(2, poseManager.getKarmaPoints());

        summary.findViewById(R.id.done).performClick();
        Intent intent = shadowOf(summary).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // Done returns to Home with no in-progress session left.
        assertFalse(TestSupport.homeMenuItem((HomeActivity) TestSupport.launch(intent).get(), R.string.in_progress).isVisible());
    }

    @Test
    public void shareListsPlainTextAppsAndRoutesTwitterFacebookAndOthers() {
        HomeActivity home = TestSupport.startAtHome().get();
        // Registers three apps that handle ACTION_SEND for text/plain. Each label is the package
        // name without its first segment, so "com.twitter.android" is listed as "twitter.android".
        for (String app : new String[] {"com.example.mail", "com.twitter.android", "com.facebook.katana"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.name = app + ".ShareActivity";
            info.activityInfo.packageName = app;
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = app;
            info.nonLocalizedLabel = app.substring(app.indexOf('.') + 1);
            shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        // Page 3 is a repetitions practice at its default first choice, which the share message
        // reports as a 1 minute practice.
        PostSessionActivity summary = finish(start(openOptions(home, 3)).get());
        String message = "I've just completed a 1 minute yoga practice in ";
        String url = summary.getString(R.string.share_url);
        // Clears the log so that logged() sees only events from the shares below.
        ShadowLog.clear();

        // Facebook first, then Twitter, then the rest by name.
        ListView list = openShare(summary);
        String labels = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels += " " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label)).getText();
        }
        // The mail app, registered first, is listed last, after Facebook and then Twitter.
        assertEquals(" facebook.katana twitter.android example.mail", labels);

        // Position 2 is the mail app in the order checked above.
        list.performItemClick(null, 2, 2);
        Intent mail = shadowOf(summary).getNextStartedActivity();
        assertEquals("com.example.mail", mail.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Yoga", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(message));
        // Other apps get a subject, and the text ends "!", a blank line and the URL; Twitter gets
        // no subject and a single space before the URL.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("!\n\n" + url));

        openShare(summary).performItemClick(null, 1, 1);
        Intent twitter = shadowOf(summary).getNextStartedActivity();
        assertEquals("com.twitter.android", twitter.getComponent().getPackageName());
        assertFalse(twitter.hasExtra(Intent.EXTRA_SUBJECT));
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).startsWith(message));
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).endsWith("! " + url));

        // Facebook's share dialog; only its successful result is recorded.
        openShare(summary).performItemClick(null, 0, 0);
        // The Facebook dialog is started for a result, unlike the other two shares.
        Intent facebook = shadowOf(summary).getNextStartedActivityForResult().intent;
        assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
        assertFalse(logged("Facebook: User has shared progress"));
        // Only a RESULT_OK result logs the Facebook share event.
        shadowOf(summary).receiveResult(facebook, Activity.RESULT_OK, null);
        assertTrue(logged("Facebook: User has shared progress"));
        // The mail and Twitter shares were logged as soon as they were started.
        assertTrue(logged("Social (com.example.mail): User has shared progress"));
        assertTrue(logged("Twitter: User has shared progress"));
    }

    // ---------------------------------------------------------------------------------------

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs everything that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Lets a background load finish: runs the looper a little and gives the worker thread time. */
    private static void waitABit() {
        // 50 ms on the looper and 10 ms of real sleep each round, so work posted from worker
        // threads is delivered.
        idle(50);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Spinner spinner(Activity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    /**
     * Formats the spinner's items the way List.toString does, for comparison with literal lists.
     */
    private static String items(Spinner spinner) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < spinner.getCount(); i++) {
            s.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
        }
        return s.append("]").toString();
    }

    /** Picks the screen's only action, checking its title, and returns what it started. */
    private static Intent action(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Only item 0 is checked and chosen, so this relies on the screen having a single action.
        assertEquals(title, menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        // Returns the intent the activity started, which the caller then launches itself.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps a practice's page on Home and waits until its options have loaded. */
    private static PracticeOptionsActivity openOptions(HomeActivity home, int page) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // instantiateItem gives the page's fragment, whose view holds the practice image button.
        View pageView = ((HomeActivity.PracticeFragment) pager.getAdapter().instantiateItem(pager, page)).getView();
        pageView.findViewById(R.id.pose_image_button).performClick();
        PracticeOptionsActivity options = (PracticeOptionsActivity) TestSupport.launch(shadowOf(home).getNextStartedActivity()).get();
        // Start stays disabled until the options have loaded; this polls for up to 1000 waitABit
        // rounds.
        for (int i = 0; i < 1000 && !options.findViewById(R.id.start_practice).isEnabled(); i++) {
            waitABit();
        }
        return options;
    }

    /** Taps Start and follows the transition into the player. */
    private static ActivityController<YogaActivity> start(PracticeOptionsActivity options) {
        options.findViewById(R.id.start_practice).performClick();
        Activity transition = TestSupport.launch(shadowOf(options).getNextStartedActivity()).get();
        // The transition screen starts the player after a delay, so TestSupport waits for that
        // intent before launching it.
        return TestSupport.launch(TestSupport.waitForNextStarted(transition));
    }

    /** Follows a transition that the activity started to the screen after it. */
    private static Activity follow(Activity activity) {
        // Two hops: the transition screen the activity started, and then the screen that the
        // transition starts.
        Activity transition = TestSupport.launch(TestSupport.waitForNextStarted(activity)).get();
        return TestSupport.launch(TestSupport.waitForNextStarted(transition)).get();
    }

    /** Taps Next until the session ends, then follows the transition to the summary. */
    private static PostSessionActivity finish(YogaActivity yoga) {
        tap(yoga);
        // At most 50 presses, stopping as soon as the player is finishing; a session longer than
        // that would reach follow() unfinished.
        for (int i = 0; i < 50 && !yoga.isFinishing(); i++) {
            yoga.findViewById(R.id.ui_next).performClick();
            idle(100);
        }
        return (PostSessionActivity) follow(yoga);
    }

    /** A tap on the scene, which shows the player's controls. */
    private static void tap(Activity activity) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point (200, 300) are taken as a tap on the scene.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 300, 0));
        // 300 ms lets the controls finish appearing before the caller uses them.
        idle(300);
    }

    private static void press(SeekBar seekBar, int keyCode) {
        // Calls onKeyDown directly, which moves the bar by one key step.
        seekBar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static int poseColor(YogaActivity yoga) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) yoga.findViewById(R.id.pose)).getDrawable()).getBitmap();
        // Masks off the alpha byte so the pixel can be compared with the RGB constants.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
    }

    private static SessionPlayer player(YogaActivity yoga) {
        return (SessionPlayer) field(yoga, "sessionPlayer");
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at fields declared by the object's own class, not those
            // of its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    private static ListView openShare(PostSessionActivity summary) {
        summary.findViewById(R.id.share).performClick();
        // The share button shows the picker as the latest dialog, and its list holds the apps in
        // order.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        return picker.getListView();
    }

    private static boolean logged(String event) {
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Analytics")) {
            // Analytics messages are logged as "event " followed by the event text.
            if (log.msg.equals("event " + event)) {
                return true;
            }
        }
        return false;
    }
}
