package com.pelvevik.yoga.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.TestSupport;
import com.pelvevik.yoga.model.PoseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutSettingsTest {

    @Before
    public void freshProcess() {
        // Resets the shared PoseManager so values set in one test, such as the volume choice, do
        // not carry into the next.
        TestSupport.resetPoseManager();
    }

    private static Activity openAbout() {
        // A new Home activity is started on every call, so each test gets its own About screen.
        return HistoryTest.openFromHome(TestSupport.startAtHome().get(), R.string.about);
    }

    /**
     * Walks the view tree depth first and keeps every Button it meets; views that are neither a
     * Button nor a ViewGroup are skipped.
     */
    private static void collectButtons(View view, List<Button> buttons) {
        if (view instanceof Button) {
            buttons.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    @Test
    public void aboutShowsCopyrightWithVersionName() throws Exception {
        Activity about = openAbout();
        // The version is read from the package manager, so the check follows whatever versionName
        // the build carries instead of a fixed string.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertFalse(version.isEmpty());
        String copyright = ((TextView) about.findViewById(R.id.copyright_string)).getText().toString();
        assertTrue(copyright, copyright.contains("version " + version + ","));
    }

    @Test
    public void eachLinkButtonOpensItsAddress() {
        Activity about = openAbout();
        List<Button> buttons = new ArrayList<>();
        collectButtons(about.findViewById(R.id.copyright_string).getRootView(), buttons);
        List<String> addresses = new ArrayList<>();
        for (Button button : buttons) {
            // Tell-a-friend starts a send intent rather than a view intent, so it is tested on its
            // own below.
            if (button.getId() != R.id.tell_a_friend) {
                button.performClick();
                // getNextStartedActivity removes the intent it returns, so each click's intent is
                // read before the next click; a button that started nothing would give null and
                // fail at getAction.
                Intent intent = shadowOf(about).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                addresses.add(intent.getDataString());
            }
        }
        // Exactly four link buttons are expected, so adding another Button to the screen would
        // break this count.
        assertEquals(4, addresses.size());
        assertTrue(addresses.contains("http://www.app-site.example"));
        assertTrue(addresses.contains("http://www.studio-site.example"));
        assertTrue(addresses.contains("http://www.facebook.com/exampleapp"));
        assertTrue(addresses.contains("http://twitter.com/exampleapp"));
    }

    @Test
    public void tellAFriendSendsTheRecommendation() {
        Activity about = openAbout();
        about.findViewById(R.id.tell_a_friend).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(about.getString(R.string.app_name), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the recommendation string, a blank line, then the app's site address with a
        // trailing slash.
        assertEquals(about.getString(R.string.check_out_this_great_yoga_application_) + "\n\nhttp://www.app-site.example/",
                intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens Settings from Home, taps its Volume entry and returns the dialog. */
    private static AlertDialog openVolumeDialog(HomeActivity home) {
        Activity settings = HistoryTest.openFromHome(home, R.string.settings);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        // The row is built from the adapter to read its title; the same row is then passed to
        // performItemClick.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(settings.getString(R.string.volume), ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        list.performItemClick(row, 0, 0);
        // Runs the posted click handling so the dialog exists before getLatestDialog is asked for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void volumeDialogSavesWhatThePlayerUses() {
        HomeActivity home = TestSupport.startAtHome().get();
        AlertDialog dialog = openVolumeDialog(home);
        CheckBox voiceOn = (CheckBox) dialog.findViewById(R.id.voice_volume_enabled);
        SeekBar voiceVolume = (SeekBar) dialog.findViewById(R.id.voice_volume);
        assertTrue(voiceOn.isChecked()); // first start: both on at half volume
        assertEquals(50, voiceVolume.getProgress());

        // Unchecking voice disables its seek bar but leaves its progress at 50, which is why the
        // voice volume still reads 0.5 after saving.
        voiceOn.performClick();
        assertFalse(voiceVolume.isEnabled());
        ((SeekBar) dialog.findViewById(R.id.music_volume)).setProgress(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PoseManager pm = PoseManager.getInstance(home);
        assertFalse(pm.isMasterVoiceOn());
        assertTrue(pm.isMasterMusicOn());
        // Seek bar progress maps to a volume as progress divided by 100, so 30 becomes 0.3.
        assertEquals(0.3f, pm.getMasterMusicVolume(), 0.001f);
        assertEquals(0.5f, pm.getMasterVoiceVolume(), 0.001f);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        // The defaults passed here differ from the expected values, so these checks only pass if
        // the dialog really stored something.
        assertFalse(prefs.getBoolean("voiceOn", true));
        assertEquals(0.3f, prefs.getFloat("musicVolume", 0), 0.001f);

        // After a restart the dialog shows the saved choice.
        TestSupport.resetPoseManager();
        // The same Home activity is reused; the dialog must now take its state from the saved
        // preferences, not from memory.
        dialog = openVolumeDialog(home);
        assertFalse(((CheckBox) dialog.findViewById(R.id.voice_volume_enabled)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.music_volume_enabled)).isChecked());
        assertEquals(30, ((SeekBar) dialog.findViewById(R.id.music_volume)).getProgress());
    }
}
