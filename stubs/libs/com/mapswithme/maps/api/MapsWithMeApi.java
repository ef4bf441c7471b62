package com.mapswithme.maps.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Plain stand-in for the MapsWithMe API (the library is not served): hands the points to the
 * MapsWithMe app as a geo: view intent, one per point.
 */
public final class MapsWithMeApi {

    static final String PACKAGE = "com.mapswithme.maps.pro";

    private MapsWithMeApi() {
    }

    public static boolean isMapsWithMeInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showPointsOnMap(Activity caller, String title, MWMPoint... points) {
        for (MWMPoint point : points) {
            Uri uri = Uri.parse("geo:" + point.lat + "," + point.lon + "?q=" + point.lat + "," + point.lon
                    + "(" + Uri.encode(point.name.isEmpty() ? title : point.name) + ")");
            caller.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(PACKAGE));
        }
    }
}
