package com.jalralin.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.Sound;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.service.MainService;

import org.json.JSONObject;

import java.util.Date;

import replacement.AppHost;
import replacement.Replacement;
import replacement.State;

/**
 * Driver 101 signed in and on an open shift, stored as sign-in, the pre-shift screen and
 * WorkFragment.startShift store it (Driver, Service and WorkDay rows, the sounds, the session
 * prefs) and as the server holds it, with the phone's GPS on and allowed.
 */
public final class OnShift {

    public final AppHost host = new AppHost();
    public final PrefsStore prefs = new PrefsStore(host.app);
    public final Driver driver = new Driver();
    public final Service service = new Service();
    public final WorkDay workDay = new WorkDay();
    private final Replacement server;
    private final LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);

    public OnShift(Replacement server) throws Exception {
        this.server = server;
        server.state.driver("jalralin", "101").put("worker_secret_key", "secret101").put("device_token", "token101")
                .put("shift", new JSONObject().put("worker_shift_id", 1)).put("status", "FREE");
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        driver.setCallsign("101");
        driver.setSecretCode("secret101");
        driver.setToken("token101");
        driver.setName("Petrov Ivan Sergeevich");
        driver.setExp("3");
        driver.setCityId("1");
        driver.save();
        service.setServiceName("Jalralin Taxi");
        service.setDriver(driver);
        service.setUri("jalralin");
        service.save();
        workDay.setDriver(driver);
        workDay.setService(service);
        workDay.setStartWorkDay(new Date().getTime());
        workDay.setShiftId("1");
        workDay.save();
        ((App) host.app).setDriver(driver);
        ((App) host.app).setService(service);
        ((App) host.app).setWorkDay(workDay);
        // the sounds that the entry screen stores on its first start
        for (String sound : new String[]{"pop", "cute_bells", "free_order", "mirimba_chord", "own", "preorder", "rejected", "remind_preorder", "sos"}) {
            new Sound("ringtone_" + sound, sound, "android.resource://" + host.app.getPackageName() + "/"
                    + host.app.getResources().getIdentifier("ringtone_" + sound, "raw", host.app.getPackageName()), true, true).save();
        }
        prefs.putString("driver_id", String.valueOf(driver.getId()));
        prefs.putString("service_id", String.valueOf(service.getId()));
        prefs.putString("workday_id", String.valueOf(workDay.getId()));
        prefs.putString("in_shift", "1");
        prefs.putString("theme", String.valueOf(R.style.AppThemeLight));
        prefs.putString("favorite_lang", "1");
        prefs.putString("fake_gps", "0");
        prefs.putString("deny_fakegps", "0");
        prefs.putString("gps", "0");
        prefs.putString("gps_server", "0");
        prefs.putString("is_view_queue", "1");
        prefs.putString("lat", "55.7900");
        prefs.putString("lon", "49.1200");
    }

    /** The shift screen as the launcher opens it on an open shift. */
    public Activity workShift() {
        return host.launch(new Intent(host.app, WorkShiftActivity.class).putExtra("service_id", service.getId())
                .putExtra("showDialogGps", false).putExtra("confirm", false).putExtra("stageOrder", 0)
                .putExtra("showDialog", "empty").putExtra("workday_id", workDay.getId()));
    }

    /** The GPS reports the car at this point. */
    public void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(location);
    }

    /** With the car at this point, starts MainService and opens the shift screen as WorkFragment.startShift does. */
    public void start(double lat, double lon) {
        fix(lat, lon);
        host.app.startService(new Intent(host.app, MainService.class).putExtra("driver_id", driver.getId()));
        workShift();
        host.step();
    }

    /** The server's order with this id. */
    public JSONObject order(String id) {
        return State.find(server.state.tenant("jalralin").optJSONArray("orders"), "order_id", id);
    }
}
