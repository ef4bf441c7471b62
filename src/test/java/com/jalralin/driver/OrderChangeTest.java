/*
 * Tests that edit a taken order from the taximeter. Each test starts from TripSteps.taken at the
 * given coordinates, selects tab 1 and then works the screen. order() rereads order 501 from the
 * server's tenant state, so assertions compare what the server priced and stored with the phone's
 * Order and CurOrder records. addStop goes through the address search screen and returns the route
 * list. storedPoint is the polling condition that shows the server's answer has reached the phone.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Order;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import replacement.Replacement;
import replacement.State;

/**
 * On the taximeter's order tab the driver adds a point to the route, reorders it and
 * changes the cost; the server prices and keeps them, and its late answer updates the order on the
 * phone. The order's tariff shows on request.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderChangeTest {

    @Rule
    public final Replacement server = new Replacement();

    /**
     * TripSteps owns the host and the driver record that these tests wait on and close.
     */
    private TripSteps steps;
    private WorkShiftActivity shift;

    @Before
    public void taken() throws Exception {
        steps = new TripSteps(server, 55.7903, 49.1187);
        shift = steps.taken();
        ((TabLayout) shift.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        // Lets the tab switch settle so the order tab's views can be found.
        steps.host.step();
    }

    @After
    public void quit() {
        steps.host.close();
    }

    private JSONObject order() {
        // Looked up again on each call, so every read sees the server's latest version of the
        // order.
        return State.find(server.state.tenant("jalralin").optJSONArray("orders"), "order_id", "501");
    }

    @Test
    public void aPointAddedToTheRouteIsPricedByTheServer() throws Exception {
        // The price before the change, kept so the test can check the server raised it.
        double before = order().getDouble("predv_price");
        ListView route = addStop("airport");
        // The route list holds two entries once the airport is added.
        assertEquals(2, route.getAdapter().getCount());

        shift.findViewById(R.id.btn_confirm_editaddress).performClick();
        // The key "C" appearing in the phone's stored address shows the server's answer has
        // arrived. The server's points array then holds the airport at index 2.
        assertTrue(steps.host.runUntil(() -> storedPoint("C"), 20000));

        assertEquals("Airport Road, 3", order().getJSONArray("points").getJSONObject(2).getString("street"));
        assertTrue(order().getDouble("predv_price") > before);
        // The phone's cost for the order matches the server's new price to within 0.001.
        assertEquals(order().getDouble("predv_price"), Order.findByOrderId("501").getCostOrder(), 0.001);
    }

    @Test
    public void aStopDraggedAboveAnotherComesFirstOnTheServer() throws Exception {
        ListView route = addStop("airport");
        // Waits for layout: two rows, with the second placed below the top, so the row positions
        // used for the drag are real.
        assertTrue(steps.host.runUntil(() -> route.getChildCount() == 2 && route.getChildAt(1).getTop() > 0, 20000));
        // a long press on the airport's row, dragged up onto the first row and let go
        float x = route.getWidth() / 2f, from = route.getChildAt(1).getTop() + 1, to = route.getChildAt(0).getTop() + 1;
        // Every event in the gesture shares the same down time, as MotionEvent requires for one
        // gesture.
        long down = SystemClock.uptimeMillis();
        route.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        // The condition is never true, so this only waits past the long-press timeout plus 100 ms,
        // long enough for the list to start a drag.
        steps.host.runUntil(() -> false, ViewConfiguration.getLongPressTimeout() + 100);
        route.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, to, 0));
        route.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        // Once the row is dropped, the adapter's first entry is the airport.
        assertTrue(route.getAdapter().getItem(0).toString().startsWith("Airport Road"));

        shift.findViewById(R.id.btn_confirm_editaddress).performClick();
        assertTrue(steps.host.runUntil(() -> storedPoint("C"), 20000));
        // On the server the airport now sits at index 1 and the River Embankment stop has moved to
        // index 2.
        assertEquals("Airport Road, 3", order().getJSONArray("points").getJSONObject(1).getString("street"));
        assertTrue(order().getJSONArray("points").getJSONObject(2).getString("street").contains("River Embankment"));
    }

    @Test
    public void aNewCostIsFixedOnTheServerAndThePhone() throws Exception {
        shift.findViewById(R.id.btn_updatecost).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_ordercost)).setText("400");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The phone's Order reporting a fix flag of 1 shows the server's answer to the new cost
        // has arrived.
        assertTrue(steps.host.runUntil(() -> Order.findByOrderId("501").getFix() == 1, 20000));

        // The server keeps 400 as the price with is_fix set to 1, and the phone's cost matches it.
        assertEquals(400, order().getDouble("predv_price"), 0.001);
        assertEquals(1, order().getInt("is_fix"));
        assertEquals(400, Order.findByOrderId("501").getCostOrder(), 0.001);
    }

    @Test
    public void theOrdersTariffIsShownOnRequest() throws Exception {
        shift.findViewById(R.id.textview_orderborder_tariff).performClick();
        // The tariff dialog's city block; its first child is the row the checks read.
        LinearLayout city = ShadowDialog.getLatestDialog().findViewById(R.id.linearlayout_dialog_city);

        TextView planting = city.getChildAt(0).findViewById(R.id.textview_clienttariff_cost);
        // The expected price prefix depends on the order: "100 " for a day order, "120 "
        // otherwise.
        assertTrue(planting.getText().toString().startsWith(Order.findByOrderId("501").isDay() ? "100 " : "120 "));
        assertEquals(shift.getString(R.string.text_client_tariff1),
                ((TextView) city.getChildAt(0).findViewById(R.id.textview_clienttariff_label)).getText().toString());
    }

    /** Adds the stop that an address search for the text finds; the order tab's route list. */
    private ListView addStop(String search) {
        // The fab opens EditAddressesSecondActivity, where the typed text drives the address
        // search.
        shift.findViewById(R.id.fab).performClick();
        assertTrue(steps.host.runUntil(() -> steps.host.current() instanceof EditAddressesSecondActivity, 20000));
        Activity searchScreen = steps.host.current();
        ((EditText) searchScreen.findViewById(R.id.edittext_address)).setText(search);
        ListView found = searchScreen.findViewById(R.id.listview_address);
        // Waits until the search gives exactly one match.
        assertTrue(steps.host.runUntil(() -> found.getAdapter().getCount() == 1, 20000));
        // Clicks position 0 with a row view built by the adapter and an id of 0.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        // Selecting the match returns to the same shift activity, whose route list is returned.
        assertTrue(steps.host.runUntil(() -> steps.host.current() == shift, 20000));
        return shift.findViewById(R.id.list);
    }

    /** Whether the phone's current order has a route point under that letter. */
    private boolean storedPoint(String letter) {
        try {
            // The address is parsed as JSON, and the letter is checked as one of its keys.
            return new JSONObject(CurOrder.findByDriver(steps.driver).getAddress()).has(letter);
        } catch (Exception e) {
            // Any exception, such as no current order yet or an address that is not JSON, counts
            // as not stored, so runUntil keeps polling.
            return false;
        }
    }
}
