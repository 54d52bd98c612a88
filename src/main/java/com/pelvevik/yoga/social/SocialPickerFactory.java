/*
 * Builds a dialog listing the activities that accept plain-text ACTION_SEND, then shares a
 * SocialMessage through the one chosen. createLaunchableList queries and orders the targets,
 * LaunchableAdapter renders them as icon-and-label rows, and the click handler looks up the same
 * list by position, so rows and targets stay aligned. Facebook targets go through the FB share
 * dialog when it can show. Other targets, including Twitter, get an explicit send intent with the
 * text meant for that app, and each launch logs an analytics event.
 */
package com.pelvevik.yoga.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.yoga.Analytics;
import com.pelvevik.yoga.R;

import java.util.Collections;
import java.util.List;

public class SocialPickerFactory {
    public static Dialog createDialog(final Activity context, int activityTitle, final SocialMessage message) {
        final List<ResolveInfo> launchables = createLaunchableList(context);
        LaunchableAdapter dataAdapter = new LaunchableAdapter(context, context.getPackageManager(), launchables);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(activityTitle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setAdapter(dataAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row position, and it indexes the same list the adapter shows.
                launch(context, launchables.get(which), message);
            }
        });

        return builder.create();
    }

    private static void launch(Activity activity, ResolveInfo launchable, SocialMessage message) {
        // A Facebook target falls back to the plain send intent when the SDK dialog cannot be
        // shown.
        if (launchable.activityInfo.name != null && launchable.activityInfo.name.startsWith("com.facebook") && FB.getInstance().canShare()) {
            FB.getInstance().share(activity, message.getFacebookMessage(), message.getAnalyticsEventDescription());
        } else if (launchable.activityInfo.name != null && launchable.activityInfo.name.startsWith("com.twitter")) {
            // Twitter gets no subject and its own analytics category.
            launch(activity, launchable, null, message.getTwitterMessage(), "Twitter", message.getAnalyticsEventDescription());
        } else {
            launch(activity, launchable, message.getDefaultSubject(), message.getDefaultBody(), null, message.getAnalyticsEventDescription());
        }
    }

    /**
     * Sends body, plus subject when it is non-empty, to the chosen component. A null
     * analyticsCategory becomes "Social (package)", using the target's package name.
     */
    private static void launch(Context context, ResolveInfo launchable, String subject, String body, String analyticsCategory, String analyticsEvent) {
        ActivityInfo activity = launchable.activityInfo;
        ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Setting the component skips the system chooser and opens only the picked activity.
        intent.setComponent(name);

        if (subject != null && subject.length() > 0)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        intent.putExtra(Intent.EXTRA_TEXT, body);

        context.startActivity(intent);

        Analytics.event(analyticsCategory == null ? "Social (" + activity.applicationInfo.packageName + ")" : analyticsCategory, analyticsEvent);
    }

    private static List<ResolveInfo> createLaunchableList(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        // Resolution matches on action and type, so the extra text does not change which
        // activities are found.
        intent.putExtra(Intent.EXTRA_TEXT, "Dummy Message");
        intent.setType("text/plain");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> launchables = pm.queryIntentActivities(intent, 0);

        // The list is sorted by label first; the moves below then put Twitter and Facebook entries
        // ahead of the rest, and Facebook is moved last, so it ends up first.
        Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));

        moveLaunchableToFront(launchables, "com.twitter");
        if (hasFacebook(launchables)) {
            moveLaunchableToFront(launchables, "com.facebook");
        }

        return launchables;
    }

    private static boolean hasFacebook(List<ResolveInfo> launchables) {
        for (ResolveInfo r : launchables) {
            if (r.activityInfo.name != null && r.activityInfo.name.startsWith("com.facebook")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves each entry from index 1 on whose activity name starts with appId to the front.
     * Removing at i and inserting at 0 leaves later entries at their indexes, so the scan
     * continues correctly. Matches end up in reverse order: [A, T1, B, T2] becomes [T2, T1, A, B].
     */
    private static void moveLaunchableToFront(List<ResolveInfo> launchables, String appId) {
        for (int i = 1; i < launchables.size(); i++) {
            ResolveInfo r = launchables.get(i);

            if (r.activityInfo.name != null && r.activityInfo.name.startsWith(appId)) {
                launchables.remove(i);
                launchables.add(0, r);
            }
        }
    }

    private static class LaunchableAdapter extends ArrayAdapter<ResolveInfo> {
        private final PackageManager pm;

        public LaunchableAdapter(Context context, PackageManager pm, List<ResolveInfo> apps) {
            super(context, R.layout.social_picker_row, apps);
            this.pm = pm;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = newView(parent);
            }

            bindView(position, convertView);

            return convertView;
        }

        private View newView(ViewGroup parent) {
            return LayoutInflater.from(getContext()).inflate(R.layout.social_picker_row, parent, false);
        }

        private void bindView(int position, View row) {
            TextView label = (TextView) row.findViewById(R.id.label);
            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            ResolveInfo r = getItem(position);

            // A label the app supplied without localization is preferred; otherwise the package
            // manager loads one.
            label.setText(r.nonLocalizedLabel != null ? r.nonLocalizedLabel : r.loadLabel(pm));
            icon.setImageDrawable(r.loadIcon(pm));
        }
    }
}
