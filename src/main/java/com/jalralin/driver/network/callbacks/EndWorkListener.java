/*
 * Posts the end-work reply's "info" string as a ResponseEvent. A failed request posts nothing, so
 * subscribers hear from this listener only when the reply parsed as JSON and held "info".
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.ResponseEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class EndWorkListener implements RequestListener {

    /**
     * A SpiceException is dropped here without any event.
     */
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
            Log.d("END_WORK", new String(((TypedByteArray) response.getBody()).getBytes()));
            JSONObject json = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));
            EventBus.getDefault().post(new ResponseEvent(json.getString("info")));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
