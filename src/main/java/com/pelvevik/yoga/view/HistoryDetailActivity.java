package com.pelvevik.yoga.view;

import android.os.Bundle;

/**
 * Shows one history entry; the extras from HistoryListFragment become the fragment's arguments.
 */
public class HistoryDetailActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			HistoryDetailFragment details = new HistoryDetailFragment();
			details.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
		}
	}

}
