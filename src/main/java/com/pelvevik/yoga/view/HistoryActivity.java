package com.pelvevik.yoga.view;

import android.os.Bundle;

import com.pelvevik.yoga.R;

/**
 * Holds HistoryListFragment; the two-pane layout adds the history_details frame that the list
 * fills.
 */
public class HistoryActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history_activity);
	}

}
