/*
 * Tests of signing a driver in on a fresh install. Each test builds its own host, launches the
 * app, waits for EntranceActivity and taps its fab to reach RegistrationOtherActivity. fill types
 * the callsign, password and a comment; register also taps the add button. Results are checked
 * against the server's driver JSON and against the Driver and Service records and PrefsStore
 * values on the phone.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.AppHost;
import replacement.Replacement;

/**
 * Signing a driver in on a new install: the launcher gets the push token, the accounts screen's
 * button opens the registration, and its request goes to the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationOtherActivityTest {

    @Rule
    public final Replacement server = new Replacement();

    /**
     * Built with the test instance, so each test has its own host, and close releases it.
     */
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    private Activity register(String callsign, String password) {
        Activity registration = fill(callsign, password);
        registration.findViewById(R.id.button_addservice).performClick();
        return registration;
    }

    private Activity fill(String callsign, String password) {
        host.launchApp();
        // On failure the message names the screen that is showing and what host.outside() reports.
        assertTrue("showing " + host.current() + " outside " + host.outside(), host.runUntil(() -> host.current() instanceof EntranceActivity, 20000));
        host.current().findViewById(R.id.fab).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof RegistrationOtherActivity, 20000));
        Activity registration = host.current();
        ((EditText) registration.findViewById(R.id.edittext_nickname)).setText(callsign);
        ((EditText) registration.findViewById(R.id.edittext_passdriver)).setText(password);
        ((EditText) registration.findViewById(R.id.edittext_commentdriver)).setText("night shifts");
        return registration;
    }

    @Test
    public void theDriverIsSignedInAndStoredWithTheService() throws Exception {
        Activity registration = register("101", "4321");
        // A successful sign-in finishes the registration screen.
        assertTrue(host.runUntil(registration::isFinishing, 20000));

        JSONObject known = server.state.driver("jalralin", "101");
        Driver driver = Driver.findByField("callsign", "101");
        // The stored driver carries the server's secret key and device token. Its token also
        // equals the one in prefs, so the request used the push token the phone holds.
        assertEquals(known.getString("worker_secret_key"), driver.getSecretCode());
        assertEquals(known.getString("device_token"), driver.getToken());
        assertEquals(new PrefsStore(host.app).getString("device_token"), driver.getToken());
        assertEquals("4321", driver.getPassword());

        Service service = Service.findByDriver(driver);
        assertNotNull(service);
        // The service is stored under the tenant's login and the name the server returned, with
        // the typed comment.
        assertEquals("jalralin", service.getUri());
        assertEquals("Jalralin Taxi", service.getServiceName());
        assertEquals("night shifts", service.getComment());
        // The driver_id pref holds the new local Driver's id as a string.
        assertEquals(String.valueOf(driver.getId()), new PrefsStore(host.app).getString("driver_id"));
    }

    @Test
    public void anUnknownDriverIsToldSoAndNothingIsStored() {
        Activity registration = register("999", "4321");
        String refused = registration.getString(R.string.registration_fail);
        // An unknown callsign ends with the registration_fail toast. The screen stays open, no
        // driver is stored and the button stays visible for another try.
        assertTrue(host.runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 20000));

        assertFalse(registration.isFinishing());
        assertEquals(null, Driver.findByField("callsign", "999"));
        assertEquals(View.VISIBLE, registration.findViewById(R.id.button_addservice).getVisibility());
    }

    @Test
    public void withoutADeviceTokenTheDriverIsToldAndMayTryAgain() {
        Activity registration = fill("101", "4321");
        // The token is emptied after the form is filled but before the tap. The checks follow the
        // click with no wait, so the refusal is expected at once.
        new PrefsStore(host.app).putString("device_token", "");
        registration.findViewById(R.id.button_addservice).performClick();

        assertEquals(registration.getString(R.string.registration_fail_access_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, registration.findViewById(R.id.button_addservice).getVisibility());
        // After the refusal the progress bar is hidden and the button is visible again, so the
        // driver can retry.
        assertEquals(View.GONE, registration.findViewById(R.id.pbHeaderProgress).getVisibility());
        assertEquals(null, Driver.findByField("callsign", "101"));
    }
}
