/*
 * These tests start a shift from the pre-shift screen, or check why it cannot start. Each test
 * signs in through ShiftSteps and keeps the driver's record from the replacement. It then drives
 * WorkActivity through its dialogs and buttons. Success is checked on both sides: the record's
 * "shift", "worker_balance" and "active_tariffs", and locally the current WorkDay, the PrefsStore
 * keys and a running MainService. Refusals are checked by a toast or dialog, plus the absence of a
 * server shift and of a local WorkDay. The relaunch test swaps in a new host, so the @After method
 * closes whichever host is current.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.AppHost;
import replacement.Replacement;

/** The pre-shift screen starts a shift on the replacement, or shows why it cannot. */
@RunWith(RobolectricTestRunner.class)
public class StartShiftTest {

    /**
     * A new replacement per test, so records changed by one test never reach another.
     */
    @Rule
    public final Replacement server = new Replacement();

    private AppHost host;
    /**
     * The driver's record on the replacement. The assertions read the shift, balance and tariffs
     * the app's requests leave in it.
     */
    private JSONObject account;

    @Before
    public void signedIn() throws Exception {
        host = ShiftSteps.signedIn(server);
        account = server.state.driver("jalralin", "101");
    }

    @After
    public void quit() {
        host.close();
    }

    /**
     * Used for the refusals: the start button showing again marks that the server's answer has
     * been handled.
     */
    private void tapStartAndWaitForAnswer(Activity work) {
        work.findViewById(R.id.button_work_beginwork).performClick();
        assertTrue(host.runUntil(() -> work.findViewById(R.id.button_work_beginwork).getVisibility() == View.VISIBLE, 20000));
    }

    @Test
    public void startingAShiftOpensTheShiftScreenWithTheServiceRunning() throws Exception {
        // Denying location first makes the start go through the explanation dialog and the
        // permission request.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity work = ShiftSteps.openWork(host);
        work.findViewById(R.id.button_work_beginwork).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        // The request is taken from the activity's shadow, and its code is handed back below with
        // a granted result.
        ShadowActivity.PermissionsRequest asked = shadowOf(work).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered by hand, after the permission itself has been granted on the
        // shadow.
        work.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(host.runUntil(() -> host.current() instanceof WorkShiftActivity, 20000));

        JSONObject shift = account.getJSONObject("shift");
        assertEquals("1", shift.getString("worker_car_id"));
        assertEquals(1, shift.getInt("worker_tariff_id"));
        // 1400 is 100 below the 1500 that stays when an open shift is joined, so that much went on
        // tariff 1.
        assertEquals(1400.0, account.getDouble("worker_balance"), 0.001);
        WorkDay workDay = WorkDay.findCurrent();
        assertEquals(shift.getString("worker_shift_id"), workDay.getShiftId());
        // The local WorkDay's id is stored in prefs as a string, next to the "in_shift" flag set
        // to "1".
        assertEquals(String.valueOf(workDay.getId()), new PrefsStore(host.app).getString("workday_id"));
        assertEquals("1", new PrefsStore(host.app).getString("in_shift"));
        assertNotNull(host.running(MainService.class));
    }

