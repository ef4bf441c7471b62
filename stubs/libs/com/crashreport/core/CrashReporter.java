package com.crashreport.core;

import android.util.Log;

/**
 * Plain stand-in for a crash reporter that no registry serves: logException writes the exception
 * to the log and sends it nowhere.
 */
public final class CrashReporter {

    private CrashReporter() {
    }

    public static void logException(Throwable e) {
        Log.e("CrashReporter", "Logged exception", e);
    }
}
