package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Parking;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import replacement.Replacement;
import replacement.State;

/**
 * With an order taken, the driver marks the arrival, starts the trip, sees the fare grow
 * as the car moves, and ends the trip; each step goes to the replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {

    @Rule
    public final Replacement server = new Replacement();

    private TripSteps steps;
    private WorkShiftActivity shift;

    @After
    public void quit() {
        steps.host.close();
    }

    private void taken(double lat, double lon) throws Exception {
        steps = new TripSteps(server, lat, lon);
        shift = steps.taken();
    }

    private Button mainButton() {
        return shift.findViewById(R.id.button_taximeter_tab1);
    }

    private String text(int id) {
        return ((TextView) shift.findViewById(id)).getText().toString();
    }

    private JSONObject order() {
        return State.find(server.state.tenant("jalralin").optJSONArray("orders"), "order_id", "501");
    }

    /** Taps the main button and waits for the step's title. */
    private void step(int title) {
        mainButton().performClick();
        assertTrue(steps.host.runUntil(() -> text(R.id.textview_taximeter_title).equals(shift.getString(title))
                && mainButton().isShown(), 20000));
    }

    @Test
    public void arrivalTripAndFareReachTheServer() throws Exception {
        // a tariff with no kilometres included, so that the fare grows from the first one
        State.find(server.state.tenant("jalralin").getJSONArray("client_tariffs"), "tariffId", 1).getJSONObject("city")
                .put("planting_include_day", 0).put("planting_include_night", 0);
        taken(55.7903, 49.1187);

        step(R.string.text_taximeter_status_wait);
        assertEquals("car_at_place", order().getString("status_group"));
        assertEquals(shift.getString(R.string.text_taximeter_btn_wait), mainButton().getText().toString());

        step(R.string.text_taximeter_status_tracking);
        assertEquals("executing", order().getString("status_group"));
        String planting = text(R.id.textview_taximeter_pricecount);
        // the town's bounds come with the first position the service reports
        assertTrue(steps.host.runUntil(() -> Parking.findBasePolygon(steps.service) != null, 20000));
        // along Central Street towards number 24, in town, at 40 km/h
        for (int i = 1; i <= 4; i++) {
            steps.drive(55.7903 + 0.0007 * i, 49.1187 + 0.00122 * i, 11.1f);
            steps.host.runUntil(() -> false, 1100);
        }
        assertTrue(steps.host.runUntil(() -> !text(R.id.textview_taximeter_pricecount).equals(planting), 20000));

        mainButton().performClick();
        assertTrue(steps.host.runUntil(() -> shift.getStageOrder() == 2, 20000));
        assertEquals("completed", order().getString("status_group"));
        assertTrue(Order.findByOrderId("501").getSumDistance() > 0.2);
    }

    @Test
    public void arrivalFarFromThePickupIsRefusedWhenTheServiceForbidsIt() throws Exception {
        server.state.tenant("jalralin").getJSONObject("settings").put("deny_setting_arrival_status_early", "1");
        // Station Square, 1.2 km from the pickup
        taken(55.7874, 49.0999);

        mainButton().performClick();
        steps.host.step();

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(shift.getString(R.string.min_start, "").trim()));
        steps.host.runUntil(() -> false, 1500);
        assertEquals("car_assigned", order().optString("status_group", "car_assigned"));
        assertEquals(shift.getString(R.string.label_button_taximeter_tab1), mainButton().getText().toString());
    }

    @Test
    public void theOrderStaysThroughAnArrivalBetweenPositionReportsAndAStaleOfferOfIt() throws Exception {
        server.state.tenant("jalralin").getJSONObject("settings").put("deny_setting_arrival_status_early", "1");
        taken(55.7903, 49.1187);
        // at the pickup, but the position last reported to the service was Station Square's, 1.2 km away
        server.state.driver("jalralin", "101").put("position", new JSONObject().put("lat", 55.7874).put("lon", 49.0999));

        step(R.string.text_taximeter_status_wait);
        assertEquals("car_at_place", order().getString("status_group"));

        // an offer of the same order, opened as MainService opens one, runs out behind the taximeter
        Activity offer = steps.host.launch(new Intent(steps.host.app, OrderOfferActivity.class).putExtra("order_id", "501")
                .putExtra("service_id", steps.service.getId()).putExtra("workday_id", steps.workDay.getId())
                .putExtra("driver_id", steps.driver.getId()).putExtra("free_order", 0).putExtra("source", "main_service")
                .putExtra("type_source", 1).putExtra("music", true).putExtra("type_order", "free").putExtra("delete", false)
                .putExtra("time", new Date().getTime()).putExtra("code_cancel", AppConstants.OFFER_CANCEL_CODE).putExtra("offer_sec", 1));
        assertTrue(steps.host.runUntil(offer::isFinishing, 20000));
        steps.host.runUntil(() -> false, 2000);

        assertEquals("active", order().getString("status"));
        assertEquals("101", order().getString("worker_login"));
        assertNotNull(CurOrder.findByDriver(steps.driver));
        assertEquals(shift.getString(R.string.text_taximeter_status_wait), text(R.id.textview_taximeter_title));
    }
}
