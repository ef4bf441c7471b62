/*
 * RoboSpice callback for paged worker reports that posts a WorkerReportEvent only for an OK reply;
 * a request failure, a non-OK status or a parse error posts nothing.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.WorkerReportEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedByteArray;

/**
 * Parses one page of the report into an WorkerReportEvent with the data array and paging
 * numbers.
 */
public class ReportListener implements RequestListener {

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
            // result is fetched before info is checked, so a reply without a result object throws
            // here and is neither logged nor posted, whatever its status.
            JSONObject res = resp.getJSONObject("result");

            Log.d("WORKER_REPORT", resp.toString());

            if ((resp.getString("info").equals("OK"))) {

                // A missing data array or paging key throws before the event is built, so a
                // partial page is never posted.
                EventBus.getDefault().post(new WorkerReportEvent(
                        res.getJSONArray("data"),
                        res.getInt("current_page"),
                        res.getInt("last_page"),
                        res.getInt("per_page"),
                        res.getInt("total")
                ));
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
