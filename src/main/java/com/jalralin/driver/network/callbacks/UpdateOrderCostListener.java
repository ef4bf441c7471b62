/*
 * Checks the reply to an order-cost update and posts a CounterEvent only when something went
 * wrong: a non-OK info, or "FAIL" on a transport failure.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.CounterEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class UpdateOrderCostListener implements RequestListener {

    @Override
    public void onRequestSuccess(Object o) {
        handleResponse((Response)o);
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        EventBus.getDefault().post(new CounterEvent("FAIL"));
    }

    public void handleResponse(Response r) {
        JSONObject res;
        try {
            Log.d("UPDATE_ORDER_COST", new String(((TypedByteArray)r.getBody()).getBytes()));
            res = new JSONObject(new String(((TypedByteArray)r.getBody()).getBytes()));
            // An OK reply posts nothing, so subscribers hear from this listener only about
            // problems; the rest of the body is ignored.
            if(!res.getString("info").equals("OK")) {
                EventBus.getDefault().post(new CounterEvent(res.getString("info")));
            }
        } catch (JSONException | NullPointerException e) {
            // Unparseable replies post nothing either.
            e.printStackTrace();
        }
    }

}
