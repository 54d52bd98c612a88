/*
 * Practice history screen: a list of past sessions, newest first, under a header showing practice
 * count and total time for all time, the last 31 days or the last 7 days. Tapping a row builds
 * four display strings and shows them either in a HistoryDetailFragment placed in the activity's
 * history_details frame, when that frame is visible and there is history, or in a
 * HistoryDetailActivity otherwise. onCreateView loads the entries and builds the list before
 * onActivityCreated decides between those two modes.
 */
package com.pelvevik.yoga.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.HistoryEntry;
import com.pelvevik.yoga.model.PoseManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class HistoryListFragment extends Fragment {

	private RadioGroup timeframeControl;
	private ListView listView;
	private List<HistoryEntry> historyEntries;
	/**
	 * True when details go in the side frame rather than a new activity; set in onActivityCreated.
	 */
	private boolean dualPane;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Check to see if we have a frame in which to embed the details
		// fragment directly in the containing UI.
		View frame = getActivity().findViewById(R.id.history_details);
		dualPane = frame != null && frame.getVisibility() == View.VISIBLE;

		// onCreateView has already filled historyEntries by this point, so an empty history falls
		// back to single-pane even when the frame is showing.
		if (dualPane && historyEntries != null && historyEntries.size() == 0) {
			dualPane = false; // no history present
		}

		if (dualPane && listView != null) {
			// In dual-pane mode, the list view highlights the selected item.
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.history, container, false);

		listView = (ListView) root.findViewById(R.id.listview);

		// Inflating with listView as parent gives the header list layout parameters, while
		// attachToRoot false leaves adding it to addHeaderView.
		final View headerView = inflater.inflate(R.layout.history_header, listView, false);
		listView.addHeaderView(headerView);

		PoseManager pm = PoseManager.getInstance(getActivity());
		historyEntries = pm.getHistoryEntries();
		final boolean hasHistory = !historyEntries.isEmpty();

		View header = headerView.findViewById(R.id.completed_practices_header);

		if (hasHistory) {

			header.setVisibility(View.VISIBLE);

			// The adapter keeps its own sorted copy, so list positions follow newest-first order,
			// not the order of historyEntries.
			listView.setAdapter(new MyListAdapter(getActivity()));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position counts the header row, so the first entry is at 1 and position
					// 0 is the header.
					selectItem(position);

				}
			});
		} else {
			header.setVisibility(View.GONE);

			listView.setAdapter(null);
		}

		timeframeControl = (RadioGroup) headerView.findViewById(R.id.history_timeframe);

		timeframeControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				computeStats(headerView);
			}
		});

		computeStats(headerView);

		return root;
	}

	private void selectItem(int index) {

		// getCount here includes the header row, matching the positions passed from the click
		// listener.
		if (listView != null && listView.getVisibility() == View.VISIBLE && index < listView.getCount()) {

			// The ListView's adapter wraps MyListAdapter with the header, so position 1 maps to
			// the adapter's first entry and the header position returns null.
			HistoryEntry historyEntry = (HistoryEntry) listView.getAdapter().getItem(index);
			if (historyEntry == null) {
				return; // the header row carries no entry
			}

			String practice = PoseManager.getLocalizedNameForPracticeName(getActivity(), historyEntry.getSessionDescription().getPracticeName());
			String date = formatLongDate(historyEntry.getDate());
			// Rounded to whole minutes, so 29.6 minutes shows as "30 minutes".
			String duration = Math.round(historyEntry.getDurationInMinutes()) + " minutes";
			String difficulty = historyEntry.getSessionDescription().getDifficultyOption().getLocalizedString(getActivity());

			Bundle arguments = new Bundle();

			arguments.putString("com.pelvevik.yoga.history.practice", practice);
			arguments.putString("com.pelvevik.yoga.history.date", date);
			arguments.putString("com.pelvevik.yoga.history.duration", duration);
			arguments.putString("com.pelvevik.yoga.history.difficulty", difficulty);

			if (dualPane) {

				HistoryDetailFragment details = new HistoryDetailFragment();
				details.setArguments(arguments);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// Replacing the fragment in the frame shows the newly tapped entry in place of the
				// one before.
				ft.replace(R.id.history_details, details);

				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

				ft.commit();

			} else { // show in a secondary activity
				Intent intent = new Intent(getActivity(), HistoryDetailActivity.class);

				intent.putExtras(arguments);

				startActivity(intent);
			}
		}
	}

	/**
	 * Short form for list rows; formatLongDate adds the time for the detail view.
	 */
	private static String formatDate(Date date) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return df.format(date);
	}

	private static String formatLongDate(Date date) {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		return df.format(date);
	}

	private static class MyListAdapter extends BaseAdapter {
		protected Context context;
		protected List<HistoryEntry> historyEntries;

		public MyListAdapter(Context context) {
			this.context = context;

			PoseManager pm = PoseManager.getInstance(context);

			List<HistoryEntry> entries = pm.getHistoryEntries();

			// Sorting a copy leaves the list returned by PoseManager in its original order.
			historyEntries = new ArrayList<>(entries);

			// newest entries first
			Collections.sort(historyEntries, new Comparator<HistoryEntry>() {

				public int compare(HistoryEntry object1, HistoryEntry object2) {
					// Comparing the second date to the first gives descending order, newest first.
					return object2.getDate().compareTo(object1.getDate());
				}
			});
		}

		public int getCount() {
			return historyEntries.size();
		}

		public Object getItem(int position) {
			return historyEntries.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.history_list_item, parent, false);
			}

			HistoryEntry historyEntry = historyEntries.get(position);

			String title = PoseManager.getLocalizedNameForPracticeName(context, historyEntry.getSessionDescription().getPracticeName());

			String date = formatDate(historyEntry.getDate());

			TextView tv1 = (TextView) convertView.findViewById(android.R.id.text1);
			tv1.setText(title);

			TextView tv2 = (TextView) convertView.findViewById(android.R.id.text2);
			tv2.setText(date);

			return convertView;
		}

	}

	/**
	 * Sums minutes and counts entries within the checked timeframe, then shows time as h:mm:00
	 * with seconds always zero. For example, 135.7 total minutes gives hours 2 and minutes
	 * (int)(135.7 - 120) = 15, shown as "2:15:00". If no button is checked, no case matches and
	 * the header shows 0 and "0:00:00".
	 */
	private void computeStats(View root) {
		PoseManager pm = PoseManager.getInstance(getActivity());
		final List<HistoryEntry> historyEntries = pm.getHistoryEntries();
		int practiceCount = 0;
		int hours = 0;
		int minutes = 0;

		switch (timeframeControl.getCheckedRadioButtonId()) {
		case R.id.stats_all:
			float totalMinutes = 0;
			for (HistoryEntry e : historyEntries) {
				totalMinutes += e.getDurationInMinutes();
				practiceCount++;
			}
			hours = (int) (totalMinutes / 60);
			minutes = (int) (totalMinutes - hours * 60);
			break;
		case R.id.stats_month:
			totalMinutes = 0;
			for (HistoryEntry e : historyEntries) {
				long elapsed = System.currentTimeMillis() - e.getDate().getTime();
				// Elapsed time is compared in seconds against 31 days, 2,678,400 seconds, as
				// floats.
				if (elapsed / 1000f <= 31f * 24f * 60f * 60f) {
					totalMinutes += e.getDurationInMinutes();
					practiceCount++;
				}
			}
			hours = (int) (totalMinutes / 60);
			minutes = (int) (totalMinutes - hours * 60);
			break;
		case R.id.stats_week:
			totalMinutes = 0;
			for (HistoryEntry e : historyEntries) {
				long elapsed = System.currentTimeMillis() - e.getDate().getTime();
				// The week window is 7 days, 604,800 seconds.
				if (elapsed / 1000f <= 7f * 24f * 60f * 60f) {
					totalMinutes += e.getDurationInMinutes();
					practiceCount++;
				}
			}
			hours = (int) (totalMinutes / 60);
			minutes = (int) (totalMinutes - hours * 60);
			break;
		}

		TextView practices = (TextView) root.findViewById(R.id.practices);
		practices.setText(Integer.toString(practiceCount));
		TextView time = (TextView) root.findViewById(R.id.time);
		time.setText(String.format("%d:%02d:00", hours, minutes));
	}

}
