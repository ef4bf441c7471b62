/*
 * Uploads the stored GPS points of one order and deletes them locally once the server answers.
 * onHandleIntent finds the order by its order_id extra and keeps its route rows in the routes
 * field. It turns each row into a JSON object inside an order_route array and posts it through
 * ApiClient.postEmpty to set_order_route, signed with the driver's secret code. The reply arrives
 * later in onResponse, which deletes the rows held in routes inside one ActiveAndroid transaction;
 * a null reply leaves them in place for a later upload.
 */
package com.jalralin.driver.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.loopj.android.http.RequestParams;
import com.octo.android.robospice.SpiceManager;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Route;
import com.jalralin.driver.network.RetrofitSpiceService;
import com.jalralin.driver.util.ApiClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendRouteService extends IntentService implements ApiClient.ResponseCallback {

    private SpiceManager spiceManager = new SpiceManager(RetrofitSpiceService.class);
    /**
     * Shared between onHandleIntent, which loads it, and onResponse, which deletes exactly these
     * rows, so rows stored after loading are not removed.
     */
    private List<Route> routes;

    public SendRouteService() {
        super("SendRouteService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d("LOG_REQUEST", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("SEND_ROUTE_STEP", "5");

        RequestParams params = new RequestParams();

        try {
            // A missing extras bundle throws inside this try, as does getDriver if the lookup
            // gives null; the intent is then dropped with nothing sent.
            Order order = Order.findByOrderId(intent.getExtras().getString("order_id"));
            Driver driver = order.getDriver();

            Log.d("SEND_ROUTE_STEP", "6");

            JSONObject orderObject = new JSONObject();
            routes = Order.findRoutes(order);

            JSONArray orderProductArray = new JSONArray();

            Log.d("SEND_ROUTE_STEP", "7");

            // Orders with more than 15000 points are not uploaded at all; their rows stay stored
            // since no request is made and onResponse never runs.
            if (routes.size() > 15000){
                return;
            }

            Log.d("SEND_ROUTE_STEP", "8");

            for (Route route: routes) {
                // A point that fails to serialize is skipped and the rest are still sent; its row
                // is still deleted after a successful reply.
                try {
                    JSONObject routeObject = new JSONObject();
                    routeObject.put("lat", route.getLatitude());
                    routeObject.put("lon", route.getLongitude());
                    routeObject.put("parking", route.getParking());
                    routeObject.put("speed", route.getSpeed());
                    routeObject.put("status_id", route.getStatusId());
                    // The datetime is sent as its string form, not as a number.
                    routeObject.put("time", String.valueOf(route.getDatetime()));
                    // The hdop value is sent under the name accuracy.
                    routeObject.put("accuracy", route.getHdop());

                    orderProductArray.put(routeObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.d("SEND_ROUTE_STEP", "9");
            orderObject.put("order_route", orderProductArray);

            params.put("order_id", order.getOrderId());
            try {
                // URLEncoder writes spaces as +, so they are turned into %20: a b becomes a+b and
                // then a%20b. Literal plus signs are already %2B by then and stay intact. If
                // encoding fails, order_route is left out of the params.
                params.put("order_route", URLEncoder.encode(orderObject.toString(), "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The uri extra becomes the tenant login.
            params.put("tenant_login", intent.getExtras().getString("uri"));
            params.put("worker_login", driver.getCallsign());

            Log.d("SEND_ROUTE_STEP", "10");
            // Returns at once; the reply comes back on the main thread through onResponse, since
            // this service is the callback.
            new ApiClient(SendRouteService.this, this.getApplicationContext()).postEmpty("set_order_route", params, driver.getSecretCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response, String action) {
        // A null response means the request failed or returned nothing, and the rows are kept. The
        // action check ignores replies to any other request.
        if (action.equals("set_order_route") && response != null) {
            Log.d("SEND_ROUTE_STEP", "11");

            try {
                // One transaction, so all deletions are committed together rather than as one
                // write per row.
                ActiveAndroid.beginTransaction();

                for (Route route : routes) {
                    // A row that fails to delete is logged and skipped without aborting the
                    // transaction.
                    try {
                        route.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ActiveAndroid.setTransactionSuccessful();
            } finally {
                // Ended in finally, so the transaction is closed even if the loop throws.
                ActiveAndroid.endTransaction();
            }

            Log.d("SEND_ROUTE_STEP", "12");
        }
    }
}
