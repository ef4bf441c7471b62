/*
 * A background IntentService whose handler ignores every intent, so starting it only runs the
 * service lifecycle on its worker thread.
 */
package com.jalralin.driver.service;

import android.app.IntentService;
import android.content.Intent;

public class SendRouteWifiService extends IntentService {
    public SendRouteWifiService() {
        super("SendRouteWifiService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }
}
