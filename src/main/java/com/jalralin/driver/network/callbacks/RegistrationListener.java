/*
 * RoboSpice callback for driver registration that answers through an AuthResultEvent: an OK reply
 * carries the company name, the logo and the worker secret key from result, while a request
 * failure, a non-OK status or an unparsable body posts only a status string.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.AuthResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedByteArray;

public class RegistrationListener implements RequestListener {

    @Override
    public void onRequestSuccess(Object result) {
        parseResponse((retrofit.client.Response) result);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        EventBus.getDefault().post(new AuthResultEvent("FAIL"));
    }

    public void parseResponse(retrofit.client.Response result) {

        try {
            JSONObject resp = new JSONObject(new String(((TypedByteArray) result.getBody()).getBytes()));

            // the response carries the worker secret key, so only the status is logged
            Log.d("REGISTRATION", resp.getString("info"));

            // The company fields are read only for OK; if any of them is missing, the catch below
            // reports "JSON/NULL" instead of OK.
            if ((resp.getString("info").equals("OK"))) {
                EventBus.getDefault().post(new AuthResultEvent(
                        resp.getString("info"),
                        resp.getJSONObject("result").getString("company_name"),
                        resp.getJSONObject("result").getString("company_logo"),
                        resp.getJSONObject("result").getString("worker_secret_key")
                ));
            } else {
                // Any non-OK status is passed through unchanged as the event's status.
                EventBus.getDefault().post(new AuthResultEvent(
                        resp.getString("info")
                ));
            }

        } catch (JSONException | NullPointerException e) {
            // Unlike the other listeners, a parse error still posts an event, using the marker
            // "JSON/NULL" so it can be told apart from the transport "FAIL".
            EventBus.getDefault().post(new AuthResultEvent("JSON/NULL"));
        }
    }

}
