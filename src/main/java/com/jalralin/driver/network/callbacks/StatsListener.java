/*
 * RoboSpice callback that turns an OK statistics reply into an IncomeEvent with earnings, order
 * count and working hours from result.data; every other outcome, including a request failure,
 * posts nothing.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.IncomeEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedByteArray;

public class StatsListener implements RequestListener {

    @Override
    public void onRequestSuccess(Object result) {
        parseResponse((retrofit.client.Response) result);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {

    }

    public void parseResponse(retrofit.client.Response result) {

        try {
            JSONObject resp = new JSONObject(new String(((TypedByteArray) result.getBody()).getBytes()));
            Log.d("WORKER_STATS", resp.toString());
            if ((resp.getString("info").equals("OK"))) {
                // getInt coerces numbers and numeric strings and drops any fraction, so
                // working_hours 7.9 becomes 7; earnings keeps its fraction through getDouble.
                EventBus.getDefault().post(new IncomeEvent(
                        resp.getJSONObject("result").getJSONObject("data").getDouble("earnings"),
                        resp.getJSONObject("result").getJSONObject("data").getInt("count_orders"),
                        resp.getJSONObject("result").getJSONObject("data").getInt("working_hours")
                ));
            }

        } catch (JSONException | NullPointerException e) {
            // A missing data object or field is only printed.
            e.printStackTrace();
        }

    }
}
