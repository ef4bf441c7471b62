/*
 * Builds a themed list of one work day's orders and opens the detail screen for a tapped row.
 * onCreate applies the theme stored in preferences, resolves the theme's main and secondary text
 * colors, looks up the work day and its orders, and hands the orders and colors to
 * ReportOrderAdapter. The activity is registered with the default EventBus from onCreate until
 * onDestroy, so the close event reaches it only while it is alive.
 */
package com.jalralin.driver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalralin.driver.adapters.ReportOrderAdapter;
import com.jalralin.driver.events.CloseReportsEvent;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.WorkDay;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Lists the orders of one work day, given by the "workday_id" long extra, and closes itself when a
 * CloseReportsEvent is posted.
 */
public class ReportOrderListActivity extends BaseActivity
        implements AdapterView.OnItemClickListener{
    private TypedValue textMainValue;
    private TypedValue textSubscribeValue;
    ListView orderListView;
    ReportOrderAdapter orderAdapter;
    WorkDay workDay;
    List<Order> orders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsStore settings = new PrefsStore(this);
        // The stored theme value is parsed as a style resource id, so it must be numeric text. It
        // is applied before setContentView so that the inflated layout and the attribute lookups
        // below use that theme.
        setTheme(Integer.valueOf(settings.getString("theme")));
        setContentView(R.layout.activity_report_orderlist);
        // Get theme color
        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();
        // Passing true for resolveRefs follows attribute references, so data holds the resolved
        // value that the adapter receives rather than a reference.
        getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);
        EventBus.getDefault().register(this);
        // Setup action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("  " + getString(R.string.title_toolbar_orderlist));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        orderListView = findViewById(R.id.listview_report_orderlist);


        // Get workday from database
        workDay = WorkDay.findById(getIntent().getExtras().getLong("workday_id"));
        // Find all orders for this workday
        orders = Order.findByWorkDay(workDay);
        // Check if we have any orders
        if (orders.size() > 0) {
            // Setup listview adapter
            orderAdapter = new ReportOrderAdapter(getApplicationContext(), orders,
                    textMainValue.data, textSubscribeValue.data);
            // With no orders, neither the listener nor the adapter is set, so the list stays empty
            // and taps do nothing.
            orderListView.setOnItemClickListener(this);
            orderListView.setAdapter(orderAdapter);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps the bus from calling finish on a destroyed
        // activity and from holding on to this instance.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(CloseReportsEvent event) {finish();}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Open activity with additional order details
        Intent intent = new Intent(getApplicationContext(), ReportOrderDetailActivity.class);
        // The order id comes from the row view's tag, not from position or id. The tag is turned
        // into a string and parsed as a long, so every row's tag must print as a number, and a
        // null tag throws.
        intent.putExtra("order_id", Long.valueOf(view.getTag().toString()));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar up arrow behaves like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
