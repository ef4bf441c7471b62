/*
 * Checks the SOS item of the shift screen against the replacement. The setup puts drivers 101 and
 * 102 on shift with push tokens and saves the local driver, service, work day, alarm sounds and
 * prefs. It then opens the SOS item and waits until both pages exist. tap() presses the button and
 * waits for the request to finish. fromDriver() sends another phone's signal straight to the
 * replacement API and then delivers the pushes waiting for phone-101 to this app. Tests check the
 * button, the driver's help flag, the queued pushes and the alert list.
 */
package com.jalralin.driver.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralin.driver.HelpMapActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.SosSignal;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.Sound;
import com.jalralin.driver.models.WorkDay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import replacement.AppHost;
import replacement.Push;
import replacement.Replacement;

/**
 * SOS on shift, from the shift screen's SOS item, against the replacement: the button's signal
 * goes to the other drivers on shift as a push and follows only the server's "OK"; another
 * driver's signal, handed to the app as the push service would, is listed until he cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class SosTest {

    @Rule
    public final Replacement server = new Replacement();

    private AppHost host;
    private Driver driver;
    private SosButtonFragment button;
    private SosListFragment alerts;

    @Before
    public void onShift() throws Exception {
        // Driver 101 is this phone; its shift carries the token phone-101, under which pushes to
        // this app are queued.
        server.state.driver("jalralin", "101").put("worker_secret_key", "secret101")
                .put("shift", new JSONObject().put("worker_car_id", 1).put("device_token", "phone-101"));
        // Driver 102 on shift with token phone-102, so an SOS from 101 can be checked in 102's
        // push queue.
        server.state.driver("jalralin", "102").put("shift", new JSONObject().put("worker_car_id", 1).put("device_token", "phone-102"));
        host = new AppHost();
        driver = new Driver();
        driver.setCallsign("101");
        driver.setSecretCode("secret101");
        driver.save();
        Service service = new Service();
        service.setDriver(driver);
        service.setUri("jalralin");
        service.save();
        WorkDay workDay = new WorkDay();
        workDay.setDriver(driver);
        workDay.setService(service);
        workDay.setStartWorkDay(new Date().getTime());
        workDay.save();
        // The rejected and sos alarm sounds point at resources of the app's own package, as the
        // app seeds them.
        String raw = "android.resource://" + host.app.getPackageName() + "/";
        new Sound("ringtone_rejected", "Rejected", raw + "2131230752", true, true).save();
        new Sound("ringtone_sos", "Sos", raw + "2131230758", true, true).save();
        PrefsStore prefs = new PrefsStore(host.app);
        prefs.putString("theme", String.valueOf(R.style.AppThemeLight));
        prefs.putString("favorite_lang", "1");
        prefs.putString("driver_id", String.valueOf(driver.getId()));
        prefs.putString("service_id", String.valueOf(service.getId()));
        prefs.putString("workday_id", String.valueOf(workDay.getId()));
        prefs.putString("in_shift", "1");
        // push_sos must be on for another driver's signal to raise a notification and an alert.
        prefs.putString("push_sos", "1");
        // The last fix, as MainService keeps it.
        prefs.putString("lat", "55.7903");
        // The signal's lat is asserted against this stored 55.7903.
        prefs.putString("lon", "49.1187");

        // The shift screen as SplashActivity opens it, and its SOS item.
        WorkShiftActivity shift = (WorkShiftActivity) host.launch(new Intent(host.app, WorkShiftActivity.class)
                .putExtra("service_id", service.getId()).putExtra("workday_id", workDay.getId())
                .putExtra("stageOrder", 0).putExtra("showDialog", "empty").putExtra("confirm", false));
        ListView menu = shift.findViewById(R.id.navigation_drawer);
        // Drawer position 4 is the SOS item; no row view is needed for the click.
        menu.performItemClick(null, 4, 4);
        // The condition also fills button and alerts as soon as SosFragment's pages are attached,
        // and waits for the list page's view.
        assertTrue(host.runUntil(() -> {
            Fragment shown = shift.getSupportFragmentManager().findFragmentById(R.id.container);
            if (!(shown instanceof SosFragment)) return false;
            for (Fragment page : shown.getChildFragmentManager().getFragments()) {
                if (page instanceof SosButtonFragment) button = (SosButtonFragment) page;
                if (page instanceof SosListFragment) alerts = (SosListFragment) page;
            }
            return button != null && alerts != null && alerts.getView() != null;
        }, 20000));
    }

    @After
    public void quit() {
        host.close();
    }

    private void tap() {
        // requestInProgress turns true on the click and false once the server has answered or the
        // request failed.
        button.sosButton.performClick();
        assertTrue(button.requestInProgress);
        assertTrue(host.runUntil(() -> !button.requestInProgress, 20000));
    }

    /** What driver 102's phone sends, as this button does. */
    private void fromDriver102(String action) throws Exception {
        // Driver 102's position, which the alert and the map intent must carry.
        fromDriver(action, "102", "55.7931", "49.1236");
    }

    private void fromDriver(String action, String login, String lat, String lon) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.example:8088/v3/api/" + action).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // The same form fields the app sends: tenant, login and position.
            out.write(("tenant_login=jalralin&worker_lat=" + lat + "&worker_login=" + login + "&worker_lon=" + lon).getBytes(StandardCharsets.UTF_8));
        }
        // The replacement must accept the signal with info "OK" before the pushes are delivered.
        assertEquals("OK", new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("info"));
        // Hands the pushes queued for phone-101 to the app, then lets it process them.
        Push.deliver(server, host.app, "phone-101");
        host.step();
    }

    @Test
    public void anSosGoesToTheOtherDriversOnShiftUntilItIsCancelled() throws Exception {
        tap();
        assertEquals(host.app.getString(R.string.text_btnsos_cancel), button.sosButton.getText().toString());
        // After the server's OK the driver's help flag is set and the button switches to its
        // cancel text.
        assertTrue(Driver.findById(driver.getId()).isHelp());
        List<JSONObject> sent = Push.waiting(server, "phone-102");
        assertEquals(1, sent.size());
        assertEquals("sos", sent.get(0).getString("command"));
        // command_params arrives as a JSON string that has to be parsed again.
        JSONObject signal = new JSONObject(sent.get(0).getString("command_params"));
        assertEquals("101", signal.getString("worker_callsign"));
        assertEquals("Central Street, 1", signal.getString("address"));
        assertEquals("Lada Vesta, white, A123BC", signal.getString("car_data"));
        assertEquals(55.7903, Double.parseDouble(signal.getString("lat")), 1e-9);
        // The sender's own phone is not sent a push.
        assertEquals(0, Push.waiting(server, "phone-101").size());

        tap();
        assertEquals(host.app.getString(R.string.text_btnsos), button.sosButton.getText().toString());
        assertFalse(Driver.findById(driver.getId()).isHelp());
        // The second push queued for phone-102, at index 1, is the cancel.
        assertEquals("unsos", Push.waiting(server, "phone-102").get(1).getString("command"));
        assertEquals(0, server.state.tenant("jalralin").getJSONArray("sos").length());
    }

    @Test
    public void anSosTheServerRefusesLeavesTheButtonAsItWas() throws Exception {
        // A null shift makes the server refuse the signal, so nothing may change locally and
        // nothing is pushed.
        server.state.driver("jalralin", "101").put("shift", JSONObject.NULL);
        tap();
        assertEquals(host.app.getString(R.string.text_btnsos), button.sosButton.getText().toString());
        assertFalse(Driver.findById(driver.getId()).isHelp());
        assertEquals(0, Push.waiting(server, "phone-102").size());
    }

    @Test
    public void anSosLeftWithoutAnAnswerFreesTheButton() throws Exception {
        // An empty reply ends the request without an OK; the button is freed and the flag stays
        // off.
        server.api("set_signal_sos", call -> "");
        tap();
        assertEquals(host.app.getString(R.string.text_btnsos), button.sosButton.getText().toString());
        assertFalse(Driver.findById(driver.getId()).isHelp());
    }

    @Test
    public void anotherDriversSosIsListedWithHisPlaceUntilHeCancelsIt() throws Exception {
        fromDriver102("set_signal_sos");
        ListView list = alerts.getListView();
        assertTrue(host.runUntil(() -> list.getChildCount() == 1, 20000));
        assertEquals("Lada Vesta, white, A123BC", ((TextView) list.getChildAt(0).findViewById(R.id.textview_detail_list_help)).getText().toString());
        // The notification posted under id 5 must open HelpMapActivity when tapped.
        Intent tap = shadowOf(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5).contentIntent).getSavedIntent();
        assertEquals(HelpMapActivity.class.getName(), tap.getComponent().getClassName());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping the alert row starts the map with the sender's coordinates and car data.
        Intent map = shadowOf(host.app).getNextStartedActivity();
        assertEquals(HelpMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("55.7931", map.getStringExtra("lat"));
        assertEquals("49.1236", map.getStringExtra("lon"));
        assertEquals("Lada Vesta, white, A123BC", map.getStringExtra("car_data"));

        fromDriver102("unset_signal_sos");
        assertTrue(host.runUntil(() -> list.getChildCount() == 0, 20000));
        // Cancelling removes the stored SosSignal as well as the row.
        assertNull(SosSignal.findByField("driverCallsign", "102"));

        // The map the tap opened, on the map that EntranceActivity chooses at the first start.
        new PrefsStore(host.app).putString("favorite_map", "3");
        Activity help = host.launch(map);
        // The map's toolbar title is the car data with two leading spaces.
        assertEquals("  Lada Vesta, white, A123BC", ((Toolbar) help.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void aSecondAlertOpensTheMapAtItsOwnPlaceBeforeThisPhoneHasAFix() throws Exception {
        fromDriver102("set_signal_sos");
        fromDriver102("unset_signal_sos");
        // A second signal from 102 at a new position, after the first one was cancelled.
        fromDriver("set_signal_sos", "102", "55.8012", "49.2034");

        Intent tap = shadowOf(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5).contentIntent).getSavedIntent();
        // The notification's intent carries the new position, not the first one.
        assertEquals("55.8012", tap.getStringExtra("lat"));
        assertEquals("49.2034", tap.getStringExtra("lon"));

        PrefsStore prefs = new PrefsStore(host.app);
        prefs.putString("favorite_map", "3");
        // Clears this phone's own stored position, so the map can only take its place from the
        // alert.
        prefs.putString("lat", "");
        prefs.putString("lon", "");
        Activity help = host.launch(tap);
        assertEquals("  Lada Vesta, white, A123BC", ((Toolbar) help.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
