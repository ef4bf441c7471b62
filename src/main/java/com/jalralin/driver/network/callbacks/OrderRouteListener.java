/*
 * Turns the reply to an order action into an OrderEvent on the default EventBus. The success
 * callback passes the raw Retrofit Response to handleResponse, which logs the body and parses it
 * as JSON. A transport failure posts an OrderEvent carrying "FAIL". On success only the
 * "set_order_route" action posts anything, and the Order given to the constructor goes with the
 * event only when info is "OK".
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.OrderEvent;
import com.jalralin.driver.models.Order;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class OrderRouteListener implements RequestListener {

    private String action;
    private Order order;
    private String extra;

    @Override
    public void onRequestSuccess(Object o) {
        // The cast assumes the request returns a Retrofit Response; any other result type throws
        // ClassCastException here, outside any catch.
        handleResponse((Response)o);
    }

    public OrderRouteListener(String action, String extra, Order order) {
        this.action = action;
        this.order = order;
        this.extra = extra;
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        Log.d("LOG_REQUEST", "fail: " + e.getMessage());
        Log.d("LOG_REQUEST", "fail: " + e.getLocalizedMessage());
        e.printStackTrace();
        EventBus.getDefault().post(new OrderEvent("FAIL"));
    }

    public void handleResponse(Response r) {
        JSONObject res;
        try {
            Log.d("LOG_REQUEST", action + ": " + new String(((TypedByteArray)r.getBody()).getBytes()));
            res = new JSONObject(new String(((TypedByteArray)r.getBody()).getBytes()));
            // Any other action gets only the log line above, and no event is posted.
            if (action.equals("set_order_route")) {
                if(res.getString("info").equals("OK")) {
                    EventBus.getDefault().post(new OrderEvent(res.getString("info"), order));
                } else {
                    EventBus.getDefault().post(new OrderEvent(res.getString("info")));
                }
            }
        } catch (NullPointerException | JSONException e) {
            // A malformed body or a missing info key ends here with a stack trace and no event for
            // subscribers.
            e.printStackTrace();
        }
    }

}
