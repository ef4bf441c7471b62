package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.AppHost;
import replacement.Replacement;
import replacement.State;

/**
 * The driver's income, as the profile and the shift screens open it, against the replacement
 * server's statistics and report of the driver's completed orders.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomeTest {

    @Rule
    public final Replacement server = new Replacement();

    private AppHost host;

    @Before
    public void signedIn() throws Exception {
        server.state.driver("jalralin", "101").put("worker_secret_key", "secret101");
        host = new AppHost();
        Driver driver = new Driver();
        driver.setCallsign("101");
        driver.setSecretCode("secret101");
        driver.save();
        Service service = new Service();
        service.setDriver(driver);
        service.setUri("jalralin");
        service.save();
        // As the entry screen leaves them when the driver picks the account
        ((App) host.app).setDriver(driver);
        ((App) host.app).setService(service);
        PrefsStore prefs = new PrefsStore(host.app);
        prefs.putString("driver_id", String.valueOf(driver.getId()));
        prefs.putString("service_id", String.valueOf(service.getId()));
        prefs.putString("theme", String.valueOf(R.style.AppThemeLight));
        prefs.putString("city_id", "1");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theWeekShowsWhatTheDriverEarnedOnItsCompletedOrders() throws Exception {
        // An order completed today counts; the one of two weeks ago does not.
        State.find(server.state.tenant("jalralin").getJSONArray("orders"), "order_id", "498")
                .put("complete_time", System.currentTimeMillis());
        Activity income = host.launch(new Intent(host.app, IncomeActivity.class));
        assertTrue(host.runUntil(() -> income.findViewById(R.id.tv_income_value).isShown(), 20000));
        assertEquals("270,00", text(income, R.id.tv_income_value));
        assertEquals(host.app.getString(R.string.income_completed, "1"), text(income, R.id.tv_orders_count));

        income.findViewById(R.id.income_week).performClick();
        assertTrue(host.runUntil(() -> income.findViewById(R.id.rv_income) != null && income.findViewById(R.id.rv_income).isShown(), 20000));
        RecyclerView orders = income.findViewById(R.id.rv_income);
        host.runUntil(() -> orders.getChildCount() > 0, 5000);
        assertEquals(1, orders.getAdapter().getItemCount());
        View row = orders.getChildAt(0);
        assertEquals("Riverton, Central Street", ((TextView) row.findViewById(R.id.tv_address)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_income)).getText().toString().contains("270,00"));
        assertTrue(text(income, R.id.income_money_summ).contains("270,00"));
    }
}
