/*
 * Reports the outcome of a clear-driver request as a ClearDriverEvent. The event carries the
 * reply's "info" string together with the requestId and code given at construction, so a
 * subscriber can tell which request it answers. Success goes through handleResponse, which parses
 * the body as JSON.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.ClearDriverEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class ClearDriverListener implements RequestListener {
    /**
     * Both values are passed back unchanged, on the failure path and the success path alike.
     */
    private long requestId;
    private int code;

    public ClearDriverListener(long requestId, int code) {
        this.requestId = requestId;
        this.code = code;
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // A failed request posts "FAIL" with the stored requestId and code.
        EventBus.getDefault().post(new ClearDriverEvent("FAIL", requestId, code));
    }

    @Override
    public void onRequestSuccess(Object o) {
        Response response = (Response) o;
        handleResponse(response);
    }

    public void handleResponse(Response response) {
        try {
            Log.d("CLEAR_DRIVER", new String(((TypedByteArray) response.getBody()).getBytes()));
            JSONObject json = new JSONObject(
                    new String(((TypedByteArray) response.getBody()).getBytes()));
            // "info" is not checked for "OK"; whatever string the reply holds is forwarded. A
            // missing "info" or an unparsable body ends in the catch, and no event is posted.
            EventBus.getDefault().post(new ClearDriverEvent(
                    json.getString("info"), requestId, code));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
