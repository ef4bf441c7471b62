/*
 * Shows the work days whose ids arrive in the "workday_ids" string list extra, colored with theme
 * values resolved from the stored theme, and opens ReportOrderListActivity for a tapped day. Ids
 * are parsed and looked up one by one, so the list keeps the extra's order. The activity is
 * registered with the default EventBus from onCreate to onDestroy and finishes on
 * CloseReportsEvent, so a single post closes it along with the other report screens still
 * listening.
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

import com.jalralin.driver.adapters.WorkDayAdapter;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.WorkDay;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ReportWorkDayListActivity extends BaseActivity
        implements AdapterView.OnItemClickListener{
    private TypedValue textMainValue;
    private TypedValue textSubscribeValue;
    ListView listView;
    WorkDayAdapter adapter;
    List<WorkDay> workDays;
    /**
     * These are the raw ids from the intent, kept as strings. Each one is parsed with
     * Long.valueOf, so a non-numeric entry throws NumberFormatException.
     */
    ArrayList<String> workDayIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsStore settings = new PrefsStore(this);
        // The theme is applied before inflating so that the layout and the color lookups match the
        // stored choice.
        setTheme(Integer.valueOf(settings.getString("theme")));
        setContentView(R.layout.activity_report_workdaylist);
        EventBus.getDefault().register(this);
        // Get theme color
        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);
        // Setup action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("  " + getString(R.string.title_toolbar_workday));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Setup listview
        listView = findViewById(R.id.listview_report_workday);
        // Get workdays from arguments
        workDays = new ArrayList<>();
        // The caller must supply this extra, because the loop below iterates over it directly.
        workDayIds = getIntent().getStringArrayListExtra("workday_ids");
        for (String id : workDayIds)
            workDays.add(WorkDay.findById(Long.valueOf(id)));
        // Check if we have workdays
        if (workDays.size() > 0) {
            // Setup listview adapter
            adapter = new WorkDayAdapter(getApplicationContext(), workDays,
                    textMainValue.data, textSubscribeValue.data);
            // With no work days, nothing is attached and the list stays empty.
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops close events from reaching a destroyed instance.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(com.jalralin.driver.events.CloseReportsEvent event) {
        finish();
    }

    // Get selected item from listview
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When item selected - open list of orders
        Intent intent = new Intent(getApplicationContext(), ReportOrderListActivity.class);
        // Send current workday for show orders list for this workday
        intent.putExtra("workday_id", Long.valueOf(view.getTag().toString()));
        // ReportOrderListActivity reads the workday_id key with getLong, so the value put here
        // must stay a long.
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
