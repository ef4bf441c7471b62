/*
 * Parses the refill reply and posts a BalanceEvent. With info "OK" the event carries info,
 * worker_balance and currency; otherwise it carries info alone, and a transport failure posts
 * "FAIL".
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.BalanceEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Reports the result of an account refill as a BalanceEvent.
 */
public class RefillAccountListener implements RequestListener {

    @Override
    public void onRequestSuccess(Object o) {
        handleResponse((Response)o);
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        EventBus.getDefault().post(new BalanceEvent("FAIL"));
    }

    public void handleResponse(Response r) {
        JSONObject res;
        try {
            Log.d("REFILL_ACCOUNT", new String(((TypedByteArray)r.getBody()).getBytes()));
            res = new JSONObject(new String(((TypedByteArray)r.getBody()).getBytes()));
            if(res.getString("info").equals("OK")) {
                // Balance and currency are passed on as the strings the server sends, without any
                // number parsing. If result or either key is missing, the call throws and no event
                // is posted.
                EventBus.getDefault().post(new BalanceEvent(res.getString("info"),
                        res.getJSONObject("result").getString("worker_balance"),
                        res.getJSONObject("result").getString("currency")));
            } else {
                EventBus.getDefault().post(new BalanceEvent(res.getString("info")));
            }
        } catch (JSONException | NullPointerException e) {
            // Parse errors leave subscribers without an event.
            e.printStackTrace();
        }
    }

}
