/*
 * Reports the outcome of a payment request as a NetworkRequestResultEvent carrying an info string
 * and a set_result code. A transport failure posts "FAIL" with code 0.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.NetworkRequestResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class PaymentResultListener implements RequestListener {

    @Override
    public void onRequestSuccess(Object o) {
        handleResponse((Response)o);
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        EventBus.getDefault().post(new NetworkRequestResultEvent("FAIL", 0));
    }

    public void handleResponse(Response r) {
        JSONObject res;
        try {
            res = new JSONObject(new String(((TypedByteArray)r.getBody()).getBytes()));
            Log.d("REQUEST_RESULT", res.toString());

            Log.d("OPS_PAID", "REQUEST_RESULT " + res.toString());
            // The outer info only says whether the wrapper reply succeeded. On "OK" the event
            // takes info and set_result from result.response instead, so an OK wrapper can still
            // carry a non-OK inner info.
            if(res.getString("info").equals("OK")) {
                EventBus.getDefault().post(new NetworkRequestResultEvent(res.getJSONObject("result").getJSONObject("response").getString("info"),
                        res.getJSONObject("result").getJSONObject("response").getJSONObject("result").getInt("set_result")));
            } else {
                // A non-OK wrapper reply uses 0 as the code, the same as a transport failure.
                EventBus.getDefault().post(new NetworkRequestResultEvent(res.getString("info"), 0));
            }
        } catch (JSONException | NullPointerException e) {
            // Parse errors post nothing, so subscribers are not told about them.
            e.printStackTrace();
        }
    }

}
