/*
 * Drives MainService against the Replacement server. Each test opens a shift screen through
 * OnShift and starts the service for the driver so that it connects to the dispatcher's socket. It
 * then waits for the activity that the dispatcher's message brings up, and checks both the local
 * CurOrder row and the order as the server holds it. Every wait polls the host with a timeout and
 * fails the test when the time runs out.
 */
package com.jalralin.driver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.jalralin.driver.OnShift;
import com.jalralin.driver.OrderOfferActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.RemindPreOrderActivity;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.fragments.TaximeterFragment;
import com.jalralin.driver.models.CurOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.Orders;
import replacement.Replacement;

/**
 * What the dispatcher sends over the socket about orders reaches the driver through MainService,
 * with the shift screen open.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchOffersTest {

    @Rule
    public final Replacement server = new Replacement();

    private OnShift shift;

    @Before
    public void openShift() throws Exception {
        shift = new OnShift(server);
        shift.workShift();
    }

    @After
    public void closeApp() {
        // An @After method runs inside the Replacement rule, so the server is still up while the
        // app shuts down.
        shift.host.close();
    }

    private void connect() {
        // MainService learns which driver to connect for from the driver_id extra; the wait passes
        // once the server's dispatch side has a client for service jalralin and callsign 101.
        shift.host.app.startService(new Intent(shift.host.app, MainService.class).putExtra("driver_id", shift.driver.getId()));
        assertTrue(shift.host.runUntil(() -> server.dispatch.client("jalralin", "101") != null, 30000));
    }

    private AppCompatActivity screen() {
        // The host's current activity changes as screens open and finish, so each call reads it
        // again.
        return (AppCompatActivity) shift.host.current();
    }

    /** Takes the order that the socket offers on connecting, and waits for its taximeter. */
    private void takeOffer() {
        connect();
        // The take button is clicked only once it is enabled; the next wait ends when
        // WorkShiftActivity shows the TaximeterFragment in its container.
        assertTrue(shift.host.runUntil(() -> screen() instanceof OrderOfferActivity
                && screen().findViewById(R.id.button_orderoffer_take).isEnabled(), 30000));
        screen().findViewById(R.id.button_orderoffer_take).performClick();
        assertTrue(shift.host.runUntil(() -> screen() instanceof WorkShiftActivity
                && screen().getSupportFragmentManager().findFragmentById(R.id.container) instanceof TaximeterFragment, 20000));
    }

    @Test
    public void anOrderOfferedOnTheSocketIsTakenAndRuns() throws Exception {
        takeOffer();
        // The server records which message the app acknowledged; taking the order leaves it with
        // status_id 17 and status active there.
        assertEquals("offer_order", shift.order("501").getString("acknowledged"));
        assertEquals("501", CurOrder.findByDriver(shift.driver).getOrderId());
        assertEquals("17", shift.order("501").getString("status_id"));
        assertEquals("active", shift.order("501").getString("status"));
    }

    @Test
    public void aRunningOrderRejectedByTheDispatcherIsDroppedWithANotice() throws Exception {
        takeOffer();
        // Sends reject_order for order 501 on service jalralin over the socket; the app answers
        // with the rejected dialog and removes its CurOrder row.
        assertTrue(Orders.act(server, "jalralin", "501", "reject_order"));

        assertTrue(shift.host.runUntil(() -> screen().getSupportFragmentManager().findFragmentByTag("dialogFragment_rejected") != null, 20000));
        assertTrue(shift.host.describe().contains(shift.host.app.getString(R.string.text_order_rejected)));
        assertNull(CurOrder.findByDriver(shift.driver));
    }

    @Test
    public void anOrderOfferedDuringATripIsTakenForAfterIt() throws Exception {
        takeOffer();
        assertTrue(Orders.offer(server, "jalralin", "101", "502"));
        assertTrue(shift.host.runUntil(() -> screen() instanceof OrderOfferActivity
                && screen().findViewById(R.id.button_orderoffer_take).isEnabled(), 20000));
        // Kept in a variable because the offer screen finishes after the click, and screen() may
        // then no longer return it.
        OrderOfferActivity offer = (OrderOfferActivity) screen();
        offer.findViewById(R.id.button_orderoffer_take).performClick();

        assertTrue(shift.host.runUntil(offer::isFinishing, 20000));
        // Taken during a trip, order 502 is acknowledged as offer_on_completion_order and assigned
        // to callsign 101, while the running CurOrder stays 501.
        assertEquals("offer_on_completion_order", shift.order("502").getString("acknowledged"));
        assertEquals("assigned", shift.order("502").getString("status"));
        assertEquals("101", shift.order("502").getString("worker_login"));
        assertEquals("501", CurOrder.findByDriver(shift.driver).getOrderId());
    }

    @Test
    public void aRunningOrderUpdatedByTheDispatcherShowsItsNewComment() throws Exception {
        takeOffer();
        shift.order("501").put("comment", "Call from the gate");
        assertTrue(Orders.act(server, "jalralin", "501", "update_order"));

        // The view is looked up once on the taximeter screen, then its text is polled until the
        // updated comment shows.
        TextView comment = screen().findViewById(R.id.textview_taximeterorder_comment);
        assertTrue(shift.host.runUntil(() -> comment.getText().toString().equals("Call from the gate"), 20000));
        assertEquals("update_order", shift.order("501").getString("acknowledged"));
    }

    @Test
    public void aPreOrderReminderIsConfirmed() throws Exception {
        // Only 503 is left to callsign 101, as an assigned order, while 501 and 502 are marked
        // active for callsign 102 before the service connects.
        shift.order("503").put("status", "assigned").put("worker_login", "101");
        shift.order("501").put("status", "active").put("worker_login", "102");
        shift.order("502").put("status", "active").put("worker_login", "102");
        connect();
        assertTrue(Orders.remind(server, "jalralin", "503", 60));

        assertTrue(shift.host.runUntil(() -> screen() instanceof RemindPreOrderActivity
                && screen().findViewById(R.id.button_remind_call).isEnabled(), 20000));
        assertTrue(((TextView) screen().findViewById(R.id.textview_remind_order)).getText().toString().contains("Central Street, 24"));
        RemindPreOrderActivity remind = (RemindPreOrderActivity) screen();
        remind.findViewById(R.id.button_remind_confirm).performClick();

        assertTrue(shift.host.runUntil(remind::isFinishing, 20000));
        // Confirming the reminder leaves 503 on the server with status_id 7 and its confirmed flag
        // set.
        assertEquals("7", shift.order("503").getString("status_id"));
        assertTrue(shift.order("503").getBoolean("confirmed"));
    }
}
