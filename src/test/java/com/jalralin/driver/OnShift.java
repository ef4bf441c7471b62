package com.jalralin.driver;

import android.app.Activity;
import android.content.Intent;

import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.Sound;
import com.jalralin.driver.models.WorkDay;

import org.json.JSONObject;

import java.util.Date;

import replacement.AppHost;
import replacement.Replacement;
import replacement.State;

/**
 * Driver 101 of the replacement on an open shift, stored as sign-in and the start of the shift
 * store it (Driver, Service and WorkDay rows, the session prefs) and as the server holds it.
 */
public final class OnShift {

    public final AppHost host = new AppHost();
    public final PrefsStore prefs = new PrefsStore(host.app);
    public final Driver driver = new Driver();
    public final Service service = new Service();
    public final WorkDay workDay = new WorkDay();
    private final Replacement server;

    public OnShift(Replacement server) throws Exception {
        this.server = server;
        server.state.driver("jalralin", "101").put("worker_secret_key", "secret101")
                .put("shift", new JSONObject().put("worker_shift_id", 1)).put("status", "FREE");
        driver.setCallsign("101");
        driver.setSecretCode("secret101");
        driver.setName("Petrov Ivan Sergeevich");
        driver.setExp("3");
        driver.setCityId("1");
        driver.save();
        service.setDriver(driver);
        service.setUri("jalralin");
        service.save();
        workDay.setDriver(driver);
        workDay.setService(service);
        workDay.setStartWorkDay(new Date().getTime());
        workDay.save();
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
        prefs.putString("deny_fakegps", "0");
        prefs.putString("favorite_lang", "1");
        prefs.putString("lat", "55.7900");
        prefs.putString("lon", "49.1200");
    }

    /** The shift screen as the launcher opens it on an open shift. */
    public Activity workShift() {
        Intent intent = new Intent(host.app, WorkShiftActivity.class);
        intent.putExtra("service_id", service.getId());
        intent.putExtra("workday_id", workDay.getId());
        intent.putExtra("stageOrder", 0);
        intent.putExtra("showDialog", "empty");
        intent.putExtra("confirm", false);
        intent.putExtra("showDialogGps", false);
        return host.launch(intent);
    }

    /** The server's order with this id. */
    public JSONObject order(String id) {
        return State.find(server.state.tenant("jalralin").optJSONArray("orders"), "order_id", id);
    }
}
