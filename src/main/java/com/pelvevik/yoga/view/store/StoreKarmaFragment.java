/*
 * Runs the karma tab of the store, where four buttons each open an outside address and grant karma
 * points the first time each one is used. The parallel constant arrays tie each action to its
 * button and address, and updateButtons turns a button off once PoseManager records its action.
 * Granting updates PoseManager, saves its user defaults, and asks the hosting store activity to
 * refresh its shown total.
 */
package com.pelvevik.yoga.view.store;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.model.types.KarmaAction;

/**
 * Karma tab of the store. Each action opens its address and, the first time only, grants karma
 * points.
 */
public class StoreKarmaFragment extends Fragment {

    public static final int KARMA_POINTS_PER_ACTION = 5;

    /**
     * ACTIONS, BUTTON_IDS and URIS are read by the same index, so they must keep the same length
     * and order.
     */
    private static final KarmaAction[] ACTIONS = { KarmaAction.VISITWEBSITE,
            KarmaAction.LIKEUS, KarmaAction.FOLLOWUS, KarmaAction.REVIEWUS };

    private static final int[] BUTTON_IDS = { R.id.karma_visit_website,
            R.id.karma_like_us, R.id.karma_follow_us, R.id.karma_review_us };

    private static final String[] URIS = { "http://www.app-site.example",
            "http://www.facebook.com/exampleapp",
            "http://twitter.com/exampleapp",
            "https://play.google.com/store/apps/details?id=com.pelvevik.yoga" };

    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is kept because updateButtons looks its buttons up in it, so that method only
        // works after this inflation.
        rootView = inflater.inflate(R.layout.store_karma_actions, container,
                false);

        for (int i = 0; i < ACTIONS.length; i++) {
            // Copied into finals so each click listener keeps its own action and address rather
            // than the loop index.
            final KarmaAction action = ACTIONS[i];
            final String uri = URIS[i];
            StoreButton button = (StoreButton) rootView
                    .findViewById(BUTTON_IDS[i]);
            button.setDisabledText(getString(R.string.karma_action_done));
            // With 5 points per action an available button reads "+5"; a used one shows the done
            // text instead.
            button.setEnabledText("+" + KARMA_POINTS_PER_ACTION);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAction(action, uri);
                }
            });
        }
        updateButtons();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checked on every resume, so karma actions recorded while the screen was away show as
        // used when it returns.
        updateButtons();
    }

    private void updateButtons() {
        PoseManager poseManager = PoseManager.getInstance(getActivity());
        for (int i = 0; i < ACTIONS.length; i++) {
            StoreButton button = (StoreButton) rootView
                    .findViewById(BUTTON_IDS[i]);
            // A button stays enabled, and its karma icon shown, only while its action has not been
            // recorded yet.
            boolean available = !poseManager.wasKarmaActionPerformed(ACTIONS[i]);
            button.setEnabled(available);
            button.setKarmaIconVisible(available);
        }
    }

    private void performAction(KarmaAction action, String uri) {
        // The address opens on every click, even for an action already rewarded; if no app can
        // open it, startActivity throws before any points are granted.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));

        // The points are granted the first time only; performKarmaAction records the action.
        PoseManager poseManager = PoseManager.getInstance(getActivity());
        if (!poseManager.wasKarmaActionPerformed(action)) {
            poseManager.performKarmaAction(action);
            poseManager.grantKarmaPoints(KARMA_POINTS_PER_ACTION);
            // Saved at once so the granted points and the recorded action outlast a process
            // restart.
            poseManager.saveUserDefaults(getActivity());
            // The cast below requires the fragment to be hosted by a BaseStoreActivity.
            updateButtons();
            ((BaseStoreActivity) getActivity()).refreshKarmaDisplay();
        }
    }
}
