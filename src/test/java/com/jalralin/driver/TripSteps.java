package com.jalralin.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.service.MainService;

import org.json.JSONObject;

import java.util.Date;
import java.util.Iterator;

import replacement.AppHost;
import replacement.Replacement;

/**
 * The driver 101 on shift as the app stores it after the shift started (the account, its profile,
 * the work day and the prefs the shift screens read), on the replacement too, with the phone at
 * the given position; and, for the taximeter, the order 501 taken.
 */
final class TripSteps {

    final AppHost host = new AppHost();
    final Driver driver = new Driver();
    final Service service = new Service();
    final WorkDay workDay = new WorkDay();
    final PrefsStore prefs = new PrefsStore(host.app);

    private final Replacement server;

    TripSteps(Replacement server, double lat, double lon) throws Exception {
        this.server = server;
        server.state.driver("jalralin", "101").put("worker_secret_key", "secret101").put("device_token", "token101")
                .put("shift", new JSONObject().put("worker_shift_id", 1).put("worker_car_id", "1").put("worker_tariff_id", 1))
                .put("status", "FREE");
        driver.setCallsign("101");
        driver.setSecretCode("secret101");
        driver.setToken("token101");
        driver.setCityId("1");
        driver.setExp("3");
        driver.setName("Petrov Ivan Sergeevich");
        driver.save();
        service.setDriver(driver);
        service.setUri("jalralin");
        service.setCurrency("RUB");
        service.save();
        workDay.setDriver(driver);
        workDay.setService(service);
        workDay.setStartWorkDay(new Date().getTime());
        workDay.save();
        ((App) host.app).setDriver(driver);
        ((App) host.app).setService(service);
        ((App) host.app).setWorkDay(workDay);
        prefs.putString("driver_id", String.valueOf(driver.getId()));
        prefs.putString("service_id", String.valueOf(service.getId()));
        prefs.putString("workday_id", String.valueOf(workDay.getId()));
        prefs.putString("in_shift", "1");
        prefs.putString("theme", String.valueOf(R.style.AppThemeLight));
        prefs.putString("favorite_map", "3");
        prefs.putString("city_id", "1");
        prefs.putString("currency", "RUB");
        prefs.putString("favorite_lang", "0");
        prefs.putString("fake_gps", "0");
        prefs.putString("require_point_confirmation_code", "0");
        // the service's settings, as the profile keeps them
        JSONObject settings = server.state.tenant("jalralin").getJSONObject("settings");
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            prefs.putString(key, settings.getString(key));
        }
        prefs.putString("offer_sec", settings.getString("order_offer_sec"));
        prefs.putString("gps_server", settings.getString("allow_work_without_gps"));
        prefs.putString("lat", String.valueOf(lat));
        prefs.putString("lon", String.valueOf(lon));
    }

    /** A fix of the phone's GPS, which location is on and allowed. */
    void drive(double lat, double lon, float speed) {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setSpeed(speed);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
    }

    /**
     * Takes the order 501 (pickup Central Street 1) from the free list, starts the service as the
     * shift start does and opens the shift screen, which shows the taximeter once the app is on the
     * dispatch socket.
     */
    WorkShiftActivity taken() {
        drive(Double.parseDouble(prefs.getString("lat")), Double.parseDouble(prefs.getString("lon")), 0);
        Activity offer = host.launch(new Intent(host.app, OrderOfferActivity.class).putExtra("order_id", "501")
                .putExtra("service_id", service.getId()).putExtra("workday_id", workDay.getId())
                .putExtra("free_order", 2).putExtra("type_order", "free").putExtra("source", "activity")
                .putExtra("time", new Date().getTime()).putExtra("code_next", AppConstants.STATUS_FREE_ORDER_TAKEN));
        assertTrue(host.runUntil(() -> offer.findViewById(R.id.button_orderoffer_take).isEnabled(), 20000));
        offer.findViewById(R.id.button_orderoffer_take).performClick();
        assertTrue(host.runUntil(offer::isFinishing, 20000));
        host.app.startService(new Intent(host.app, MainService.class).putExtra("driver_id", driver.getId()));
        host.step();
        WorkShiftActivity shift = openShift();
        assertTrue(host.runUntil(() -> server.dispatch.client("jalralin", "101") != null
                && shift.findViewById(R.id.button_taximeter_tab1) != null && shift.getLatitude() != 0, 20000));
        return shift;
    }

    /** The shift screen, opened as the shift start or the offer opens it. */
    WorkShiftActivity openShift() {
        return (WorkShiftActivity) host.launch(new Intent(host.app, WorkShiftActivity.class)
                .putExtra("service_id", service.getId()).putExtra("workday_id", workDay.getId()).putExtra("showDialog", "empty"));
    }
}
