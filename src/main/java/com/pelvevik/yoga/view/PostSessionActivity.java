/*
 * Shows the summary screen after a yoga session, built from the last entry in the pose manager's
 * history: the finished practice's name, calories burned, karma points earned and the running
 * karma total. Done and Back both clear the in-progress session, save user defaults and return to
 * the home screen. Share builds a social message from the rounded session length and opens a share
 * picker.
 */
package com.pelvevik.yoga.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.HistoryEntry;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.model.Practice;
import com.pelvevik.yoga.social.FB;
import com.pelvevik.yoga.social.SocialMessage;
import com.pelvevik.yoga.social.SocialPickerFactory;

import java.util.List;

public class PostSessionActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            // The mask limits the change to the home-as-up bit, and the inverted value has that
            // bit cleared, so the up arrow is turned off while other display options stay as they
            // were.
            actionBar.setDisplayOptions(~ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }

        setContentView(R.layout.post_session);

        PoseManager poseManager = PoseManager.getInstance(this);
        List<HistoryEntry> historyEntries = poseManager.getHistoryEntries();
        // With no history there is nothing to summarise, so the screen leaves at once through the
        // same path as the Done button.
        if (historyEntries.size() == 0) {
            Log.i("PocketYoga", "Error: no history entries");
            onBackPressed();
        } else {
            // The last entry in the list is taken as the session just finished.
            HistoryEntry entry = historyEntries.get(historyEntries.size() - 1);

            Practice practice = poseManager.getPractice(entry.getSessionDescription().getPracticeName());
            // If the practice named in the entry is not found, the congratulation text is left as
            // the layout sets it.
            if (practice != null) {
                String practiceName = PoseManager.getLocalizedNameForPractice(this, practice);
                ((TextView) findViewById(R.id.congrats_message)).setText("You have completed your " + practiceName + " practice!");
            }

            // Minutes are rounded up, so a 12.2-minute session counts as 13 for both the karma
            // points and the share message.
            int minutes = (int) Math.ceil(entry.getDurationInMinutes());
            int karmaPointsEarned = poseManager.computeKarmaPointsEarnedForPracticeDuration(minutes);
            int karmaPointsTotal = poseManager.getKarmaPoints();
            int caloriesBurned = entry.getCaloriesBurned();
            
            ((TextView) findViewById(R.id.calories_burned)).setText(Integer.toString(caloriesBurned));
            ((TextView) findViewById(R.id.karma_points_earned)).setText(Integer.toString(karmaPointsEarned));
            ((TextView) findViewById(R.id.karma_points_total)).setText(Integer.toString(karmaPointsTotal));

            findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Resources res = getResources();
                    String message = res.getString(R.string.i_ve_just_completed_a____minute_yoga_practice_in____, Integer.toString(minutes), "Pocket Yoga");
                    
                    SocialMessage socialMessage = new SocialMessage();
                    socialMessage.setAnalyticsEventDescription("User has shared progress");
                    socialMessage.setDefaultSubject(res.getString(R.string.app_name));
                    socialMessage.setDefaultBody(message + "\n\n" + getString(R.string.share_url));
                    socialMessage.setTwitterMessage(message + " " + getString(R.string.share_url));
                    socialMessage.setFacebookMessage(message);
                    SocialPickerFactory.createDialog(PostSessionActivity.this, R.string.share, socialMessage).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        PoseManager poseManager = PoseManager.getInstance(this);
        // The in-progress session is cleared before user defaults are saved, so the saved state no
        // longer holds the finished session.
        poseManager.clearInProgressSessionDescription();
        poseManager.saveUserDefaults(this);

        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing home screen to the front and drops the
        // activities above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is handed to the Facebook helper, and the superclass is not
        // called.
        FB.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
