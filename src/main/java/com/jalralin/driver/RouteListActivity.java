package com.jalralin.driver;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.activeandroid.ActiveAndroid;
import com.jalralin.driver.adapters.RouteAdapter;
import com.jalralin.driver.events.OrderEvent;
import com.jalralin.driver.events.RouteUploadEvent;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Route;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.network.callbacks.OrderRouteListener;
import com.jalralin.driver.network.request.SetOrderRouteFileRequest;
import com.jalralin.driver.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedFile;

/**
 * Lists stored orders that still have route points, except the driver's current order, and uploads
 * one order's route at a time as a JSON file.
 */
public class RouteListActivity extends BaseActivity {
    private TypedValue textMainValue;
    private TypedValue textSubscribeValue;
    private LinearLayout routeLayout;
    private ListView routeListView;
    private RouteAdapter routeAdapter;
    private PrefsStore settings;
    private List<Order> orders;
    private List<Route> routes;
    private Driver driver;
    private Service service;
    private File routeFile;
    private ProgressDialog progressDialog;
    private RouteUploadTask uploadTask;
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = ((App) getApplication()).getService();
        driver = ((App) getApplication()).getDriver();
        settings = new PrefsStore(this);
        setTheme(Integer.valueOf(settings.getString("theme")));
        setContentView(R.layout.activity_routelist);
        // Get theme color
        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);
        EventBus.getDefault().register(this);
        setupToolbar();
        findViews();

        // Create list of orders, which will be uploaded
        orders = new ArrayList<>();
        List<Order> list = Order.findAll();
        // Get current order of this driver
        CurOrder currentOrder = CurOrder.findByDriver(driver);
        // Get ID of current order
        String orderId;
        // With no current order, "0" is compared instead, so every order with routes is listed
        // unless its id is "0".
        if (currentOrder != null) orderId = currentOrder.getOrderId();
        else orderId = "0";
        // Fill list
        for (Order order : list) {
            // If order has route data
            if (Order.hasRoutes(order))
                // And if that order isn't the current one
                if (!order.getOrderId().equals(orderId)) orders.add(order);
        }
        // Fill current list of orders with route data to be uploaded
        routeAdapter = new RouteAdapter(this, orders, textMainValue.data, textSubscribeValue.data);
        routeListView.setAdapter(routeAdapter);

    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("  " + getString(R.string.btn_route));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void findViews() {
        routeListView = findViewById(R.id.lv_route);
        routeLayout = findViewById(R.id.ll_routelist);
    }

    // Upload route of the order at the given position
    @Subscribe
    public void onEvent(RouteUploadEvent event) {
        // Set position of current order route, which selected
        selectedIndex = event.getPosition();
        // Start upload route
        uploadTask = new RouteUploadTask();
        // The event count is an index into orders; selectedIndex keeps it so the result handler
        // removes the same row. Each start overwrites selectedIndex and routes.
        uploadTask.execute(event.getPosition());
    }

    // Result of the route upload
    @Subscribe
    public void onEvent(OrderEvent event) {
        // After uploading remove temp file, which stored on device
        try { if (routeFile != null) routeFile.delete(); } catch (Exception ignored) {}
        // Remove data from local database, if upload successful
        if (event.getStatus().equals("OK") || event.getStatus().equals("EMPTY_DATA_IN_DATABASE")) {
            // Delete route points one by one in a single transaction
            ActiveAndroid.beginTransaction();
            // "OK" and "EMPTY_DATA_IN_DATABASE" both count as done. A failed route.delete is
            // logged and skipped, so the others are still committed.
            try {
                for(Route route : routes){
                    try{
                        route.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Without this, endTransaction rolls back every delete.
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
            // Update orders list, after deleting route data
            orders.remove(selectedIndex);
            // The list is rebuilt after the removal, so row positions match indexes in orders
            // again for the next RouteUploadEvent.
            routeAdapter = new RouteAdapter(this, orders, textMainValue.data, textSubscribeValue.data);
            routeListView.setAdapter(routeAdapter);

        } else ToastUtils.show(getApplicationContext(), getString(R.string.progress_route_fail));
        // Close progress dialog after we get some response from server
        if (progressDialog != null) progressDialog.dismiss();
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

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Writes only when external storage is mounted, replacing ExampleTaxi/route.json each time;
     * routeFile is kept so the OrderEvent handler can delete it. Returns null when the file could
     * not be written whole.
     */
    private TypedFile saveRouteFile(String string) {
        String state = Environment.getExternalStorageState();
        File path = Environment.getExternalStorageDirectory();
        // Check if media is available for read and write
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String directory = path.getAbsolutePath() + File.separator + "ExampleTaxi";
            routeFile = new File(directory, "route.json");
            routeFile.getParentFile().mkdirs();
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(routeFile);
                outputStream.write(string.getBytes());
                return new TypedFile("multipart/form-data", routeFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try { outputStream.close(); } catch (IOException ignored) {}
                }
            }
        }
        return null;
    }

    /**
     * The single parameter is an index into orders. The dialog opened in onPreExecute is closed by
     * the OrderEvent handler, not by onPostExecute.
     */
    private class RouteUploadTask extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            try {
                // Prepare parameters
                Map<String, String> params1 = new LinkedHashMap<>();
                JSONObject jsonObject = new JSONObject();
                // Find all route data for one order
                routes = Order.findRoutes(orders.get(params[0]));
                // Create route json
                JSONArray jarray = new JSONArray();
                for (Route route : routes) {
                    try {
                        JSONObject jsonObject1 = new JSONObject();
                        // Latitude, longitude, speed and time are sent as strings; parking and
                        // status_id go in as the model returns them.
                        jsonObject1.put("lat", String.valueOf(route.getLatitude()));
                        jsonObject1.put("lon", String.valueOf(route.getLongitude()));
                        jsonObject1.put("parking", route.getParking());
                        jsonObject1.put("speed", String.valueOf(route.getSpeed()));
                        jsonObject1.put("status_id", route.getStatusId());
                        jsonObject1.put("time", String.valueOf(route.getDatetime()));
                        jarray.put(jsonObject1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Form json object with prepared route data
                jsonObject.put("order_route", jarray);
                // Sent as form fields next to the file: order id, service URI as tenant_login and
                // callsign as worker_login.
                params1.put("order_id", orders.get(params[0]).getOrderId());
                params1.put("tenant_login", service.getUri());
                params1.put("worker_login", driver.getCallsign());

                TypedFile typedFile = saveRouteFile(jsonObject.toString());
                // Without the whole file nothing is sent, and the upload fails as a failed
                // request does.
                if (typedFile == null) {
                    runOnUiThread(() -> EventBus.getDefault().post(new OrderEvent("FAIL")));
                    return null;
                }

                // Create request and listener
                SetOrderRouteFileRequest request = new SetOrderRouteFileRequest(
                        getApplicationContext(), params1, driver.getSecretCode(), typedFile);
                OrderRouteListener listener = new OrderRouteListener("set_order_route", "route_list",
                        orders.get(params[0]));
                // Execute request and pass listener
                getSpiceManager().execute(request, listener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the upload starts.
            progressDialog = ProgressDialog.show(RouteListActivity.this,
                    null, getString(R.string.progress_route), false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
