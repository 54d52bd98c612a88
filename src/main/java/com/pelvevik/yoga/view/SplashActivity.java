/*
 * Splash screen that stays up while the pose data loads, then sends the user on. onCreate starts
 * the Facebook helper and loads the PoseManager singleton in the background. After a short minimum
 * display time it opens the home screen if the licence was accepted, otherwise the EULA screen,
 * and closes itself. Analytics sessions follow onStart and onStop.
 */
package com.pelvevik.yoga.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.pelvevik.yoga.Analytics;
import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.social.FB;

/**
 * Activity for displaying splash screen.
 * 
 */
public class SplashActivity extends AppCompatActivity {
	private static final long DEVELOPMENT_EXPIRATION_DATE = Long.MAX_VALUE;

	/**
	 * Activity/state changes
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

		// Uses the application context, so the helper does not hold on to this short-lived
		// activity.
		FB.getInstance().init(this.getApplicationContext());

		new AsyncTask<Void, Void, Void>() {
			long startTime = 0;

			@Override
			protected Void doInBackground(Void... params) {
				startTime = System.nanoTime();
				// Only builds the singleton; the same instance is fetched again on the main thread
				// after the delay.
				PoseManager.getInstance(SplashActivity.this);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Converts nanoseconds to milliseconds, clamped at zero.
				long startupDurMillis = Math.max(0, (System.nanoTime() - this.startTime) / 1000000l);
				// Makes the splash visible for at least 400 ms. For example, a 150 ms load waits
				// another 250 ms, and a 600 ms load waits 0 ms.
				long delayMillis = Math.max(0, 400 - startupDurMillis);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PoseManager poseManager = PoseManager.getInstance(SplashActivity.this);

						if (poseManager.isLicenseAgreementAgreed()) {
							final Class<? extends Activity> nextActivity = HomeActivity.class;
							final Intent intent = new Intent(SplashActivity.this, nextActivity);
							startActivity(intent);
							// Finishing the splash keeps it out of the back stack, so back from
							// the next screen does not return here.
							finish();
							SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						} else {
							final Class<? extends Activity> nextActivity = EULAActivity.class;
							final Intent intent = new Intent(SplashActivity.this, nextActivity);
							startActivity(intent);
							finish();
							SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
					}
				}, delayMillis);
			}
		}.execute();
	}



	@Override
	public void onStart() {
		super.onStart();
		Analytics.startSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}
}
