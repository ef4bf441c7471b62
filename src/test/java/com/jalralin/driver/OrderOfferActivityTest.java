/*
 * Tests of OrderOfferActivity rejecting an offer. Each test launches the activity with an intent
 * from offer plus the extras its caller would add, on a shift prepared by OnShift, then waits for
 * the activity to finish. Outcomes are checked in three places: the finished activity's result
 * code, the server's order JSON from shift.order, and the absence of a CurOrder for the driver.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.models.CurOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import replacement.Replacement;

/**
 * The offer screen's refusals: an order another driver took first, and an offer left unanswered.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderOfferActivityTest {

    @Rule
    public final Replacement server = new Replacement();

    /**
     * The shift gives the tests the host, the service, the WorkDay, the driver and access to the
     * server's orders.
     */
    private OnShift shift;

    @Before
    public void onShift() throws Exception {
        shift = new OnShift(server);
    }

    @After
    public void closeApp() {
        shift.host.close();
    }

    /**
     * The extras both launch paths share. The order id, service id and WorkDay id tie the offer to
     * the current shift, and time is the current time in milliseconds.
     */
    private Intent offer(String orderId) {
        Intent intent = new Intent(shift.host.app, OrderOfferActivity.class);
        intent.putExtra("order_id", orderId);
        intent.putExtra("service_id", shift.service.getId());
        intent.putExtra("workday_id", shift.workDay.getId());
        intent.putExtra("type_order", "free");
        intent.putExtra("time", new Date().getTime());
        intent.putExtra("delete", false);
        return intent;
    }

    @Test
    public void anOrderAnotherDriverTookFirstIsRefused() throws Exception {
        // as FreeOrdersFragment opens a tapped free order
        Intent intent = offer("501").putExtra("free_order", 2).putExtra("source", "activity").putExtra("music", false)
                .putExtra("code_cancel", AppConstants.FREE_ORDER_CANCEL_CODE).putExtra("code_next", AppConstants.STATUS_FREE_ORDER_TAKEN);
        Activity offer = shift.host.launch(intent);
        // Waits until the take button is enabled before the race is staged.
        assertTrue(shift.host.runUntil(() -> offer.findViewById(R.id.button_orderoffer_take).isEnabled(), 20000));
        // The server hands the order to driver 102 after the offer is shown but before the tap, so
        // the take has to fail.
        shift.order("501").put("worker_login", "102").put("status", "active");
        offer.findViewById(R.id.button_orderoffer_take).performClick();
        assertTrue(shift.host.runUntil(offer::isFinishing, 20000));

        // The refusal finishes the screen with RESULT_CANCELED and shows error_order_is_busy. No
        // current order is stored, and the server keeps 102 as the order's driver.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(offer).getResultCode());
        assertEquals(shift.host.app.getString(R.string.error_order_is_busy), ShadowToast.getTextOfLatestToast());
        assertNull(CurOrder.findByDriver(shift.driver));
        assertEquals("102", shift.order("501").getString("worker_login"));
    }

    @Test
    public void anOfferLeftUnansweredIsRefusedWhenItsTimeRunsOut() throws Exception {
        // as MainService opens an offer from the dispatcher, here with two seconds to answer
        Intent intent = offer("502").putExtra("driver_id", shift.driver.getId()).putExtra("free_order", 0)
                .putExtra("source", "main_service").putExtra("type_source", 1).putExtra("music", true)
                .putExtra("code_cancel", AppConstants.OFFER_CANCEL_CODE).putExtra("offer_sec", 2);
        Activity offer = shift.host.launch(intent);
        // Nothing is tapped; the activity is expected to finish once offer_sec, 2 seconds here,
        // has run out, well inside the 20-second wait.
        assertTrue(shift.host.runUntil(offer::isFinishing, 20000));

        assertEquals(Activity.RESULT_CANCELED, shadowOf(offer).getResultCode());
        // The server records the offer's cancel code as the order's status_id, and driver 101 as
        // the first entry in refused_by.
        assertEquals(AppConstants.OFFER_CANCEL_CODE, shift.order("502").getString("status_id"));
        assertEquals("101", shift.order("502").getJSONArray("refused_by").getString(0));
        assertNull(CurOrder.findByDriver(shift.driver));
    }
}
