package com.crashlytics.android;

import android.util.Log;

/**
 * Plain stand-in for Crashlytics (the library is not served and its reporting service can't be
 * reached): the kit that App hands to Fabric.with. It reports nothing; logException writes the
 * exception to the log.
 */
public class Crashlytics {

    public static void logException(Throwable e) {
        Log.e("Crashlytics", "Logged exception", e);
    }
}
