/*
 * RoboSpice callback that reports a car mileage submission as a CarMileageEvent pairing the
 * reply's info status with a mileage string, which is empty except when the server rejects the
 * mileage.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.CarMileageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedByteArray;

public class CarMileageListener implements RequestListener {

    @Override
    public void onRequestSuccess(Object result) {
        parseResponse((retrofit.client.Response) result);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // A transport failure reports status "FAIL" with no mileage.
        EventBus.getDefault().post(new CarMileageEvent("FAIL", ""));
    }

    public void parseResponse(retrofit.client.Response result) {

        try {
            Log.d("CAR_MILEAGE", new String(((TypedByteArray) result.getBody()).getBytes()));
            JSONObject resp = new JSONObject(new String(((TypedByteArray) result.getBody()).getBytes()));

            // A missing info key throws JSONException here, and then no event is posted.
            switch (resp.getString("info")) {

                case "OK":
                    EventBus.getDefault().post(new CarMileageEvent(resp.getString("info"), ""));
                    break;

                // Only this status carries result.current_mileage; e.g. info INVALID_CAR_MILEAGE
                // with current_mileage 12500 posts ("INVALID_CAR_MILEAGE", "12500"), and if result
                // is absent the parse fails and nothing is posted.
                case "INVALID_CAR_MILEAGE":
                    EventBus.getDefault().post(new CarMileageEvent(resp.getString("info"), resp.getJSONObject("result").getString("current_mileage")));
                    break;

                // Any other status is passed on the same way as OK, with an empty mileage.
                default:
                    EventBus.getDefault().post(new CarMileageEvent(resp.getString("info"), ""));
                    break;
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
