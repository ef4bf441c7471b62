/*
 * Starts each test from ShiftSteps.signedIn, which gives a host holding driver 101's account, then
 * launches the app and waits for EntranceActivity. row builds the list's first row from its
 * adapter, and tapAccount clicks that row and steps once. The tests open the account with and
 * without a password prompt, delete it, and follow the sign-up button out to the browser.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.Sound;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.AppHost;
import replacement.Replacement;

/** The driver's accounts on the entry screen that the launcher opens: open, delete, sign up. */
@RunWith(RobolectricTestRunner.class)
public class EntranceActivityTest {

    @Rule
    public final Replacement server = new Replacement();

    private AppHost host;
    private Activity entrance;

    @Before
    public void accounts() throws Exception {
        host = ShiftSteps.signedIn(server);
    }

    @After
    public void close() {
        host.close();
    }

    private void launch() {
        host.launchApp();
        assertTrue(host.runUntil(() -> host.current() instanceof EntranceActivity, 20000));
        entrance = host.current();
    }

    private View row() {
        ListView list = entrance.findViewById(R.id.listview_service);
        // getView with a null convertView builds a fresh row, so this works before the list has
        // laid out any children.
        return list.getAdapter().getView(0, null, list);
    }

    private void tapAccount() {
        ListView list = entrance.findViewById(R.id.listview_service);
        list.performItemClick(row(), 0, 0);
        host.step();
    }

    @Test
    public void anAccountOpensTheWorkScreenOfItsServiceWithTheRingtonesStored() {
        launch();
        tapAccount();

        Activity work = ShiftSteps.loaded(host);
        Service service = Service.findByDriver(Driver.findByField("callsign", "101"));
        assertEquals(service.getId().longValue(), work.getIntent().getLongExtra("service_id", 0));
        assertEquals(String.valueOf(service.getId()), new PrefsStore(host.app).getString("service_id"));
        // Nine sounds are stored. The last path segment of each sound's URI is parsed as a
        // resource id, which must resolve to the raw resource named by its desc.
        assertEquals(9, Sound.findAll().size());
        for (Sound sound : Sound.findAll()) {
            int id = Integer.parseInt(Uri.parse(sound.getPath()).getLastPathSegment());
            assertEquals("raw/" + sound.getDesc(), host.app.getResources().getResourceTypeName(id) + "/" + host.app.getResources().getResourceEntryName(id));
        }
    }

    private void password(String typed) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_password)).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One step lets the positive button's handler run before the caller asserts.
        host.step();
    }

    @Test
    public void whenTheProfileAsksForThePasswordAWrongOneKeepsTheList() {
        // With this preference at 1, tapping an account asks for the password before anything
        // opens.
        new PrefsStore(host.app).putString("require_password_every_time_log_in_application", "1");
        launch();
        tapAccount();
        // 1234 is refused with password_fail and the entrance stays open; a second tap with 4321
        // then reaches the work screen.
        password("1234");

        assertEquals(entrance.getString(R.string.password_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(entrance.isFinishing());

        tapAccount();
        password("4321");
        ShiftSteps.loaded(host);
    }

    @Test
    public void aDeletedAccountIsForgottenByTheServerAndThePhone() throws Exception {
        launch();
        row().findViewById(R.id.delete).performClick();

        // Waits until no Service row is left, then expects the driver row gone, no device_token on
        // the server and the empty-list text shown.
        assertTrue(host.runUntil(() -> Service.findAll().isEmpty(), 20000));
        assertEquals(null, Driver.findByField("callsign", "101"));
        assertFalse(server.state.driver("jalralin", "101").has("device_token"));
        assertEquals(View.VISIBLE, entrance.findViewById(R.id.textview_entrance_info).getVisibility());
    }

    @Test
    public void becomingADriverOpensTheSignUpPageInTheBrowser() {
        launch();
        entrance.findViewById(R.id.button_entrance_begindriver).performClick();
        host.step();

        // The last intent sent outside the app must be a VIEW intent for the sign-up page.
        Intent browser = host.outside().get(host.outside().size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.driverapp.example", browser.getDataString());
    }
}
