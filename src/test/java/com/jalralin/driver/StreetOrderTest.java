/*
 * These tests make an order for a client met in the street. TripSteps places the phone at a given
 * position and opens the shift. The Orders row of the side menu and its fourth tab are opened,
 * addresses are added through the search dialog, and the begin button is tapped. The order is then
 * looked for at the end of the tenant's "orders" array, and the local CurOrder and the taximeter
 * title are checked. There is no @Before: every test builds steps itself, through streetTab or
 * directly, and quit relies on that.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalralin.driver.models.CurOrder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.Orders;
import replacement.Replacement;

/** The driver makes an order for a client met in the street, on the order list's Street tab. */
@RunWith(RobolectricTestRunner.class)
public class StreetOrderTest {

    @Rule
    public final Replacement server = new Replacement();

    /**
     * Built inside each test, because the phone's position differs from test to test.
     */
    private TripSteps steps;
    private WorkShiftActivity shift;

    @After
    public void quit() {
        // Closes the host of the TripSteps that the test built.
        steps.host.close();
    }

    /** Opens Orders in the side menu and its Street tab, and waits until the tariffs are in. */
    private View streetTab(double lat, double lon) throws Exception {
        steps = new TripSteps(server, lat, lon);
        shift = steps.openShift();
        ListView menu = shift.findViewById(R.id.navigation_drawer);
        // Position 1 of the side menu is the Orders list.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        steps.host.step();
        ((TabLayout) shift.findViewById(R.id.sliding_tabs)).getTabAt(3).select();
        View begin = shift.findViewById(R.id.button_beginorder);
        TextView tariff = shift.findViewById(R.id.textview_orderborder_tariff);
        // An empty tariff label means the tariffs have not loaded yet, so the begin button alone
        // is not enough.
        assertTrue(steps.host.runUntil(() -> begin.isShown() && tariff.getText().length() > 0, 20000));
        return begin;
    }

