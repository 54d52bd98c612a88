/*
 * Base for screens that use support-library Fragments, repeating AbstractActivity's behaviour: the
 * home button is enabled, the analytics session follows onStart and onStop, Home returns to
 * HomeActivity, and Back finishes the screen. Changes to one class usually need the same change in
 * the other.
 */
package com.pelvevik.yoga.view;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.Window;

import com.pelvevik.yoga.Analytics;

/**
 * The base class for all FragmentActivities (which are necessary for any Activities using Fragments).
 * Handles actionbar stuff.
 * Also handles analytics.
 */
public class AbstractFragmentActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only API 14 and above get the home button, as set by @TargetApi on setupHomeButton.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setupHomeButton();
        }

        // Pre-Honeycomb devices have no action bar, so their title bar is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        super.onCreate(savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();
        // onStart and onStop pair the session start and end, giving one session per visible
        // period.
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
        // A theme without an action bar gives null here, and setup is skipped.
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
                // Brings an existing HomeActivity to the front and clears everything above it
                // instead of creating another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                done = true;
                break;
            default:
                // Items this class does not handle are passed to FragmentActivity.
                done = super.onOptionsItemSelected(item);
                break;
        }

        return done;
    }


    @Override
    public void onBackPressed() {
        // Back always finishes this Activity directly, skipping any fragment back stack.
        this.finish();
    }

}
