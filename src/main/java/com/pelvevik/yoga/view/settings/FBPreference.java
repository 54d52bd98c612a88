/*
 * Settings entry for the Facebook account. Its summary shows the login state, read through FB.
 * Tapping it offers a one-item logout dialog when logged in, or starts the login flow straight
 * away otherwise. Every path that changes the state calls refresh afterwards so the summary stays
 * current.
 */
package com.pelvevik.yoga.view.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.social.FB;

/**
 * For logging in/out of Facebook.
 */
public class FBPreference extends DialogPreference {

    public FBPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public FBPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        setTitle("Facebook");
        // The login state comes from FB, not from SharedPreferences, so the preference stores no
        // value of its own.
        setPersistent(false);
        setNegativeButtonText(android.R.string.cancel);
        refresh();
    }


    /**
     * Sets one of three summaries: the log-in prompt when logged out, the logged_in_as text plus a
     * space and the user name when a non-empty name is known, or a plain logged-in text when the
     * name is null or empty.
     */
    private void refresh() {
        Context context = getContext();

        FB fb = new FB();
        String name = fb.getUserName(context);

        if (!fb.isLoggedIn(context)) {
            setSummary(R.string.log_in_to_facebook);
        }
        else if (name != null && name.length() > 0) {
            setSummary(getContext().getResources().getString(R.string.logged_in_as) + " " + name);
        }
        else {
            setSummary(R.string.logged_in);
        }
    }


    @Override
    protected void showDialog(Bundle state) {
        final Context context = getContext();
        FB fb = new FB();

        // If logged in, provide the option to logout.
        if (fb.isLoggedIn(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setTitle(getTitle());
            builder.setItems(new String[] { getContext().getResources().getString(R.string.log_out_of_facebook) }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 is the only item in the list, which is the logout entry.
                    if (0 == which) {
                        FB fb = new FB();
                        fb.logout(getContext());
                        refresh();
                    }
                }
            });
            builder.show();
        }

        // If logged out, give options for logging in.
        else {
            // For the final callback, must refresh the options.
            if (context instanceof Activity) {
                // Login needs an Activity. With any other Context nothing happens and the summary
                // stays as it was.
                fb.login((Activity)context, new FB.Completion() {
                    @Override
                    public void onCompletion(Exception e) {
                        if (e != null) {
                            Log.i("Facebook", "Error logging in: " + e.getMessage());
                        }
                        // The summary is refreshed after an error as well as after success, so it
                        // shows the real resulting state.
                        refresh();
                    }
                });
            }
        }
    }


}
