/*
 * Shows a version line and wires four buttons that each log an analytics event and open a web
 * address. A tell-a-friend button logs an event and sends a plain-text share intent.
 */
package com.pelvevik.yoga.view;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.yoga.Analytics;
import com.pelvevik.yoga.R;

public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		TextView copyrightTextView = (TextView) findViewById(R.id.copyright_string);
		// The version comes from getVersionName, so it is blank if the package cannot be found.
		String copyrightString = "Pocket Yoga\u00AE version " + getVersionName() + ", \u00A9 2016 Example Studio LLC";
		copyrightTextView.setText(copyrightString);

		setupUri(findViewById(R.id.visit_pocket_yoga), "http://www.app-site.example", "Pocket Yoga Website Visited");
		setupUri(findViewById(R.id.visit_gaia_flow_yoga), "http://www.studio-site.example", "GFY Website Visited");
		setupUri(findViewById(R.id.follow_us_on_facebook), "http://www.facebook.com/exampleapp",
				"Follow us on Facebook Visited");
		setupUri(findViewById(R.id.follow_us_on_twitter), "http://twitter.com/exampleapp",
				"Follow us on Twitter Visited");

		findViewById(R.id.tell_a_friend).setOnClickListener(new View.OnClickListener() {

			public void onClick(View target) {
				Analytics.event("About", "Tell a Friend Email launched");

				// ACTION_SEND with text/plain lets the user pick any app that shares text; the
				// subject is the app name and the body is a recommendation line followed by the
				// site address.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
				emailIntent.putExtra(
						Intent.EXTRA_TEXT,
						getResources().getString(R.string.check_out_this_great_yoga_application_)
								+ "\n\nhttp://www.app-site.example/");

				startActivity(emailIntent);
			}

		});

	}

	public String getVersionName() {
		String result = "";

		try {
			// Looks up this app's own package by its fixed name; a NameNotFoundException is
			// swallowed and leaves the empty string.
			PackageInfo pinfo = getPackageManager().getPackageInfo("com.pelvevik.yoga", 0);
			result = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
		}

		return result;
	}

	/**
	 * Each click first records analyticsDescription under the About category, then opens uri with
	 * ACTION_VIEW.
	 */
	private void setupUri(View button, final String uri, final String analyticsDescription) {
		final AboutActivity about = this;
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View target) {
				Analytics.event("About", analyticsDescription);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				about.startActivity(intent);
			}
		});
	}

}
