/*
 * Runs FirebaseListenerService on pushes while the driver is on shift. onShift saves a driver, a
 * service with balance 1500 and an open work day, writes the preferences that the app reads for
 * the shift and its push settings, and seeds the alarm sounds. Each test then has the Replacement
 * server send a push to the token phone-101 and lets receive deliver it. It checks the stored
 * rows, the broadcasts, the notifications with their tap intents and channel sounds, or the saved
 * token.
 */
package com.jalralin.driver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.jalralin.driver.CardActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;

import java.util.Date;
import java.util.List;

import replacement.AppHost;
import replacement.Push;
import replacement.Replacement;

/**
 * Pushes reaching the app on shift: the test plays the server and the push service, and
 * FirebaseListenerService stores, notifies and broadcasts (the SOS pushes: fragments.SosTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final Replacement server = new Replacement();

    private AppHost host;
    private PrefsStore prefs;
    private Driver driver;
    private Service service;
    private WorkDay workDay;
    private NotificationManager notifications;

    @Before
    public void onShift() throws Exception {
        // The server keeps the shift's device token, phone-101, which Push.send and Push.deliver
        // address.
        server.state.driver("jalralin", "101").put("shift", new JSONObject().put("worker_car_id", 1).put("device_token", "phone-101"));
        host = new AppHost();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        driver = new Driver();
        driver.setCallsign("101");
        driver.save();
        service = new Service();
        service.setDriver(driver);
        service.setUri("jalralin");
        service.setBalance("1500");
        service.save();
        workDay = new WorkDay();
        workDay.setDriver(driver);
        workDay.setService(service);
        workDay.setStartWorkDay(new Date().getTime());
        workDay.save();
        prefs = new PrefsStore(host.app);
        // Every preference is stored as a string, ids included; the ids tie the preferences to the
        // rows just saved.
        prefs.putString("theme", String.valueOf(R.style.AppThemeLight));
        prefs.putString("favorite_lang", "1");
        prefs.putString("driver_id", String.valueOf(driver.getId()));
        prefs.putString("service_id", String.valueOf(service.getId()));
        prefs.putString("workday_id", String.valueOf(workDay.getId()));
        prefs.putString("in_shift", "1");
        prefs.putString("allow_refill_balance_by_bank_card", "1");
        prefs.putString("push_balance", "1");
        prefs.putString("push_sound_freeorder", "1");
        // The alarm sounds as EntranceActivity seeds them.
        String raw = "android.resource://" + host.app.getPackageName() + "/";
        // Each sound URI ends with a resource id, which assertAppSound turns back into a resource
        // entry name.
        new Sound("ringtone_free_order", "Free order", raw + "2131230741", true, true).save();
        new Sound("ringtone_mirimba_chord", "Mirimba chord", raw + "2131230744", true, false).save();
        new Sound("ringtone_rejected", "Rejected", raw + "2131230752", true, true).save();
    }

    @After
    public void quit() {
        host.close();
    }

    private void receive() throws Exception {
        // Hands the pushes queued for phone-101 to the app, then steps the host so that their
        // handling runs before the test checks.
        Push.deliver(server, host.app, "phone-101");
        host.step();
    }

    private List<Intent> broadcasts() {
        // Every broadcast the app has sent so far, in order, as Robolectric's shadow records them.
        return shadowOf(host.app).getBroadcastIntents();
    }

    /** A sound of the app's own that the phone can play. */
    private void assertAppSound(String name, Uri sound) {
        assertEquals("android.resource", sound.getScheme());
        // The last path segment is parsed as a resource id and its entry name is compared, so a
        // URI whose last segment is not a number fails with NumberFormatException.
        assertEquals(name, host.app.getResources().getResourceEntryName(Integer.parseInt(sound.getLastPathSegment())));
    }

    @Test
    public void aBalancePushShowsOnTheShiftScreenAndItsTapOpensTheTopUp() throws Exception {
        // The shift screen as SplashActivity opens it.
        Activity shift = host.launch(new Intent(host.app, WorkShiftActivity.class)
                .putExtra("service_id", service.getId()).putExtra("workday_id", workDay.getId())
                .putExtra("stageOrder", 0).putExtra("showDialog", "empty").putExtra("confirm", false));
        // command_params is a JSON object held as a string inside the push, and it carries the new
        // balance.
        Push.send(server, "phone-101", new JSONObject().put("command", "new_balance").put("body", "Balance: 2000")
                .put("command_params", "{\"balance\":\"2000\"}"));
        receive();

        // The balance is written to the Service row and then shown on the open shift screen, which
        // is polled for up to 20 seconds.
        assertEquals("2000", Service.findById(service.getId()).getBalance());
        TextView balance = shift.findViewById(R.id.textview_workday_balance);
        assertTrue(host.runUntil(() -> balance.getText().toString().contains("2000"), 20000));
        // The balance push is posted under notification id 2; tapping it opens CardActivity for
        // this service, and its channel plays mirimba_chord.
        Notification shown = shadowOf(notifications).getNotification(2);
        assertEquals("Balance: 2000", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(CardActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(service.getId().longValue(), tap.getLongExtra("service_id", 0));
        assertAppSound("mirimba_chord", notifications.getNotificationChannel(shown.getChannelId()).getSound());
    }

    @Test
    public void aPushFromAnotherSenderIsIgnored() throws Exception {
        // Built by hand rather than through Push, so its extras carry a sender other than the
        // server's; the service must then leave the balance at 1500, send no broadcast and post no
        // notification.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(host.app, FirebaseListenerService.class)
                .putExtra("from", "someone-else").putExtra("command", "new_balance").putExtra("command_params", "{\"balance\":\"2000\"}");
        host.app.startService(push);
        host.step();

        assertEquals("1500", Service.findById(service.getId()).getBalance());
        assertEquals(0, broadcasts().size());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aFreeOrdersPushReloadsTheListsAndRingsTheFreeOrderSound() throws Exception {
        // The push names its own sound file, yet the channel of notification id 4 plays the app's
        // free_order resource, and the tap reopens WorkShiftActivity with intent_type
        // update_free_orders.
        Push.send(server, "phone-101", new JSONObject().put("command", "update_free_orders").put("body", "A new order")
                .put("sound", "new_free.aiff"));
        receive();

        assertEquals(AppConstants.actionPushFree, broadcasts().get(0).getAction());
        Notification shown = shadowOf(notifications).getNotification(4);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(WorkShiftActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("update_free_orders", tap.getStringExtra("intent_type"));
        assertAppSound("free_order", notifications.getNotificationChannel(shown.getChannelId()).getSound());
    }

    @Test
    public void aPreOrdersPushRingsOnlyWhenItsSoundIsOn() throws Exception {
        // Pre-order pushes are shown but their sound is turned off, so the channel of the posted
        // notification carries no sound.
        prefs.putString("push_show_preorder", "1");
        prefs.putString("push_sound_preorder", "0");
        Push.send(server, "phone-101", new JSONObject().put("command", "update_pre_orders").put("body", "A new pre-order")
                .put("sound", "new_free.aiff"));
        receive();

        assertEquals(AppConstants.actionPushPre, broadcasts().get(0).getAction());
        Notification shown = shadowOf(notifications).getNotification(4);
        assertNull(notifications.getNotificationChannel(shown.getChannelId()).getSound());
    }

    @Test
    public void aNewTokenIsKeptForTheSignInAndTheShiftStart() {
        // The service is only created, never started, and onNewToken is called directly; the token
        // lands in the device_token preference.
        ServiceController<FirebaseListenerService> push = Robolectric.buildService(FirebaseListenerService.class).create();
        push.get().onNewToken("token-2");
        assertEquals("token-2", prefs.getString("device_token"));
    }
}
