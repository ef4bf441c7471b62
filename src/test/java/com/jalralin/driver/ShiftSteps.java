package com.jalralin.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;

import org.json.JSONArray;

import replacement.AppHost;
import replacement.Replacement;

/**
 * The steps of the shift tests: a driver signed in as the sign-in stores it (on a phone with
 * location on and allowed, and no orders waiting to be offered), the pre-shift screen opened from the account list, and the shift
 * started with its button.
 */
final class ShiftSteps {

    private ShiftSteps() {
    }

    static AppHost signedIn(Replacement server) throws Exception {
        server.state.driver("jalralin", "101").put("worker_secret_key", "secret101").put("device_token", "token101");
        server.state.tenant("jalralin").put("orders", new JSONArray());
        AppHost host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(host, true);
        Driver driver = new Driver();
        driver.setCallsign("101");
        driver.setPassword("4321");
        driver.setSecretCode("secret101");
        driver.setToken("token101");
        driver.save();
        Service service = new Service();
        service.setServiceName("Jalralin Taxi");
        service.setLogo("https://driver-api.example:8088/logo.png");
        service.setComment("");
        service.setDriver(driver);
        service.setUri("jalralin");
        service.save();
        return host;
    }

    static void gps(AppHost host, boolean on) {
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Taps the account in the account list; returns the pre-shift screen once it has loaded. */
    static Activity openWork(AppHost host) {
        Activity entrance = host.launch(new Intent(host.app, EntranceActivity.class));
        ListView list = entrance.findViewById(R.id.listview_service);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return loaded(host);
    }

    /** Waits for the pre-shift screen to show its data and the start button. */
    static Activity loaded(AppHost host) {
        assertTrue(host.runUntil(() -> host.current() instanceof WorkActivity, 20000));
        Activity work = host.current();
        assertTrue(host.runUntil(() -> work.findViewById(R.id.button_work_beginwork).getVisibility() == View.VISIBLE
                && work.findViewById(R.id.textview_work_balance).getVisibility() == View.VISIBLE, 20000));
        return work;
    }

    /** Starts the shift from the pre-shift screen; returns the shift screen. */
    static Activity startShift(AppHost host) {
        openWork(host).findViewById(R.id.button_work_beginwork).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof WorkShiftActivity, 20000));
        return host.current();
    }
}