    /** Adds the address that a search for the text finds, with the add button and its dialog. */
    private void addAddress(String search) {
        shift.findViewById(R.id.fab_border).performClick();
        steps.host.step();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_address)).setText(search);
        ListView found = dialog.findViewById(R.id.listview_address);
        // The search must narrow down to exactly one address before it is picked.
        assertTrue(steps.host.runUntil(() -> found.getAdapter().getCount() == 1, 20000));
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
    }

    private JSONArray orders() throws Exception {
        // Read again on each call, so that orders added by the app are counted.
        return server.state.tenant("jalralin").getJSONArray("orders");
    }

    @Test
    public void theOrderIsPricedOnTheRouteCreatedAndRunsOnTheTaximeter() throws Exception {
        // the phone stands at Central Street 1
        View begin = streetTab(55.79035, 49.11875);
        addAddress("garden");
        LinearLayout cost = shift.findViewById(R.id.linearlayout_orderborder_cost);
        // The cost row shows only once the route to the added address has been priced.
        assertTrue(steps.host.runUntil(cost::isShown, 20000));
        // the client asks for a child seat
        View options = shift.findViewById(R.id.add_opt_btn);
        assertTrue(steps.host.runUntil(options::isShown, 20000));
        options.performClick();
        steps.host.step();
        AlertDialog chosen = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = chosen.findViewById(R.id.opt_list);
        assertEquals("Child seat", ((CheckBox) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        chosen.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        steps.host.step();
        ((EditText) shift.findViewById(R.id.edittext_borderphone)).setText("+7 900 123-45-67");
        begin.performClick();
        assertTrue(steps.host.runUntil(() -> shift.findViewById(R.id.textview_taximeter_title) != null
                && ((TextView) shift.findViewById(R.id.textview_taximeter_title)).getText().length() > 0, 20000));

        JSONObject created = orders().getJSONObject(orders().length() - 1);
        assertEquals("101", created.getString("worker_login"));
        assertEquals("executing", created.getString("status_group"));
        // The phone typed as "+7 900 123-45-67" is sent as "+79001234567", with only the plus and
        // the digits kept.
        assertEquals("+79001234567", created.getString("phone"));
        // Point 1 is the added destination; the order list on the server shows it as Garden Lane,
        // 15.
        assertEquals("Garden Lane, 15", created.getJSONArray("points").getJSONObject(1).getString("street"));
        assertEquals("[1]", created.getJSONArray("option_ids").toString());
        // the estimate shown is for the route of 1.7 km there; the seat costs more
        String estimate = ((TextView) cost.getChildAt(1)).getText().toString();
        assertTrue(estimate, estimate.contains(" 1.7 "));
        // The shown estimate's first word is its price. The order's predv_price must be above it
        // because the child seat costs extra.
        assertTrue(estimate, created.getDouble("predv_price") > Double.parseDouble(estimate.split(" ")[0]));
        assertEquals(created.getString("order_id"), CurOrder.findByDriver(steps.driver).getOrderId());
        assertEquals(shift.getString(R.string.text_taximeter_status_tracking),
                ((TextView) shift.findViewById(R.id.textview_taximeter_title)).getText().toString());
    }

    @Test
    public void theOrderGoesOnTheTariffPickedWithoutTheAddressRemoved() throws Exception {
        JSONArray tariffs = server.state.tenant("jalralin").getJSONArray("client_tariffs");
        // The copy goes through toString so that putting tariffId 2 does not change the first
        // tariff.
        tariffs.put(new JSONObject(tariffs.getJSONObject(0).toString()).put("tariffId", 2).put("tariffLabel", "Comfort"));
        View begin = streetTab(55.79035, 49.11875);
        addAddress("garden");
        addAddress("airport");
        ListView addresses = shift.findViewById(R.id.listview_source);
        assertTrue(steps.host.runUntil(() -> addresses.getAdapter().getCount() == 2, 20000));
        // the first address's row slid open, and its delete button
        addresses.getAdapter().getView(0, null, addresses).findViewById(R.id.delete).performClick();
        assertEquals(1, addresses.getAdapter().getCount());
        shift.findViewById(R.id.textview_orderborder_tariff).performClick();
        steps.host.step();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) picker.findViewById(R.id.radiogroup_border_tariff)).getChildAt(1).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(steps.host.runUntil(begin::isShown, 20000));
        int before = orders().length();
        begin.performClick();
        assertTrue(steps.host.runUntil(() -> server.state.tenant("jalralin").optJSONArray("orders").length() > before, 20000));

        // Index before is the first order added by this tap.
        JSONObject created = orders().getJSONObject(before);
        assertEquals(2, created.getInt("tariff_id"));
        // Two points: where the phone stands and Airport Road. The removed garden address is not
        // among them.
        assertEquals(2, created.getJSONArray("points").length());
        assertEquals("Airport Road, 3", created.getJSONArray("points").getJSONObject(1).getString("street"));
    }

    @Test
    public void aCreatedOrderWhoseDataCannotBeReadIsReportedAndMayBeBegunAgain() throws Exception {
        server.api("get_order_for_id", call -> {
            JSONObject reply = Orders.orderForId(call);
            // Dropping the tariff leaves the created order's data unreadable for the app.
            reply.getJSONObject("result").getJSONObject("order_data").remove("tariff");
            return reply;
        });
        View begin = streetTab(55.79035, 49.11875);
        addAddress("garden");
        begin.performClick();

        assertTrue(steps.host.runUntil(() -> "Save Order - Error".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // After the error the begin button is shown again, so the order can be begun once more.
        assertTrue(begin.isShown());
    }

    @Test
    public void theStreetTabIsThereOnlyWhenTheServiceAllowsIt() throws Exception {
        server.state.tenant("jalralin").getJSONObject("settings").put("allow_worker_to_create_order", "0");
        steps = new TripSteps(server, 55.79035, 49.11875);
        shift = steps.openShift();
        ListView menu = shift.findViewById(R.id.navigation_drawer);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        steps.host.step();

        // With allow_worker_to_create_order at "0" there are only three tabs, so no Street tab.
        assertEquals(3, ((TabLayout) shift.findViewById(R.id.sliding_tabs)).getTabCount());
    }

    @Test
    public void withNoAddressKnownWhereThePhoneStandsNothingIsCreated() throws Exception {
        // a field outside the town, far from every address
        View begin = streetTab(55.70, 48.90);
        int before = orders().length();
        begin.performClick();
        steps.host.step();

        assertEquals(shift.getString(R.string.text_orderborder_error_address), ShadowToast.getTextOfLatestToast());
        // The condition is never true; this only gives any late request 1.5 s to arrive before the
        // count is compared.
        steps.host.runUntil(() -> false, 1500);
        assertEquals(before, orders().length());
    }
}
