/*
 * Base Activity that sets up the action bar's home button, starts and ends an analytics session
 * with each start and stop, and sends Home presses back to HomeActivity. Back simply finishes the
 * screen.
 */
package com.pelvevik.yoga.view;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import com.pelvevik.yoga.Analytics;

/**
 * The base class for all Activities.
 * Handles actionbar stuff.
 * Also handles analytics.
 */
public class AbstractActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The home button is only set up on API 14 and above, which matches the @TargetApi level
        // on setupHomeButton.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setupHomeButton();
        }

        // Below Honeycomb there is no action bar, so the plain title bar is removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        super.onCreate(savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Started in onStart and ended in onStop, so each visible period of the Activity gets
        // exactly one analytics session.
        Analytics.startSession(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        Analytics.endSession(this);
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupHomeButton() {
        ActionBar actionBar = this.getActionBar();
        // getActionBar can return null, for example with a theme that has no action bar, so the
        // setup is skipped then.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, HomeActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already in the task and removes
                // every Activity above it, rather than stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // This Activity is finished too, so it does not stay in the back stack.
                finish();
                done = true;
                break;
            default:
                // All other menu items go to the superclass, whose return value reports whether
                // the item was handled.
                done = super.onOptionsItemSelected(item);
                break;
        }

        return done;
    }


    @Override
    public void onBackPressed() {
        // Back always finishes this Activity directly.
        this.finish();
    }


}
