/*
 * Lists the city parkings for the service given by the "service_id" extra, together with queue
 * sizes and order counts fetched from the server. onCreate loads the parkings locally, builds
 * request parameters from the driver, and sends get_parkings_orders_queues. ApiClient returns the
 * reply to onResponse, which fills queueCounts and builds the adapter. Pull-to-refresh resends the
 * same request when a network is available. Tapping a row stores that row's tag as the "parking"
 * preference and goes back.
 */
package com.jalralin.driver;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.jalralin.driver.adapters.ParkingAdapter;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Parking;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.util.ApiClient;
import com.jalralin.driver.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, ApiClient.ResponseCallback {

    ListView listView;
    ParkingAdapter adapter;
    List<Parking> parkings;
    // parking id -> {queue length, order count}
    Map<Long, Integer[]> queueCounts;
    /**
     * Built with this activity as both context and callback, so every reply comes back to
     * onResponse.
     */
    ApiClient apiRequest = new ApiClient(this,this);
    RequestParams requestParams;


    Driver driver;
    Service service;

    PrefsStore preferences;

    private SwipeRefreshLayout refreshLayout;

    private TypedValue textMainValue;
    private TypedValue textSubscribeValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new PrefsStore(this);

        setTheme(Integer.valueOf(preferences.getString("theme")));

        setContentView(R.layout.activity_parking);

        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);


        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle("  "+getString(R.string.title_toolbar_parking));

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshLayout = findViewById(R.id.swipe_refresh_parking);
        refreshLayout.setOnRefreshListener(this);

        queueCounts = new HashMap<>();
        parkings = new ArrayList<>();
        // The empty list created above is replaced by the stored parkings for the service.
        parkings = Parking.findCityParkings(Service.findById(this.getIntent().getExtras().getLong("service_id")));
        Log.i("COUNT_ORDER", ". 2List size: " + parkings.size());
        service = Service.findById(this.getIntent().getExtras().getLong("service_id"));
        // The driver supplies the city, the callsign and the secret code sent with every request.
        driver = service.getDriver();
        requestParams = new RequestParams();
        requestParams.add("worker_city_id", driver.getCityId());
        requestParams.add("worker_login", driver.getCallsign());
        requestParams.add("tenant_login", service.getUri());

        // The request is asynchronous, so the list stays empty until onResponse arrives.
        apiRequest.get("get_parkings_orders_queues", requestParams,driver.getSecretCode());

    }

    @Override
    public void onResponse(JSONObject res, String type)
    {
        Log.i("COUNT_ORDER", res + ". List size: " + parkings.size());
        // With no local parkings, no adapter is set, but the refresh spinner is still stopped
        // below.
        if(parkings.size() > 0) {


            listView = findViewById(R.id.listview_parking);

            try {
                // Counts are applied only when the server reports "OK"; any other info value
                // leaves the current list unchanged.
                if (res.getString("info").equals("OK")) {
                    JSONArray array = res.getJSONArray("result");
                    Log.i("COUNT_ORDER", res.toString());
                    for (int i=0; i< array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        int queueSize = 0;
                        int checkedOut = 0;
                        // For a JSON null, org.json's getString yields the text "null", which
                        // marks an absent queue.
                        if(!object.getString("parkings_queue").equals("null")){
                                // The queue size is the number of entries, so a three-element
                                // queue array gives 3.
                                queueSize = object.getJSONArray("parkings_queue").length();
                            }
                        if(!object.getString("parking_orders").equals("null")){

                                checkedOut = object.getInt("parking_orders");
                            }
                        // Keyed by parking_id, so a repeated id in the reply overwrites its
                        // earlier counts.
                        queueCounts.put(object.getLong("parking_id"), new Integer[]{queueSize, checkedOut});
                    }
                    // A new adapter is built on every reply, carrying the theme colours resolved
                    // in onCreate.
                    adapter = new ParkingAdapter(this, parkings, queueCounts, textMainValue.data, textSubscribeValue.data);
                    listView.setOnItemClickListener(this);
                    listView.setAdapter(adapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
        // The row tag is stored as a string and must be non-null; the calling screen can read the
        // choice back from PrefsStore.
        preferences.putString("parking", item.getTag().toString());
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {

        // When offline, the spinner is stopped and a toast is shown, and the previous counts stay
        // on screen.
        if (NetworkUtils.isNetworkAvailable(this)) {
            refreshLayout.setRefreshing(true);

            apiRequest.get("get_parkings_orders_queues", requestParams, driver.getSecretCode());
        } else {
            refreshLayout.setRefreshing(false);
            ToastUtils.show(this, getString(R.string.text_internet_access));
        }
    }
}
