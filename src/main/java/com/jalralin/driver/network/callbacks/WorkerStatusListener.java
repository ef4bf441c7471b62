/*
 * Reads a worker status response and posts a DriverStatusChangeEvent whichever way the server
 * answers. On "OK" the event carries worker_status plus server_time and city_time read as longs.
 * Any other info value is posted through the two-argument constructor with the info string in both
 * places. Request failures post nothing.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.DriverStatusChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class WorkerStatusListener implements RequestListener<Response> {

    @Override
    public void onRequestSuccess(Response response) {
        parseWorkerStatus(response);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
    }

    public void parseWorkerStatus(Response response) {

        try {
            // The body bytes are turned into a String twice, once here for the log and again below
            // for parsing.
            String answer = new String(((TypedByteArray) response.getBody()).getBytes());
            Log.d("WORKER_STATUS", answer);

            JSONObject json = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));

            if (json.getString("info").equals("OK")) {
                // org.json's getLong also accepts numeric strings, so server_time and city_time
                // parse whether sent as numbers or quoted digits.
                EventBus.getDefault().post(new DriverStatusChangeEvent(
                        json.getString("info"),
                        json.getJSONObject("result").getString("worker_status"),
                        json.getJSONObject("result").getLong("server_time"),
                        json.getJSONObject("result").getLong("city_time")
                ));
            } else {
                // Only this branch logs the info value on its own.
                Log.d("WORKER_STATUS", json.getString("info"));
                EventBus.getDefault().post(new DriverStatusChangeEvent(
                        json.getString("info"),
                        json.getString("info")
                ));
            }

        } catch (JSONException | NullPointerException e) {
            // A missing result object or field ends here, and no status event is posted.
            e.printStackTrace();
        }
    }
}
