/*
 * RoboSpice callback for a bank card check: a successful HTTP reply is read from its raw byte
 * body, parsed as JSON and reported on the default EventBus, while a request failure posts "FAIL"
 * instead.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.CardCheckResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedByteArray;

/**
 * Passes the info value of the bank card check on as a CardCheckResultEvent, whatever that value is.
 */
public class BankCardListener implements RequestListener {

    @Override
    public void onRequestSuccess(Object result) {
        // The result is cast to a Retrofit Response, so this listener expects the request to
        // return the raw response.
        parseResponse((retrofit.client.Response) result);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        EventBus.getDefault().post(new CardCheckResultEvent("FAIL"));
    }

    public void parseResponse(retrofit.client.Response result) {

        try {
            // Logs the whole raw body before parsing, so a malformed reply still appears in the
            // log.
            Log.d("CHECK_BANK_CARD", new String(((TypedByteArray) result.getBody()).getBytes()));
            JSONObject resp = new JSONObject(new String(((TypedByteArray) result.getBody()).getBytes()));
            EventBus.getDefault().post(new CardCheckResultEvent(resp.getString("info")));

        } catch (JSONException | NullPointerException e) {
            // A non-JSON body or a missing info key posts no event at all, unlike a request
            // failure.
            e.printStackTrace();
        }
    }
}
