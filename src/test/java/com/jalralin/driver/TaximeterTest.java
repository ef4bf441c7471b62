package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Parking;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.Replacement;
import replacement.State;

/**
 * Issue 13: with an order taken, the driver marks the arrival, starts the trip, sees the fare grow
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
}
