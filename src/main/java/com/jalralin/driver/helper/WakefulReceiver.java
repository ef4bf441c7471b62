/*
 * Wakes the device and starts MainService through startWakefulService, which holds its own wake
 * lock until the service calls completeWakefulIntent.
 */
package com.jalralin.driver.helper;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.jalralin.driver.service.MainService;

public class WakefulReceiver extends WakefulBroadcastReceiver {
    private PowerManager.WakeLock wakeLock;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (wakeLock == null) {
            PowerManager powerManager=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // This extra lock is created and acquired only while the field is null, and it is
            // released once startWakefulService has returned.
            wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.jalralin.driver:taximeter");
            Log.d("TESTT", "TEST RECEIVER");
            wakeLock.acquire();
        }
        startWakefulService(context,new Intent(context, MainService.class));
        if (wakeLock != null) {
            Log.d("TESTT", "TEST screenWakeLock");
            wakeLock.release();
        }
    }
}
