/*
 * Handles the create-bank-card reply by posting a CardSessionEvent. When info is "OK", the event
 * carries the result's "url" and "orderId" plus the info. Any other info posts only that string,
 * and a failed request posts "FAIL".
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.CardSessionEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class CreateBankCardListener implements RequestListener {

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        EventBus.getDefault().post(new CardSessionEvent("FAIL"));
    }

    @Override
    public void onRequestSuccess(Object o) {
        Response response = (Response) o;
        handleResponse(response);
    }

    public void handleResponse(Response response) {
        try {
            Log.d("CREATE_BANK_CARD", new String(((TypedByteArray) response.getBody()).getBytes()));
            JSONObject json = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));
            if (json.getString("info").equals("OK")) {
                // If result lacks url or orderId, getString throws and the catch prints the trace.
                // Nothing is posted then, even though info was "OK".
                EventBus.getDefault().post(new CardSessionEvent(
                        json.getJSONObject("result").getString("url"),
                        json.getJSONObject("result").getString("orderId"),
                        json.getString("info")));
            } else {
                // Uses the one-argument constructor, the same one the failure path uses with
                // "FAIL".
                EventBus.getDefault().post(new CardSessionEvent(json.getString("info")));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
