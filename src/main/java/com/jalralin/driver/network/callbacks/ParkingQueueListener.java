/*
 * Receives the parking-queue reply and only logs it as JSON; neither success nor failure posts an
 * event or changes any state.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class ParkingQueueListener implements RequestListener {

    @Override
    public void onRequestSuccess(Object o) {
        handleResponse((Response)o);
    }

    /**
     * A transport failure does nothing, so callers get no signal either way.
     */
    @Override
    public void onRequestFailure(SpiceException e) {

    }

    public void handleResponse(Response r) {
        JSONObject res;
        try {
            res = new JSONObject(new String(((TypedByteArray)r.getBody()).getBytes()));
            Log.d("PARKING_QUEUE", res.toString());
        } catch (JSONException | NullPointerException e) {
            // A body that is not JSON only prints a stack trace.
            e.printStackTrace();
        }
    }

}
