/*
 * Forwards the delete-bank-card reply to subscribers as a NoticeEvent holding the reply's "info"
 * string, or "FAIL" when the request itself fails. handleResponse parses the body as JSON and
 * posts whatever info it holds, without checking for "OK".
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.NoticeEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class DeleteBankCardListener implements RequestListener {

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        EventBus.getDefault().post(new NoticeEvent("FAIL"));
    }

    @Override
    public void onRequestSuccess(Object o) {
        Response response = (Response) o;
        handleResponse(response);
    }

    public void handleResponse(Response response) {
        try {
            Log.d("DETELE_BANK_CARD", new String(((TypedByteArray) response.getBody()).getBytes()));
            JSONObject json = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));
            // A body that is not JSON or has no "info" field ends in the catch below, so no
            // NoticeEvent is posted.
            EventBus.getDefault().post(new NoticeEvent(json.getString("info")));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
