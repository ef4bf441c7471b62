/*
 * Wraps a private SharedPreferences file named after the class. Missing keys read as "", and each
 * value is written synchronously with commit.
 */
package com.jalralin.driver.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private static final String tag = PrefsStore.class.getSimpleName();
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        // One editor is kept for the instance's lifetime and reused by every putString.
        editor = prefs.edit();
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }
}
