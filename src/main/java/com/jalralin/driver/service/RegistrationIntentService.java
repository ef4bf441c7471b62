/*
 * Requests the Firebase instance ID token in the background and reports the outcome locally. When
 * the token task completes, a successful result is stored through PrefsStore under device_token.
 * The default shared preferences then get a sentTokenToServer flag equal to the task's success,
 * and a registrationComplete broadcast goes out through LocalBroadcastManager with the token as an
 * extra.
 */
package com.jalralin.driver.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jalralin.driver.helper.PrefsStore;

public class RegistrationIntentService extends IntentService {

    /**
     * Written only when the task succeeds; the broadcast sends whatever it holds, so a failed
     * attempt on a fresh instance broadcasts a null token.
     */
    String token;
    private final String logTag = "RegIntentService";
    private PrefsStore prefs;

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Created before the async call because the listener, which runs later, writes the token
        // through it.
        prefs = new PrefsStore(RegistrationIntentService.this);

        Intent registrationComplete = new Intent("registrationComplete");
        try {
            // Returns at once; the listener runs when the token task ends, which may be after
            // onHandleIntent has returned.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.w(logTag, "getInstanceId failed", task.getException());
                    } else {
                        token = task.getResult().getToken();
                        prefs.putString("device_token",token);
                        Log.d(logTag, "Token received");
                    }
                    // Records the outcome whether or not the task succeeded: true after a token
                    // was stored, false otherwise.
                    sharedPreferences.edit().putBoolean("sentTokenToServer",task.isSuccessful()).apply();

                    // The broadcast carries the token, so it is sent once the task has finished.
                    registrationComplete.putExtra("token", token);
                    LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(registrationComplete);
                }
            });
        } catch (Exception e) {
            // Reached only if starting the request throws; the flag goes false and the broadcast
            // carries no token extra.
            sharedPreferences.edit().putBoolean("sentTokenToServer",false).apply();
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }
}
