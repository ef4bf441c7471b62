/*
 * Posts a StartShiftEvent for the start-shift reply. With info "OK" it carries info plus
 * worker_shift_id from result; otherwise info alone, and "FAIL" on transport failure.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.StartShiftEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class StartShiftListener implements RequestListener {

    @Override
    public void onRequestSuccess(Object o) {
        handleResponse((Response)o);
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        EventBus.getDefault().post(new StartShiftEvent("FAIL"));
    }

    public void handleResponse(Response r) {
        JSONObject res;
        try {
            res = new JSONObject(new String(((TypedByteArray)r.getBody()).getBytes()));
            Log.d("START_SHIFT", res.toString());

            if (res.getString("info").equals("OK")) {
                // worker_shift_id is read as a string; if it is missing, the OK reply becomes a
                // "JSON/NULL" event.
                EventBus.getDefault().post(new StartShiftEvent(res.getString("info"),
                        res.getJSONObject("result").getString("worker_shift_id")));
            } else {
                EventBus.getDefault().post(new StartShiftEvent(res.getString("info")));
            }
        } catch (JSONException | NullPointerException e) {
            // Here parse errors post "JSON/NULL" instead of only printing a stack trace, so
            // subscribers also learn of an unreadable or incomplete reply.
            EventBus.getDefault().post(new StartShiftEvent("JSON/NULL"));
        }

    }

}
