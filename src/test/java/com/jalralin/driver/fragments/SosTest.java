package com.jalralin.driver.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import replacement.AppHost;
import replacement.Push;
import replacement.Replacement;

/**
 * The SOS button against the replacement: the signal goes to the other drivers on shift as a push,
 * and the button follows only the server's "OK".
 */
@RunWith(RobolectricTestRunner.class)
public class SosTest {

    @Rule
    public final Replacement server = new Replacement();

    private AppHost host;
    private Driver driver;

    @Before
    public void onShift() throws Exception {
        server.state.driver("jalralin", "101").put("worker_secret_key", "secret101")
                .put("shift", new JSONObject().put("worker_car_id", 1).put("device_token", "phone-101"));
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
        // The last fix, as MainService keeps it.
        new PrefsStore(host.app).putString("lat", "55.7903");
        new PrefsStore(host.app).putString("lon", "49.1187");
    }

    @After
    public void quit() {
        host.close();
    }

    /** The SOS tab's button, with the driver id that SosFragment hands its pages. */
    private SosButtonFragment sosTab() {
        FragmentActivity screen = (FragmentActivity) host.launch(new Intent(host.app, FragmentActivity.class));
        Bundle arguments = new Bundle();
        arguments.putLong("driver_id", driver.getId());
        SosButtonFragment tab = new SosButtonFragment();
        tab.setArguments(arguments);
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return tab;
    }

    private void tap(SosButtonFragment tab) {
        tab.sosButton.performClick();
        assertTrue(tab.requestInProgress);
        assertTrue(host.runUntil(() -> !tab.requestInProgress, 20000));
    }

    @Test
    public void anSosGoesToTheOtherDriversOnShiftUntilItIsCancelled() throws Exception {
        SosButtonFragment tab = sosTab();
        tap(tab);
        assertEquals(host.app.getString(R.string.text_btnsos_cancel), tab.sosButton.getText().toString());
        assertTrue(Driver.findById(driver.getId()).isHelp());
        List<JSONObject> alerts = Push.waiting(server, "phone-102");
        assertEquals(1, alerts.size());
        assertEquals("sos", alerts.get(0).getString("command"));
        JSONObject signal = new JSONObject(alerts.get(0).getString("command_params"));
        assertEquals("101", signal.getString("worker_callsign"));
        assertEquals("Central Street, 1", signal.getString("address"));
        assertEquals("Lada Vesta, white, A123BC", signal.getString("car_data"));
        assertEquals(55.7903, Double.parseDouble(signal.getString("lat")), 1e-9);
        assertEquals(0, Push.waiting(server, "phone-101").size());

        tap(tab);
        assertEquals(host.app.getString(R.string.text_btnsos), tab.sosButton.getText().toString());
        assertFalse(Driver.findById(driver.getId()).isHelp());
        assertEquals("unsos", Push.waiting(server, "phone-102").get(1).getString("command"));
        assertEquals(0, server.state.tenant("jalralin").getJSONArray("sos").length());
    }

    @Test
    public void anSosTheServerRefusesLeavesTheButtonAsItWas() throws Exception {
        server.state.driver("jalralin", "101").put("shift", JSONObject.NULL);
        SosButtonFragment tab = sosTab();
        tap(tab);
        assertEquals(host.app.getString(R.string.text_btnsos), tab.sosButton.getText().toString());
        assertFalse(Driver.findById(driver.getId()).isHelp());
        assertEquals(0, Push.waiting(server, "phone-102").size());
    }
}
