/*
 * Robolectric tests that check the driver's income and report screens against the replacement
 * server. A before-hook seeds driver 101 and service "jalralin" in three places: the server state,
 * the local Driver and Service rows, and the session prefs. Each test launches an activity through
 * AppHost and polls with runUntil until the views it reads are shown. The first test edits the
 * server's orders and shifts, then reads the income screen and its week list. The second stores a
 * local shift and order, drives the report tab's date buttons through pick, and follows the report
 * down to the order list.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralin.driver.fragments.DatePickerFragment;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import replacement.AppHost;
import replacement.Replacement;
import replacement.State;

/**
 * The driver's income, as the profile and the shift screens open it, against the replacement
 * server's statistics and report of the driver's completed orders.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomeTest {

    /**
     * A JUnit instance is built per test, so each test gets a fresh rule, whose state signedIn
     * edits before any activity starts.
     */
    @Rule
    public final Replacement server = new Replacement();

    private AppHost host;
    private Driver driver;

    @Before
    public void signedIn() throws Exception {
        // Gives the server's copy of driver 101 the same secret that the local Driver row is saved
        // with below.
        server.state.driver("jalralin", "101").put("worker_secret_key", "secret101");
        host = new AppHost();
        driver = new Driver();
        driver.setCallsign("101");
        driver.setSecretCode("secret101");
        // Saved before the Service row and the prefs are written, because both take this row's id.
        driver.save();
        Service service = new Service();
        service.setDriver(driver);
        service.setUri("jalralin");
        service.save();
        // As the entry screen leaves them when the driver picks the account
        ((App) host.app).setDriver(driver);
        ((App) host.app).setService(service);
        // The prefs hold ids and the theme style resource as strings.
        PrefsStore prefs = new PrefsStore(host.app);
        prefs.putString("driver_id", String.valueOf(driver.getId()));
        prefs.putString("service_id", String.valueOf(service.getId()));
        prefs.putString("theme", String.valueOf(R.style.AppThemeLight));
        prefs.putString("city_id", "1");
    }

    @After
    public void closeApp() {
        host.close();
    }

    /**
     * Throws if the id is missing from the layout or is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theWeekShowsWhatTheDriverEarnedOnItsCompletedOrders() throws Exception {
        // An order completed today counts, the one of two weeks ago does not; so does a shift of
        // 25 minutes.
        long now = System.currentTimeMillis();
        // A complete_time of now puts order 498 inside the current week.
        State.find(server.state.tenant("jalralin").getJSONArray("orders"), "order_id", "498").put("complete_time", now);
        // The shift runs from 30 to 5 minutes ago, so 1,500,000 ms, which is shown as "0 h 25
        // min".
        server.state.tenant("jalralin").put("shifts", new JSONArray().put(new JSONObject().put("worker_login", "101")
                .put("start_time", now - 30 * 60000).put("end_time", now - 5 * 60000)));
        Activity income = host.launch(new Intent(host.app, IncomeActivity.class));
        // Wrapping runUntil in assertTrue fails on the 20 s timeout instead of reading the text
        // before it is shown.
        assertTrue(host.runUntil(() -> income.findViewById(R.id.tv_income_value).isShown(), 20000));
        assertEquals("270,00", text(income, R.id.tv_income_value));
        assertEquals(host.app.getString(R.string.income_completed, "1"), text(income, R.id.tv_orders_count));
        assertTrue(host.runUntil(() -> income.findViewById(R.id.tv_balance).isShown(), 20000));
        assertEquals("1500 RUB", text(income, R.id.tv_balance));

        income.findViewById(R.id.income_week).performClick();
        // Before the week view is inflated, findViewById returns null, so the null check guards
        // the isShown call.
        assertTrue(host.runUntil(() -> income.findViewById(R.id.rv_income) != null && income.findViewById(R.id.rv_income).isShown(), 20000));
        RecyclerView orders = income.findViewById(R.id.rv_income);
        // Rows are laid out after the adapter is filled, so this waits for a child before
        // getChildAt(0); the count itself is checked on the adapter.
        host.runUntil(() -> orders.getChildCount() > 0, 5000);
        assertEquals(1, orders.getAdapter().getItemCount());
        View row = orders.getChildAt(0);
        assertEquals("Riverton, Central Street", ((TextView) row.findViewById(R.id.tv_address)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_income)).getText().toString().contains("270,00"));
        assertTrue(text(income, R.id.income_money_summ).contains("270,00"));
        assertEquals("0 " + host.app.getString(R.string.text_time_hour) + " 25 " + host.app.getString(R.string.text_time_min_small),
                text(income, R.id.income_timesum_value));
    }

    /** The dates of the report tab's period, as its two date buttons show them. */
    private static String period(View tab) {
        // Yields the form "dd.MM.yyyy-dd.MM.yyyy", which matches the format built in the second
        // test.
        return ((TextView) tab.findViewById(R.id.textview_reporttab_timestart)).getText() + "-"
                + ((TextView) tab.findViewById(R.id.textview_reporttab_timeend)).getText();
    }

    private void pick(Activity reports, View tab, int button, int daysBack) {
        tab.findViewById(button).performClick();
        // The condition is never true, so this only runs the host for 300 ms to let the picker
        // fragment appear.
        host.runUntil(() -> false, 300);
        // The picker is looked up by its "picker" tag, so it exists only after the click above has
        // taken effect.
        DatePickerFragment picker = (DatePickerFragment) ((ReportWorkDayActivity) reports).getSupportFragmentManager().findFragmentByTag("picker");
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls across month and year ends, and its zero-based month matches what
        // DatePicker.updateDate expects.
        day.add(Calendar.DATE, -daysBack);
        ((DatePicker) picker.getView().findViewById(R.id.datepicker_dialog)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getView().findViewById(R.id.button_picker_ok).performClick();
        host.runUntil(() -> false, 300);
    }

    @Test
    public void aPeriodThatEndsBeforeItStartsIsClosedAtItsStart() throws Exception {
        // A shift that ended an hour ago with one finished order, as the shift screen leaves them.
        WorkDay shift = new WorkDay();
        shift.setDriver(driver);
        // Shift runs from three hours ago to one hour ago, with 3600000 ms per hour.
        shift.setStartWorkDay(System.currentTimeMillis() - 3 * 3600000L);
        shift.setEndWorkDay(System.currentTimeMillis() - 3600000L);
        shift.save();
        Order order = new Order();
        order.setWorkDay(shift);
        order.setDriver(driver);
        order.setOrderId("498");
        order.setFinalOrderCost("300");
        order.setCostOrder(300);
        // Point A's city, street and house are shown by the order list as "Riverton, Central
        // Street, 24".
        order.setAddress("{\"A\":{\"city\":\"Riverton\",\"street\":\"Central Street\",\"house\":\"24\"}}");
        order.save();
        Activity reports = host.launch(new Intent(host.app, ReportWorkDayActivity.class).putExtra("driver_id", driver.getId()));
        ((ViewPager) reports.findViewById(R.id.report_pager)).setCurrentItem(3);
        // Waits 500 ms for the pager to create page 3's fragment before it is looked up.
        host.runUntil(() -> false, 500);
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages.
        View tab = ((ReportWorkDayActivity) reports).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.report_pager + ":3").getView();
        assertEquals("1", ((TextView) tab.findViewById(R.id.textview_reporttab_countorder)).getText().toString());

        // The start is set to today and the end to yesterday, a period that ends before it starts;
        // the tab is expected to show today for both dates and count no order.
        pick(reports, tab, R.id.relativelayout_btn_start, 0);
        pick(reports, tab, R.id.relativelayout_btn_end, 1);
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        assertEquals(today + "-" + today, period(tab));
        assertEquals("0", ((TextView) tab.findViewById(R.id.textview_reporttab_countorder)).getText().toString());

        // Yesterday to today covers the stored shift, so its one order counts again.
        pick(reports, tab, R.id.relativelayout_btn_start, 1);
        pick(reports, tab, R.id.relativelayout_btn_end, 0);
        assertEquals("1", ((TextView) tab.findViewById(R.id.textview_reporttab_countorder)).getText().toString());
        // Opens the day list, where the single shift is expected with its 300 cost, and then that
        // day's orders.
        tab.findViewById(R.id.relativelayout_btn).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof ReportWorkDayListActivity, 10000));
        ListView days = host.current().findViewById(R.id.listview_report_workday);
        host.runUntil(() -> days.getChildCount() == 1, 5000);
        assertTrue(((TextView) days.getChildAt(0).findViewById(R.id.textview_detail_list_workday_cost)).getText().toString().contains("300"));
        // Clicks position 0 with id 0, the one row waited for above.
        days.performItemClick(days.getChildAt(0), 0, 0);
        assertTrue(host.runUntil(() -> host.current() instanceof ReportOrderListActivity, 10000));
        ListView orders = host.current().findViewById(R.id.listview_report_orderlist);
        host.runUntil(() -> orders.getChildCount() == 1, 5000);
        assertEquals("Riverton, Central Street, 24", ((TextView) orders.getChildAt(0).findViewById(R.id.textview_detail_list_reportorder_source)).getText().toString());
    }
}
