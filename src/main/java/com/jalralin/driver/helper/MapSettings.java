/*
 * Reads the map display preferences from the app's default SharedPreferences once, at
 * construction, so later preference changes are not seen until a new instance is made.
 */
package com.jalralin.driver.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MapSettings {
    private Context context;
    public boolean orientationNorth;
    public boolean nightMode;
    public String favouriteMap;

    public MapSettings(Context context) {
        this.context = context;
        loadSettings();
    }

    private void loadSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        orientationNorth = preferences.getBoolean("orientation_north", false);
        nightMode = preferences.getBoolean("night_mode", false);
        // The booleans default to false and this one to "2" when nothing has been saved.
        favouriteMap = preferences.getString("favourite_map", "2");
    }
}
