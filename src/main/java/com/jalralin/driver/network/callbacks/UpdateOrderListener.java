/*
 * Posts an UpdateOrderResultEvent for an order-update reply. With info "OK" it carries info and
 * the integer set_result from result; otherwise info alone, and "FAIL" on transport failure.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.UpdateOrderResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class UpdateOrderListener implements RequestListener {

    @Override
    public void onRequestSuccess(Object o) {
        handleResponse((Response)o);
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        EventBus.getDefault().post(new UpdateOrderResultEvent("FAIL"));
    }

    public void handleResponse(Response r) {
        JSONObject res;
        try {
            Log.d("UPDATE_ORDER", new String(((TypedByteArray)r.getBody()).getBytes()));
            res = new JSONObject(new String(((TypedByteArray)r.getBody()).getBytes()));
            if(res.getString("info").equals("OK")) {
                // set_result must be an int under result. If it is missing or not numeric, getInt
                // throws and an OK reply posts no event.
                EventBus.getDefault().post(new UpdateOrderResultEvent(res.getString("info"), res.getJSONObject("result").getInt("set_result")));
            } else {
                EventBus.getDefault().post(new UpdateOrderResultEvent(res.getString("info")));
            }
        } catch (JSONException | NullPointerException e) {
            // Parsing errors only print a stack trace.
            e.printStackTrace();
        }
    }

}
