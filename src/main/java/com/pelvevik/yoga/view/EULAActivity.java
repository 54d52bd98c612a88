/*
 * License screen built on AppCompatActivity rather than BaseActivity, so it makes the analytics
 * session calls itself; agreeing records and saves the agreement, then moves on to the home
 * screen.
 */
package com.pelvevik.yoga.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelvevik.yoga.Analytics;
import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.PoseManager;

public class EULAActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eula);

		findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {

			public void onClick(View target) {
				PoseManager pm = PoseManager.getInstance(EULAActivity.this);

				// Indicate that they agreed to the license
				pm.setLicenseAgreementAgreed(true);
				pm.saveUserDefaults(EULAActivity.this);

				Intent intent = new Intent(EULAActivity.this, HomeActivity.class);
				startActivity(intent);

				// Finishing removes the license screen from the back stack, so Back from the home
				// screen does not return to it.
				finish(); // close this activity now
			}

		});

	}

	public void onStart() {
		super.onStart();
		Analytics.startSession(this);
	}

	public void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}

}
