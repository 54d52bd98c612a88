/*
 * Detail pane for one history entry: copies four strings from its arguments into the matching text
 * views of the history_detail layout.
 */
package com.pelvevik.yoga.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevik.yoga.R;

public class HistoryDetailFragment extends Fragment {
	public HistoryDetailFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle arguments = getArguments();
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.history_detail, container, false);

		// These keys must match the ones HistoryListFragment.selectItem puts into the Bundle; a
		// missing key gives null and leaves that view empty.
		setText(root, arguments, "com.pelvevik.yoga.history.practice", R.id.practice);
		setText(root, arguments, "com.pelvevik.yoga.history.date", R.id.date);
		setText(root, arguments, "com.pelvevik.yoga.history.duration", R.id.duration);
		setText(root, arguments, "com.pelvevik.yoga.history.difficulty", R.id.difficulty);

		return root;
	}

	private void setText(View root, Bundle arguments, String key, int viewId) {
		String value = arguments.getString(key);
		TextView textView = (TextView) root.findViewById(viewId);
		textView.setText(value);
	}

}
