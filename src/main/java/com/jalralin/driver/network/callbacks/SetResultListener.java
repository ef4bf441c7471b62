/*
 * RoboSpice callback that reports a reply as a PauseEvent: an OK reply adds the integer
 * result.set_result to the status, and any other status is passed on alone.
 */
package com.jalralin.driver.network.callbacks;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.PauseEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedByteArray;

public class SetResultListener implements RequestListener {

    @Override
    public void onRequestSuccess(Object result) {
        parseResponse((retrofit.client.Response) result);
    }

    /**
     * A transport failure posts nothing, so subscribers get no PauseEvent for it.
     */
    @Override
    public void onRequestFailure(SpiceException spiceException) {

    }

    public void parseResponse(retrofit.client.Response result) {

        try {
            JSONObject resp = new JSONObject(new String(((TypedByteArray) result.getBody()).getBytes()));
            if ((resp.getString("info").equals("OK"))) {
                EventBus.getDefault().post(new PauseEvent(
                        resp.getString("info"),
                        resp.getJSONObject("result").getInt("set_result")
                ));
            } else {
                EventBus.getDefault().post(new PauseEvent(
                        resp.getString("info")
                ));
            }

        } catch (JSONException | NullPointerException e) {
            // A non-JSON body, a missing info key, or an OK reply without result.set_result is
            // only printed, and no event follows.
            e.printStackTrace();
        }
    }

}
