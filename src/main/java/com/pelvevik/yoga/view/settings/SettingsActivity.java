/*
 * Fills the settings screen from the res/xml/settings.xml preference definitions, placed as a
 * platform fragment over the whole content area.
 */
package com.pelvevik.yoga.view.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.view.AbstractActivity;

/**
 * Shows the preferences from res/xml/settings.xml.
 */
public class SettingsActivity extends AbstractActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment it already holds, so replacing
        // again would only rebuild it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }


    /**
     * Public and static, as a fragment must be for the system to recreate it after a configuration
     * change.
     */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }
    }
}
