/*
 * Base for the app's screens: turns the action bar's home button into an up arrow that acts as
 * Back, and opens and closes an analytics session in onStart and onStop.
 */
package com.pelvevik.yoga.view;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.pelvevik.yoga.Analytics;

public abstract class BaseActivity extends AppCompatActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setHomeButtonEnabled(true);
			// The mask limits the change to DISPLAY_HOME_AS_UP, so other display options stay as
			// they are.
			ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		}
	}

	public void onStart() {
		super.onStart();

		Analytics.startSession(this);
	}

	public void onStop() {
		super.onStop();

		Analytics.endSession(this);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

}
