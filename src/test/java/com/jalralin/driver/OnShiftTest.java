/*
 * Robolectric tests of a driver who is on shift, run against a replacement server whose JSON state
 * stands in for the dispatcher. Each test signs in through ShiftSteps.signedIn, most then open a
 * shift with ShiftSteps.startShift, and each acts on the screen or on the server's account object.
 * They poll with host.runUntil until the phone side (WorkDay rows, PrefsStore keys, the current
 * activity, MainService) and the server side agree. fix feeds a GPS location through the shadow
 * LocationManager, and that fix is what the service reports or reacts to.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalralin.driver.activity.FakeGpsActivity;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.service.MainService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;
import replacement.AppHost;
import replacement.Replacement;

/** On shift, the service reports the position, and the driver pauses and ends the shift. */
@RunWith(RobolectricTestRunner.class)
public class OnShiftTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own replacement
     * server with fresh tenant and driver data.
     */
    @Rule
    public final Replacement server = new Replacement();

    private AppHost host;
    /**
     * The server's JSON for driver 101 of tenant jalralin, kept as a reference. Tests read it
     * after the app acts and write to it to play the dispatcher.
     */
    private JSONObject account;

    @Before
    public void signedIn() throws Exception {
        host = ShiftSteps.signedIn(server);
        account = server.state.driver("jalralin", "101");
    }

    @After
    public void quit() {
        // Runs after each test, failed ones included, so no activity or service from one test
        // carries into the next.
        host.close();
    }

    /** A GPS fix at Central Street 1, as the phone's receiver gives it. */
    private void fix(boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.7903);
        location.setLongitude(49.1187);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The mock flag marks the fix as coming from a mock provider; only the fake GPS test
        // passes true.
        location.setMock(mock);
        // Delivers the fix to whatever location listeners the app has registered with the shadow
        // manager.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void endsOnThePhone(WorkDay workDay) {
        // The end counts only once WorkActivity is showing and MainService has stopped running;
        // the wait is bounded at 20 seconds.
        assertTrue(host.runUntil(() -> host.current() instanceof WorkActivity && host.running(MainService.class) == null, 20000));
        // A positive end time on the stored WorkDay and no current WorkDay together mean the phone
        // closed this exact shift.
        assertTrue(WorkDay.findById(workDay.getId()).getEndWorkDay() > 0);
        assertNull(WorkDay.findCurrent());
    }

    @Test
    public void theServiceReportsThePositionAndTheScreenShowsTheStatus() throws Exception {
        Activity shift = ShiftSteps.startShift(host);
        fix(false);
        // Waits for two things: the server has stored a position and the status label reads the
        // free status. The first fix passes through the service before either happens.
        assertTrue(host.runUntil(() -> account.optJSONObject("position") != null
                && text(shift, R.id.textview_workday_status).equals(host.app.getString(R.string.status_free)), 30000));

        // Compared with a tolerance of 1e-6 against the coordinates that fix gave.
        assertEquals(55.7903, account.getJSONObject("position").getDouble("lat"), 1e-6);
        assertEquals(49.1187, account.getJSONObject("position").getDouble("lon"), 1e-6);
        // Passes when no dialog was ever shown or when the latest one is hidden.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPauseWithAReasonAndBackToWork() throws Exception {
        Activity shift = ShiftSteps.startShift(host);
        // startShift leaves a dialog showing; the test closes it before touching the shift
        // screen's buttons.
        ShadowDialog.getLatestDialog().dismiss();
        Button pause = shift.findViewById(R.id.button_workday_pause);
        pause.performClick();
        // Lets the click's DialogFragment be committed so that the lookup by the "dialogFragment"
        // tag finds it.
        host.step();
        DialogFragment reasons = (DialogFragment) ((FragmentActivity) shift).getSupportFragmentManager().findFragmentByTag("dialogFragment");
        ((AlertDialog) reasons.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's label changing to the "next" text marks the break as started. The server
        // then holds ON_BREAK and the status_dialog_pause text as the reason.
        assertTrue(host.runUntil(() -> pause.getText().toString().equals(host.app.getString(R.string.text_button_pauseworknext)), 20000));
        assertEquals("ON_BREAK", account.getString("status"));
        assertEquals(host.app.getString(R.string.status_dialog_pause), account.getJSONObject("shift").getString("pause_reason"));

        // The same button, clicked again, ends the break with no dialog, and the server goes back
        // to FREE.
        pause.performClick();
        assertTrue(host.runUntil(() -> pause.getText().toString().equals(host.app.getString(R.string.text_button_pausework)), 20000));
        assertEquals("FREE", account.getString("status"));
    }

    @Test
    public void endingTheShiftClosesItOnBothSides() throws Exception {
        Activity shift = ShiftSteps.startShift(host);
        // Kept before ending so the WorkDay can still be looked up by id once findCurrent no
        // longer returns it.
        WorkDay workDay = WorkDay.findCurrent();
        ShadowDialog.getLatestDialog().dismiss();
        // The end button asks for confirmation; the positive button on the next line confirms.
        shift.findViewById(R.id.button_workday_end).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        endsOnThePhone(workDay);
        assertEquals("0", new PrefsStore(host.app).getString("in_shift"));
        assertTrue(account.isNull("shift"));
        assertEquals("SHIFT_IS_CLOSED", account.getString("status"));
    }

    @Test
    public void aMileageBelowTheCarsKeepsTheShiftOpen() throws Exception {
        Activity shift = ShiftSteps.startShift(host);
        // Mileage control is switched on both in the tenant's settings on the server and in the
        // phone's prefs, and the first car is marked as a company car. With that, ending the shift
        // asks for mileage.
        server.state.tenant("jalralin").getJSONObject("settings").put("control_own_car_mileage", "1");
        server.state.tenant("jalralin").getJSONArray("cars").getJSONObject(0).put("is_company_car", true);
        new PrefsStore(host.app).putString("control_own_car_mileage", "1");
        new PrefsStore(host.app).putString("car_company", "true");
        ShadowDialog.getLatestDialog().dismiss();
        shift.findViewById(R.id.button_workday_end).performClick();
        AlertDialog mileage = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) mileage.findViewById(R.id.et_mileage)).setText("100");
        // 100 is entered and confirmed; the server's refusal is expected to surface as the
        // error_mileage toast.
        mileage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(host.runUntil(() -> host.app.getString(R.string.error_mileage).equals(ShadowToast.getTextOfLatestToast()), 20000));
        // After the refusal the shift stays open on both sides: the shift screen is still showing,
        // the server keeps a shift object and the phone keeps a current WorkDay.
        assertTrue(host.current() instanceof WorkShiftActivity);
        assertNotNull(account.optJSONObject("shift"));
        assertNotNull(WorkDay.findCurrent());
    }

    @Test
    public void aShiftClosedByTheDispatcherEndsOnThePhone() throws Exception {
        ShiftSteps.startShift(host);
        WorkDay workDay = WorkDay.findCurrent();
        // The dispatcher's closing is played by editing the account directly. The fresh fix that
        // follows gives the service something to send, and the phone is expected to learn of the
        // closure from that exchange.
        account.put("shift", JSONObject.NULL).put("status", "SHIFT_IS_CLOSED");
        fix(false);

        endsOnThePhone(workDay);
        assertEquals("0", new PrefsStore(host.app).getString("in_shift"));
        // The screen that ends up showing was opened with the end_workshift extra set to true.
        assertTrue(host.current().getIntent().getBooleanExtra("end_workshift", false));
    }

    @Test
    public void signingInOnAnotherPhoneEndsTheShiftHere() throws Exception {
        ShiftSteps.startShift(host);
        WorkDay workDay = WorkDay.findCurrent();
        // Waits until the dispatch side has a client registered for driver 101 before a second
        // connection claims the same driver.
        assertTrue(host.runUntil(() -> server.dispatch.client("jalralin", "101") != null, 20000));
        IO.Options options = new IO.Options();
        // forceNew makes socket.io open a separate connection instead of sharing a manager.
        options.forceNew = true;
        Socket other = IO.socket("https://chat.example:3003", options);
        // Answers the server's send_client_data request with save_client_data for the same tenant
        // and client id, so the server sees a second device for driver 101.
        other.on("send_client_data", args -> other.emit("save_client_data", new JSONObject(Map.of(
                "tenant_login", "jalralin", "client_id", 101, "device_info", "android 14; Other phone"))));
        other.connect();
        try {
            endsOnThePhone(workDay);
            // The toast is the other_device text, a newline, then the other device's device_info
            // string.
            assertEquals(host.app.getString(R.string.other_device) + "\nandroid 14; Other phone", ShadowToast.getTextOfLatestToast());
        } finally {
            // Disconnects even when an assertion fails, so the extra socket does not outlive the
            // test.
            other.disconnect();
        }
    }

    @Test
    public void aMockFixOpensTheFakeGpsWarningWhenTheServiceDeniesIt() throws Exception {
        // Set before the shift opens, so the app starts the shift with fake GPS denied.
        server.state.tenant("jalralin").getJSONObject("settings").put("deny_fakegps", "1");
        ShiftSteps.startShift(host);
        fix(true);

        assertTrue(host.runUntil(() -> host.current() instanceof FakeGpsActivity, 20000));
        // The phone records that it saw a fake fix by storing "1" under fake_gps.
        assertEquals("1", new PrefsStore(host.app).getString("fake_gps"));
    }

    @Test
    public void theAlarmTheServiceLeavesStartsItAgainThroughTheWakefulReceiver() throws Exception {
        ShiftSteps.startShift(host);
        // Lets the service run far enough to schedule its alarm before the next scheduled alarm is
        // looked up.
        host.step();
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // Fired alarms are delivered on the main looper; idling it lets the receiver run and start
        // the service.
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = shadowOf(host.app).peekNextStartedService();
        assertEquals(MainService.class.getName(), start.getComponent().getClassName());
        // The wakelockid extra is the key the support library's WakefulBroadcastReceiver adds when
        // it starts a service, which shows the start went through that receiver.
        assertTrue(start.hasExtra("android.support.content.wakelockid"));
    }
}
