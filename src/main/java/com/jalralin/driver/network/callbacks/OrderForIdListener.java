/*
 * Wraps an order lookup reply in a JsonEvent. When info is "OK", the whole parsed JSON object is
 * passed along for subscribers to read; otherwise only the info string is sent. A failed request
 * posts nothing.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.JsonEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class OrderForIdListener implements RequestListener {


    @Override
    public void onRequestFailure(SpiceException spiceException) {
    }

    @Override
    public void onRequestSuccess(Object o) {
        Response response = (Response) o;
        handleResponse(response);
    }

    public void handleResponse(Response response) {
        try {
            JSONObject json = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));
            Log.d("ORDER_FOR_ID", "listener: " + json.toString());
            if (json.getString("info").equals("OK")) {
                // The event carries the complete reply, info included, not just its result part,
                // so readers start from the top-level object.
                EventBus.getDefault().post(new JsonEvent(json.getString("info"), json));
            } else {
                EventBus.getDefault().post(new JsonEvent(json.getString("info")));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
