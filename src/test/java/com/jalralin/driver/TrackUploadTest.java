/*
 * Checks that an order's recorded track, stored on the phone as Route rows, reaches the
 * replacement server and is then removed from the phone. The setup seeds order 502 on the server
 * as driver 101's finished trip and saves the matching local Order with three fixes. Each test
 * starts the upload in one of two ways: through SendRouteService, or through the send button of a
 * RouteListActivity row. It then reads the server's route array through track() and checks,
 * through Order.hasRoutes, whether the fixes are still on the phone.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Route;
import com.jalralin.driver.service.SendRouteService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import replacement.Replacement;
import replacement.State;

/** The trip's track, as the taximeter recorded it, goes to the server and leaves the phone. */
@RunWith(RobolectricTestRunner.class)
public class TrackUploadTest {

    /**
     * JUnit builds a new test object for each test method, so every test gets its own server
     * state, which TripSteps seeds and track() reads.
     */
    @Rule
    public final Replacement server = new Replacement();

    private TripSteps steps;
    private Order order;

    /** Order 502 driven by 101: the server's record and the phone's order with three recorded fixes. */
    @Before
    public void aTripDriven() throws Exception {
        // Driver 101, service "jalralin", the work day and the shift prefs, with the phone placed
        // where the first fix lies.
        steps = new TripSteps(server, 55.7874, 49.0999);
        // Shapes the server's order 502 as driver 101's completed trip; the uploaded route is
        // attached to this record and read back from it.
        State.find(server.state.tenant("jalralin").getJSONArray("orders"), "order_id", "502")
                .put("worker_login", "101").put("status", "active").put("status_group", "completed");
        // The phone's copy of order 502, tied to the same driver and work day; the fixes below
        // hang on it.
        order = new Order();
        order.setOrderId("502");
        order.setOrderIdService("502");
        order.setDriver(steps.driver);
        order.setWorkDay(steps.workDay);
        order.save();
        // The fixes are i = 0, 1 and 2, each step adding 0.001 to latitude and 0.002 to longitude,
        // so fix 2 sits at 55.7894, 49.1039, the values the tests assert; datetimes 0, 1000 and
        // 2000 keep the fixes in order.
        for (int i = 0; i < 3; i++) {
            Route fix = new Route();
            fix.setOrder(order);
            fix.setLatitude(55.7874 + 0.001 * i);
            fix.setLongitude(49.0999 + 0.002 * i);
            fix.setSpeed(30);
            fix.setParking(AppConstants.typeBase);
            fix.setStatusId(AppConstants.STATUS_EXECUTING);
            fix.setDatetime(1000L * i);
            fix.setHdop(1.5);
            fix.save();
        }
    }

    @After
    public void quit() {
        // Shuts down the app host that TripSteps started.
        steps.host.close();
    }

    /**
     * Read fresh on each call; optJSONArray gives null while the server has no route for 502, so
     * callers only use it after an upload has finished.
     */
    private JSONArray track() throws Exception {
        return State.find(server.state.tenant("jalralin").getJSONArray("orders"), "order_id", "502").optJSONArray("route");
    }

    @Test
    public void afterThePaymentTheServiceSendsTheTrack() throws Exception {
        // as the bill screen starts it once the order is paid
        steps.host.app.startService(new Intent(steps.host.app, SendRouteService.class).putExtra("uri", "jalralin").putExtra("order_id", "502"));
        // The service deletes the local fixes after sending them, so an empty Order.hasRoutes
        // marks the end of the upload; the wait is capped at 20000.
        assertTrue(steps.host.runUntil(() -> !Order.hasRoutes(order), 20000));

        // All three fixes arrive, and fix 2 keeps its latitude: 55.7874 + 2 × 0.001 = 55.7894.
        assertEquals(3, track().length());
        assertEquals(55.7894, track().getJSONObject(2).getDouble("lat"), 1e-6);
        assertEquals(AppConstants.STATUS_EXECUTING, track().getJSONObject(0).getString("status_id"));
    }

    @Test
    public void aTrackLeftOnThePhoneIsSentFromTheRouteList() throws Exception {
        // the phone's storage, where the list writes the file it sends, is there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as the profile opens it
        Activity list = steps.host.launch(new Intent(steps.host.app, RouteListActivity.class));
        // The list shows orders that still have local fixes, so order 502 is its only row.
        ListView rows = list.findViewById(R.id.lv_route);
        assertEquals(1, rows.getAdapter().getCount());
        // getView with a null convertView builds a fresh row, whose send button is then clicked.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.ib_sendroute).performClick();
        // The row disappears once the upload has cleared the order's fixes.
        assertTrue(steps.host.runUntil(() -> rows.getAdapter().getCount() == 0, 20000));

        assertEquals(3, track().length());
        // Longitude of fix 2: 49.0999 + 2 × 0.002 = 49.1039.
        assertEquals(49.1039, track().getJSONObject(2).getDouble("lon"), 1e-6);
        assertTrue(!Order.hasRoutes(order));
    }

    @Test
    public void aTrackTheListCannotWriteStaysOnThePhoneAndTheDriverIsTold() throws Exception {
        // With no storage mounted, the list cannot write the file it sends.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity list = steps.host.launch(new Intent(steps.host.app, RouteListActivity.class));
        ListView rows = list.findViewById(R.id.lv_route);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.ib_sendroute).performClick();

        // Waits for the failure toast, read from the progress_route_fail string.
        assertTrue(steps.host.runUntil(() -> list.getString(R.string.progress_route_fail).equals(ShadowToast.getTextOfLatestToast()), 20000));
        // On failure the row and the local fixes both stay, so the driver can try again.
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(Order.hasRoutes(order));
    }
}
