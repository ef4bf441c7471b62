/*
 * Relays the result of an order status change as an OrderStatusEvent for the orderId given at
 * construction. An "OK" reply adds the result's integer set_result and long city_time. Any other
 * info posts just the info and orderId, and a failed request posts "FAIL" alone.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.OrderStatusEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class OrderStatusListener implements RequestListener {

    /**
     * Not taken from the reply; it is the id the caller supplied, attached to both success-path
     * events.
     */
    private String orderId;

    public OrderStatusListener(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // Unlike the success paths, this event has no orderId, so a subscriber cannot tell which
        // order failed.
        EventBus.getDefault().post(new OrderStatusEvent("FAIL"));
    }

    @Override
    public void onRequestSuccess(Object o) {
        Response response = (Response) o;
        handleResponse(response);
    }

    public void handleResponse(Response response) {
        try {
            Log.d("ORDER_STATUS", new String(((TypedByteArray) response.getBody()).getBytes()));
            JSONObject json = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));
            if (json.getString("info").equals("OK")) {
                // A missing result, set_result or city_time throws into the catch, so nothing is
                // posted even though info was "OK".
                EventBus.getDefault().post(new OrderStatusEvent(
                        json.getString("info"),
                        orderId,
                        json.getJSONObject("result").getInt("set_result"),
                        json.getJSONObject("result").getLong("city_time")));
            } else {
                EventBus.getDefault().post(new OrderStatusEvent(
                        json.getString("info"),
                        orderId));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
