/*
 * Extracts result.result as a string from a page reply and posts it in a PageEvent marked "OK". A
 * failed request posts "FAIL" with null content.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.PageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class PageListener implements RequestListener {

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        EventBus.getDefault().post(new PageEvent("FAIL", null));
    }

    @Override
    public void onRequestSuccess(Object o) {
        Response response = (Response) o;
        handleResponse(response);
    }

    public void handleResponse(Response response) {
        try {
            JSONObject json = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));
            Log.d("PAGE", json.toString());
            // The reply's own info is not checked and the status passed is the literal "OK". A
            // reply without result.result ends in the catch, and no event is posted.
            EventBus.getDefault().post(new PageEvent("OK", json.getJSONObject("result").getString("result")));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
