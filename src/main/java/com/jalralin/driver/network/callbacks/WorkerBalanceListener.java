/*
 * Reads a balance response and posts a BalanceEvent carrying the info string plus worker_balance
 * and currency from the result object. Request failures are ignored entirely. A response whose
 * info is anything other than "OK" posts nothing.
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

public class WorkerBalanceListener implements RequestListener<Response> {

    @Override
    public void onRequestSuccess(Response response) {
        parseWorkerBalance(response);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
    }

    public void parseWorkerBalance(Response response){

        try {
            JSONObject json = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));
            Log.d("WORKER_BALANCE", json.toString());

            // The equality check is exact and case-sensitive, so "ok" or a missing-result response
            // with info "OK" behaves differently: the first posts nothing, the second throws
            // inside the try.
            if (json.getString("info").equals("OK")) {
                EventBus.getDefault().post(new BalanceEvent(
                        json.getString("info"),
                        json.getJSONObject("result").getString("worker_balance"),
                        json.getJSONObject("result").getString("currency")
                ));
            }

        } catch (JSONException | NullPointerException e){
            // A non-JSON body or missing key is only printed; no event follows.
            e.printStackTrace();
        }
    }
}
