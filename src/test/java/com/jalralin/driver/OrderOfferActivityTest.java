package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import replacement.AppHost;
import replacement.Replacement;
import replacement.State;

/**
 * The offer screen against the replacement server, opened with the extras that the order lists
 * and MainService put, on a shift stored as the app stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderOfferActivityTest {

    @Rule
    public final Replacement server = new Replacement();

    private AppHost host;
    private Driver driver;
    private Service service;
    private WorkDay workDay;

    @Before
    public void onShift() throws Exception {
        JSONObject account = server.state.driver("jalralin", "101");
        account.put("worker_secret_key", "secret101").put("shift", new JSONObject().put("worker_shift_id", 1)).put("status", "FREE");
        host = new AppHost();
        driver = new Driver();
        driver.setCallsign("101");
        driver.setSecretCode("secret101");
        driver.save();
        service = new Service();
        service.setDriver(driver);
        service.setUri("jalralin");
        service.save();
        workDay = new WorkDay();
        workDay.setDriver(driver);
        workDay.setService(service);
        workDay.setStartWorkDay(new Date().getTime());
        workDay.save();
        PrefsStore prefs = new PrefsStore(host.app);
        prefs.putString("driver_id", String.valueOf(driver.getId()));
        prefs.putString("service_id", String.valueOf(service.getId()));
        prefs.putString("workday_id", String.valueOf(workDay.getId()));
        prefs.putString("in_shift", "1");
    }

    @After
    public void closeApp() {
        host.close();
    }

    private JSONObject order(String id) {
        return State.find(server.state.tenant("jalralin").optJSONArray("orders"), "order_id", id);
    }

    /** As FreeOrdersFragment opens a tapped free order. */
    private Activity openFreeOrder(String orderId) {
        Intent intent = new Intent(host.app, OrderOfferActivity.class);
        intent.putExtra("order_id", orderId);
        intent.putExtra("service_id", service.getId());
        intent.putExtra("workday_id", workDay.getId());
        intent.putExtra("free_order", 2);
        intent.putExtra("type_order", "free");
        intent.putExtra("source", "activity");
        intent.putExtra("time", new Date().getTime());
        intent.putExtra("delete", false);
        intent.putExtra("code_cancel", AppConstants.FREE_ORDER_CANCEL_CODE);
        intent.putExtra("music", false);
        intent.putExtra("code_next", AppConstants.codeFiftyFive);
        Activity offer = host.launch(intent);
        assertTrue(host.runUntil(() -> offer.findViewById(R.id.button_orderoffer_take).isEnabled(), 20000));
        return offer;
    }

    @Test
    public void takingAFreeOrderMakesItTheCurrentOrder() throws Exception {
        Activity offer = openFreeOrder("501");
        offer.findViewById(R.id.button_orderoffer_take).performClick();
        assertTrue(host.runUntil(offer::isFinishing, 20000));

        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
        assertEquals(1, shadowOf(offer).getResultIntent().getIntExtra("stageOrder", 0));
        assertEquals("501", shadowOf(offer).getResultIntent().getStringExtra("order_id"));
        assertEquals("501", CurOrder.findByDriver(driver).getOrderId());
        assertNotNull(Order.findByOrderId("501"));
        assertEquals("active", order("501").getString("status"));
        assertEquals("101", order("501").getString("worker_login"));
    }

    @Test
    public void anOfferLeftUnansweredIsRefusedWhenItsTimeRunsOut() throws Exception {
        Intent intent = new Intent(host.app, OrderOfferActivity.class);
        intent.putExtra("order_id", "502");
        intent.putExtra("service_id", service.getId());
        intent.putExtra("workday_id", workDay.getId());
        intent.putExtra("driver_id", driver.getId());
        intent.putExtra("type_order", "free");
        intent.putExtra("time", new Date().getTime());
        intent.putExtra("source", "main_service");
        intent.putExtra("type_source", 1);
        intent.putExtra("code_cancel", AppConstants.OFFER_CANCEL_CODE);
        intent.putExtra("offer_sec", 2);
        intent.putExtra("music", true);
        Activity offer = host.launch(intent);
        assertTrue(host.runUntil(offer::isFinishing, 20000));

        assertEquals(Activity.RESULT_CANCELED, shadowOf(offer).getResultCode());
        assertEquals(AppConstants.OFFER_CANCEL_CODE, order("502").getString("status_id"));
        assertEquals("101", order("502").getJSONArray("refused_by").getString(0));
        assertNull(CurOrder.findByDriver(driver));
    }

    @Test
    public void anOrderAnotherDriverTookFirstIsRefused() throws Exception {
        Activity offer = openFreeOrder("501");
        order("501").put("worker_login", "102").put("status", "active");
        offer.findViewById(R.id.button_orderoffer_take).performClick();
        assertTrue(host.runUntil(offer::isFinishing, 20000));

        assertEquals(Activity.RESULT_CANCELED, shadowOf(offer).getResultCode());
        assertEquals(host.app.getString(R.string.error_order_is_busy), ShadowToast.getTextOfLatestToast());
        assertNull(CurOrder.findByDriver(driver));
        assertEquals("102", order("501").getString("worker_login"));
    }
}
