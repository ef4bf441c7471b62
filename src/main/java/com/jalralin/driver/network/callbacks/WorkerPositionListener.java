/*
 * Reads the worker positions reply and posts them as a PositionsEvent. Each entry in
 * result.positions becomes a Position built from its name, position_id and has_car flag. A
 * non-empty list goes out with the reply's info, and an empty one with "EMPTY". Info is not
 * checked before the array is read, so a reply without result.positions posts nothing.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.PositionsEvent;
import com.jalralin.driver.models.Position;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class WorkerPositionListener implements RequestListener {

    private String workerId;

    public WorkerPositionListener(String workerId) {
        this.workerId = workerId;
    }

    /**
     * A failed request posts no PositionsEvent.
     */
    @Override
    public void onRequestFailure(SpiceException spiceException) {
    }

    @Override
    public void onRequestSuccess(Object o) {
        Response response = (Response) o;
        handleResponse(response);
    }

    public void handleResponse(Response response) {
        try {
            JSONObject json = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));
            Log.d("GET_WORKER_POSITION", json.toString());
            JSONArray services = json.getJSONObject("result").getJSONArray("positions");
            List<Position> serviceList = new ArrayList<Position>();
            // has_car is read with getBoolean, and every field is required. One malformed entry
            // therefore aborts the whole list through the catch, and no event is posted.
            for (int i = 0; i < services.length(); i++) {
                JSONObject obj = services.getJSONObject(i);
                serviceList.add(new Position(
                        obj.getString("name"), obj.getString("position_id"), obj.getBoolean("has_car")));
            }
            // For an empty positions array, the status "EMPTY" replaces the reply's info, so
            // subscribers see "EMPTY" rather than whatever info said.
            if (serviceList.size() > 0) {
                EventBus.getDefault().post(new PositionsEvent(json.getString("info"), serviceList));
            } else {
                EventBus.getDefault().post(new PositionsEvent("EMPTY", serviceList));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