    @Test
    public void theTariffChosenOnTheTariffScreenIsBoughtForTheShift() throws Exception {
        // The tariff field opens TariffActivity, whose pick brings the pre-shift screen back.
        ShiftSteps.openWork(host).findViewById(R.id.textview_work_tariff).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof TariffActivity, 20000));
        ViewGroup subscriptions = host.current().findViewById(R.id.linearlayout_tariff3);
        ((ViewGroup) subscriptions.getChildAt(1)).getChildAt(0).performClick();
        Activity work = ShiftSteps.loaded(host);
        work.findViewById(R.id.button_work_beginwork).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof WorkShiftActivity, 20000));

        assertEquals(2, account.getJSONObject("shift").getInt("worker_tariff_id"));
        // 600 against the 1500 that stays when joining means 900 went on tariff 2. It is counted
        // once in the first active tariff's worker_count_active_shift.
        assertEquals(600.0, account.getDouble("worker_balance"), 0.001);
        assertEquals(1, account.getJSONArray("active_tariffs").getJSONObject(0).getInt("worker_count_active_shift"));
    }

    /** Checks the item (numbered from 0) in the open picker dialog and confirms it. */
    private void pick(int item) {
        // Lets the picker dialog show before it is read.
        host.step();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) ((RadioGroup) picker.findViewById(R.id.radiogroup_theme)).getChildAt(item)).setChecked(true);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the choice be applied before the caller goes on.
        host.step();
    }

    @Test
    public void theCityAndTheCarPickedInTheirDialogsAreTheShifts() throws Exception {
        JSONObject tenant = server.state.tenant("jalralin");
        // A second city, so pick(1) below picks Hillside, the second row.
        tenant.getJSONArray("cities").put(new JSONObject().put("city_id", 2).put("name", "Hillside").put("shortname", "HLS").put("lat", 55.75).put("lon", 49.2));
        tenant.getJSONArray("cars").put(new JSONObject().put("worker_car_id", 2).put("worker_car_descr", "Kia Rio, grey, B456CD")
                .put("worker_car_class", "Economy").put("is_company_car", false).put("mileage", 1000));
        // Car 2 is listed under the driver's cars so that the car picker can offer it.
        account.getJSONArray("worker_car_ids").put(2);
        Activity work = ShiftSteps.openWork(host);
        work.findViewById(R.id.textview_work_city).performClick();
        pick(1);
        // Waits until the city pick reaches the App's driver before the car is chosen.
        assertTrue(host.runUntil(() -> "2".equals(((App) host.app).getDriver().getCityId()), 20000));
        work.findViewById(R.id.textview_work_auto).performClick();
        pick(1);
        work.findViewById(R.id.button_work_beginwork).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof WorkShiftActivity, 20000));

        // The server keeps the city as a number but the car id as a string.
        assertEquals(2, account.getJSONObject("shift").getInt("worker_city_id"));
        assertEquals("2", account.getJSONObject("shift").getString("worker_car_id"));
    }

    @Test
    public void theCityPickerWithNoCityCheckedClosesOnOk() throws Exception {
        server.state.tenant("jalralin").getJSONArray("cities").put(new JSONObject().put("city_id", 2).put("name", "Hillside")
                .put("shortname", "HLS").put("lat", 55.75).put("lon", 49.2));
        Activity work = ShiftSteps.openWork(host);
        // An empty city_id, so no radio is checked when the picker opens.
        new PrefsStore(host.app).putString("city_id", "");
        work.findViewById(R.id.textview_work_city).performClick();
        host.step();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();

        // OK with nothing checked only closes the picker; the pre-shift screen stays open.
        assertTrue(!picker.isShowing() && !work.isFinishing());
    }

    @Test
    public void withGpsOffTheShiftDoesNotStart() throws Exception {
        Activity work = ShiftSteps.openWork(host);
        // GPS is switched off after the screen has loaded, so only the start button meets it.
        ShiftSteps.gps(host, false);
        work.findViewById(R.id.button_work_beginwork).performClick();
        host.step();

        assertEquals(host.app.getString(R.string.gps_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(account.isNull("shift"));
        assertNull(WorkDay.findCurrent());
    }

    @Test
    public void theServerRefusesABlockedDriverAnOldAppAndAWrongMileage() throws Exception {
        Activity work = ShiftSteps.openWork(host);
        // Three refusals run in turn on the same screen, each one undoing the cause of the one
        // before.
        account.put("blocked", true);
        tapStartAndWaitForAnswer(work);
        assertEquals(host.app.getString(R.string.error_driver_blocked), ShadowToast.getTextOfLatestToast());

        account.put("blocked", false);
        server.state.tenant("jalralin").put("min_app_version", 200);
        tapStartAndWaitForAnswer(work);
        // The old-version answer shows as a dialog fragment under this tag, not as a toast. It is
        // dismissed before the next attempt.
        DialogFragment oldVersion = (DialogFragment) ((FragmentActivity) work).getSupportFragmentManager().findFragmentByTag("dialogFragment_oldVersion");
        assertTrue(oldVersion.getDialog().isShowing());
        ((AlertDialog) oldVersion.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Lowered to 100 so that the third attempt gets as far as the mileage check.
        server.state.tenant("jalralin").put("min_app_version", 100);
        server.state.tenant("jalralin").getJSONObject("settings").put("control_own_car_mileage", "1");
        server.state.tenant("jalralin").getJSONArray("cars").getJSONObject(0).put("is_company_car", true);
        // The mileage control is switched on both on the server and in local prefs, with the car
        // marked as the company's, so the mileage dialog opens on start.
        new PrefsStore(host.app).putString("control_own_car_mileage", "1");
        new PrefsStore(host.app).putString("car_company", "true");
        work.findViewById(R.id.button_work_beginwork).performClick();
        AlertDialog mileage = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) mileage.findViewById(R.id.et_mileage)).setText("41000");
        mileage.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.runUntil(() -> work.findViewById(R.id.button_work_beginwork).getVisibility() == View.VISIBLE, 20000));
        assertEquals(host.app.getString(R.string.error_mileage), ShadowToast.getTextOfLatestToast());

        // None of the three attempts left a shift on the server or a WorkDay locally.
        assertTrue(account.isNull("shift"));
        assertNull(WorkDay.findCurrent());
    }

    @Test
    public void aShiftAlreadyOpenOnTheServerIsJoined() throws Exception {
        // A shift with id 7 is already open on the server, with the driver FREE.
        account.put("shift", new JSONObject().put("worker_shift_id", 7).put("worker_car_id", "1")).put("status", "FREE");
        ShiftSteps.startShift(host);

        assertEquals(7, account.getJSONObject("shift").getInt("worker_shift_id"));
        // Joining keeps shift 7 and charges nothing, so the balance stays at 1500.
        assertEquals(1500.0, account.getDouble("worker_balance"), 0.001);
        assertNotNull(WorkDay.findCurrent());
    }

    @Test
    public void theNextLaunchResumesAnOpenShift() throws Exception {
        ShiftSteps.startShift(host);
        WorkDay workDay = WorkDay.findCurrent();
        host.close();
        // The new host is also stored in the field so that quit closes it rather than the closed
        // one.
        AppHost relaunched = host = new AppHost();
        Activity splash = relaunched.launchApp();
        assertTrue(relaunched.runUntil(() -> relaunched.current() instanceof WorkShiftActivity, 20000));

        // The resumed screen gets the saved WorkDay's id as its "workday_id" extra; 0 would mean
        // the extra is absent.
        assertEquals(workDay.getId().longValue(), relaunched.current().getIntent().getLongExtra("workday_id", 0));
        assertTrue(splash.isFinishing());
        assertNotNull(relaunched.running(MainService.class));
    }
}
