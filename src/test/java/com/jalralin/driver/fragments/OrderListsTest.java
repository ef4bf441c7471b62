/*
 * Checks the shift screen's order lists against the replacement server. OnShift provides a driver
 * already on shift. openOrders opens drawer item 1. page() switches the ViewPager and returns the
 * ListView of the requested list fragment, and row() finds a visible row by its order-id tag.
 * take() opens the order from a row and presses take on the offer screen. Some tests swap a server
 * API handler with server.api before opening the lists, then check the server record, the local
 * CurOrder and what the screen shows.
 */
package com.jalralin.driver.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.jalralin.driver.OnShift;
import com.jalralin.driver.OrderOfferActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.service.MainService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import replacement.Orders;
import replacement.Replacement;

/**
 * The order lists of the shift screen (side menu "Orders"), against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderListsTest {

    @Rule
    public final Replacement server = new Replacement();

    private OnShift shift;
    private Activity workShift;

    @Before
    public void openShift() throws Exception {
        // Seeds driver 101 on shift, locally and on the server, together with the orders 501 to
        // 503 the tests use.
        shift = new OnShift(server);
    }

    @After
    public void closeApp() {
        shift.host.close();
    }

    private void openOrders() {
        workShift = shift.workShift();
        ListView menu = (ListView) workShift.findViewById(R.id.navigation_drawer);
        // Drawer position 1 is the orders item; the click is given the row view at that position.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        // One step lets the drawer swap OrderListFragment into the container before page() looks
        // it up.
        shift.host.step();
    }

    private void take(View row, ListView list) {
        // The click position is the row's index among the list's children, so it matches the row
        // actually clicked.
        list.performItemClick(row, list.indexOfChild(row), 0);
        // take is pressed only once the offer screen is current and its take button is enabled.
        assertTrue(shift.host.runUntil(() -> shift.host.current() instanceof OrderOfferActivity
                && shift.host.current().findViewById(R.id.button_orderoffer_take).isEnabled(), 20000));
        shift.host.current().findViewById(R.id.button_orderoffer_take).performClick();
    }

    private boolean taximeterShows() {
        // The taximeter counts as shown only when the shift screen is back in front and its
        // container holds TaximeterFragment.
        return shift.host.current() == workShift
                && ((AppCompatActivity) workShift).getSupportFragmentManager().findFragmentById(R.id.container) instanceof TaximeterFragment;
    }

    /**
     * The pages used here are 0 for own orders, 1 for free orders and 2 for reserve orders.
     */
    private ListView page(int index, Class<? extends Fragment> type) {
        ((ViewPager) workShift.findViewById(R.id.orderlist_pager)).setCurrentItem(index);
        // The step lets the pager attach the page's fragment before the child fragments are
        // searched.
        shift.host.step();
        for (Fragment fragment : ((OrderListFragment) ((AppCompatActivity) workShift).getSupportFragmentManager()
                .findFragmentById(R.id.container)).getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return ((android.support.v4.app.ListFragment) fragment).getListView();
        }
        // Fails the test when the requested page's fragment is not attached.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Only views currently on screen are scanned; null means not shown yet, which the runUntil
     * conditions keep polling for.
     */
    private View row(ListView list, String orderId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (orderId.equals(list.getChildAt(i).getTag(R.id.tag_order_id))) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void aFreeOrderTakenFromTheListOpensTheTaximeter() throws Exception {
        openOrders();
        ListView free = page(1, FreeOrdersFragment.class);
        assertTrue(shift.host.runUntil(() -> row(free, "501") != null, 20000));
        take(row(free, "501"), free);

        assertTrue(shift.host.runUntil(this::taximeterShows, 20000));
        assertEquals("501", CurOrder.findByDriver(shift.driver).getOrderId());
        // The server record must show 501 taken and active after the offer is accepted.
        assertEquals("active", shift.order("501").getString("status"));
        assertEquals("55", shift.order("501").getString("status_id"));
    }

    /** A row of an order list as the server sends it. */
    private JSONObject listed(String orderId, String time) throws Exception {
        // The pickup address with coordinates, in the shape the list rows read.
        JSONObject from = new JSONObject().put("city", "Riverton").put("street", "Central Street").put("house", "1")
                .put("housing", "").put("porch", "").put("lat", "55.7903").put("lon", "49.1187");
        return new JSONObject().put("order_id", orderId).put("order_time", time).put("payment", "CASH").put("order_from", from);
    }

    @Test
    public void aFreeListTheServerRefusesIsAskedForAgainOnTheNextPoll() throws Exception {
        // getAndSet(false) answers ERROR on the first call only; every later call gets the list.
        AtomicBoolean refuse = new AtomicBoolean(true);
        JSONObject open = new JSONObject().put("orders_open_list", new JSONArray().put(listed("501", "18.12.2026 10:00")));
        server.api("get_orders_open_list", call -> refuse.getAndSet(false) ? Replacement.answer("ERROR") : Replacement.ok(open));
        openOrders();
        ListView free = page(1, FreeOrdersFragment.class);

        // The wait is 25000, longer than the others, to leave room for the next poll after the
        // refused one.
        assertTrue(shift.host.runUntil(() -> row(free, "501") != null, 25000));
    }

    @Test
    public void aReservedPreOrderBecomesTheDriversOwn() throws Exception {
        openOrders();
        ListView reserve = page(2, ReserveOrdersFragment.class);
        assertTrue(shift.host.runUntil(() -> row(reserve, "503") != null, 20000));
        assertEquals("reserve", row(reserve, "503").getTag(R.id.tag_order_type));
        take(row(reserve, "503"), reserve);

        // After taking a pre-order the app stays on the shift screen, and the row's type tag
        // changes from reserve to reserve_br.
        assertTrue(shift.host.runUntil(() -> shift.host.current() == workShift && row(reserve, "503") != null
                && "reserve_br".equals(row(reserve, "503").getTag(R.id.tag_order_type)), 20000));
        assertEquals("assigned", shift.order("503").getString("status"));
        assertEquals("101", shift.order("503").getString("worker_login"));
        // A reserved pre-order does not become the current order.
        assertNull(CurOrder.findByDriver(shift.driver));
    }

    @Test
    public void aPreOrderWhoseTimeDoesNotReadIsStillListed() throws Exception {
        // 503 carries a full date and time, while 504 has only a time; both must still produce
        // rows.
        JSONObject pre = new JSONObject().put("orders_open_list", new JSONArray().put(listed("503", "18.12.2026 14:00"))
                .put(listed("504", "14:00"))).put("worker_pre_orders", new JSONArray());
        server.api("get_orders_pretime_list", call -> Replacement.ok(pre));
        openOrders();
        ListView reserve = page(2, ReserveOrdersFragment.class);

        assertTrue(shift.host.runUntil(() -> row(reserve, "503") != null && row(reserve, "504") != null, 20000));
    }

    @Test
    public void anActiveOrderOfTheDriversOwnIsTakenBackFromMyOrders() throws Exception {
        // 501 belongs to driver 102, so only 502 and 503 should reach this driver's own list.
        shift.order("501").put("status", "active").put("worker_login", "102");
        shift.order("502").put("status", "active").put("worker_login", "101");
        shift.order("503").put("status", "assigned").put("worker_login", "101");
        openOrders();
        shift.host.app.startService(new Intent(shift.host.app, MainService.class));
        // The own list is read only after the service is on the dispatch socket, for up to 30000.
        assertTrue(shift.host.runUntil(() -> server.dispatch.client("jalralin", "101") != null, 30000));
        ListView own = page(0, OrdersFragment.class);
        assertTrue(shift.host.runUntil(() -> row(own, "502") != null && row(own, "503") != null, 20000));
        assertEquals("assignedPreOrders", row(own, "503").getTag(R.id.tag_order_type));
        View active = row(own, "502");
        own.performItemClick(active, own.indexOfChild(active), 0);

        assertTrue(shift.host.runUntil(this::taximeterShows, 20000));
        assertEquals("502", CurOrder.findByDriver(shift.driver).getOrderId());
        assertEquals("17", shift.order("502").getString("status_id"));
    }

    @Test
    public void anOwnOrderWhoseDataCannotBeReadIsReportedAndNotKept() throws Exception {
        shift.order("502").put("status", "active").put("worker_login", "101");
        server.api("get_order_for_id", call -> {
            JSONObject reply = Orders.orderForId(call);
            // The tariff is removed from the order data, so the app cannot store the order.
            reply.getJSONObject("result").getJSONObject("order_data").remove("tariff");
            return reply;
        });
        openOrders();
        shift.host.app.startService(new Intent(shift.host.app, MainService.class));
        assertTrue(shift.host.runUntil(() -> server.dispatch.client("jalralin", "101") != null, 30000));
        ListView own = page(0, OrdersFragment.class);
        assertTrue(shift.host.runUntil(() -> row(own, "502") != null, 20000));
        View active = row(own, "502");
        own.performItemClick(active, own.indexOfChild(active), 0);

        // The failure shows up only as this toast, and no current order is saved.
        assertTrue(shift.host.runUntil(() -> "Save Order - Error".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertNull(CurOrder.findByDriver(shift.driver));
    }
}
