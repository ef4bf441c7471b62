/*
 * Tests of parking queues on shift, run against the replacement server's parkings and orders.
 * Setup puts driver 102 into parking 2's queue and marks every order as offered to 102, then
 * starts a shift at the given coordinates. queue reads a parking's queue array from server state.
 * openParkingList waits until the phone has stored parking 2, opens ParkingActivity from the shift
 * screen's parking label and waits for two rows.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.Replacement;
import replacement.State;

/**
 * Parking queues on shift: MainService puts the car in the queue of the parking it stands in, the
 * parking list shows each queue and its orders, and the shift screen shows the driver's place.
 * Driver 102's car waits at Station Square before 101's arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingQueueTest {

    @Rule
    public final Replacement server = new Replacement();

    private OnShift shift;

    private JSONArray queue(int parkingId) {
        // Returns the server's own queue array, so putting a value into it changes what the server
        // holds.
        return State.find(server.state.tenant("jalralin").optJSONArray("parkings"), "parking_id", parkingId).optJSONArray("queue");
    }

    @Before
    public void carAtStationSquare() throws Exception {
        // 102 is queued first, so when 101 joins it becomes second.
        queue(2).put("102");
        JSONArray orders = server.state.tenant("jalralin").getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            // Every order in the tenant is marked as offered to 102 before 101's shift begins.
            orders.getJSONObject(i).put("offered_to", "102");
        }
        shift = new OnShift(server);
        shift.start(55.7876, 49.1001);
    }

    @After
    public void quit() {
        shift.host.close();
    }

    private ParkingActivity openParkingList() {
        // A stored parking of "2" shows the service has placed the car in parking 2; the first fix
        // may take up to 30 seconds to get there.
        assertTrue(shift.host.runUntil(() -> shift.prefs.getString("parking").equals("2"), 30000));
        shift.host.current().findViewById(R.id.textview_workday_parking).performClick();
        // Lets ParkingActivity start before it is taken as the current screen.
        shift.host.step();
        ParkingActivity parkings = (ParkingActivity) shift.host.current();
        ListView list = parkings.findViewById(R.id.listview_parking);
        assertTrue(shift.host.runUntil(() -> list.getChildCount() == 2, 20000));
        return parkings;
    }

    @Test
    public void theCarJoinsTheQueueOfItsParkingAndSeesItsPlace() throws Exception {
        // Waits up to 60 seconds for the server's queue to grow to two, with 101 behind 102.
        assertTrue(shift.host.runUntil(() -> queue(2).length() == 2, 60000));
        assertEquals("101", queue(2).getString(1));

        ParkingActivity parkings = openParkingList();
        // describe gives a text dump of the shown views. It doubles as the failure message, so a
        // mismatch shows the whole screen.
        String shown = shift.host.describe();
        assertTrue(shown, shown.contains("Station Square\n  AppCompatTextView: Cars in queue: 2\n  AppCompatTextView: Orders: 1"));
        assertTrue(shown, shown.contains("Central Street\n  AppCompatTextView: Cars in queue: 0\n  AppCompatTextView: Orders: 1"));
        ListView list = parkings.findViewById(R.id.listview_parking);
        // Tapping the first row returns to WorkShiftActivity.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(shift.host.runUntil(() -> shift.host.current() instanceof WorkShiftActivity, 20000));

        Activity screen = shift.host.current();
        TextView place = screen.findViewById(R.id.textview_workday_queue);
        // The queue label reads "Queue", a newline, and the place 2.
        assertTrue(shift.host.runUntil(() -> place.getText().toString().equals("Queue\n2"), 20000));
        assertEquals("Parking\nStation Square", ((TextView) screen.findViewById(R.id.textview_workday_parking)).getText().toString());
        assertEquals("2", shift.prefs.getString("parking"));
        // The server's queue still has 102 ahead of 101 after the list was viewed.
        assertEquals("[\"102\",\"101\"]", queue(2).toString());
    }

    @Test
    public void refreshingTheListWithoutANetworkKeepsIt() throws Exception {
        ParkingActivity parkings = openParkingList();
        // Setting the active network to null makes the app see no connection, and onRefresh is
        // then called directly.
        shadowOf((ConnectivityManager) shift.host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        parkings.onRefresh();
        shift.host.step();

        assertEquals(shift.host.app.getString(R.string.text_internet_access), ShadowToast.getTextOfLatestToast());
        // Without a network the refresh shows the internet-access toast and stops the spinner, and
        // the list keeps its two rows.
        assertFalse(((SwipeRefreshLayout) parkings.findViewById(R.id.swipe_refresh_parking)).isRefreshing());
        assertEquals(2, ((ListView) parkings.findViewById(R.id.listview_parking)).getChildCount());
    }
}
