/*
 * Picks the map fragment named by the stored "favorite_map" preference and records that choice
 * under "mapType" before returning it: "1" gives a route fragment, "2" an overlay fragment, and
 * anything else a Google map fragment.
 */
package com.jalralin.driver.map;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.map.googlemap.GoogleMapFragment;
import com.jalralin.driver.map.overlay.MapOverlayFragment;
import com.jalralin.driver.map.route.MapRouteFragment;

public class MapFragmentFactory {
    public static Fragment createMapFragment(Context ctx) {
        Fragment fragment;

        PrefsStore prefs = new PrefsStore(ctx);

        switch (prefs.getString("favorite_map")) {
            case "1":
                prefs.putString("mapType", "1");
                fragment = MapRouteFragment.create();
                break;
            case "2":
                prefs.putString("mapType", "2");
                fragment = MapOverlayFragment.create();
                break;
            // Any value other than "1" or "2" lands here, so "mapType" is rewritten to "3" even
            // when "favorite_map" held something else.
            case "3":
            default:
                prefs.putString("mapType", "3");
                fragment = GoogleMapFragment.newInstance();
                break;
        }

        return fragment;
    }
}
