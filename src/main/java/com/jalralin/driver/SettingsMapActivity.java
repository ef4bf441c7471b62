/*
 * Shows the map preference screen defined in the pref_map XML resource, using the platform
 * PreferenceActivity.
 */
package com.jalralin.driver;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsMapActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_map);
    }
}
