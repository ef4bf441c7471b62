/*
 * Builds the list of open orders from a JSON reply and posts it as a FreeOrdersEvent tagged with
 * the sourceId passed in. Each order in result.orders_open_list becomes a string map. The map
 * holds the order id, the pickup address parts, the payment, the order time, the fixed type
 * "free", and a distance "dis" measured against the lat/lon stored in PrefsStore. A failed request
 * posts nothing.
 */
package com.jalralin.driver.network.callbacks;

import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.FreeOrdersEvent;
import com.jalralin.driver.helper.GeoDistance;
import com.jalralin.driver.helper.PrefsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class FreeListListener implements RequestListener {

    /**
     * Copied into the FreeOrdersEvent so subscribers can match the event to the request that
     * produced it.
     */
    private String sourceId;
    private Context context;
    private PrefsStore prefs;

    public FreeListListener(String sourceId, Context context) {
        this.sourceId = sourceId;
        this.context = context;
        // The PrefsStore is created once per listener and read again for every order's distance.
        this.prefs = new PrefsStore(context);
    }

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
            Log.d("FREE_LIST", json.toString());
            // A non-OK reply posts its info with an empty list.
            if (json.getString("info").equals("OK")) {
                List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
                JSONArray orders = json.getJSONObject("result").getJSONArray("orders_open_list");

                // A missing field in one order, apart from the distance inputs, throws out of the
                // loop to the outer catch. The whole list is then dropped and no event is posted.
                for (int i = 0; i < orders.length(); i++) {

                    JSONObject obj = orders.getJSONObject(i);
                    Map<String, String> datum = new HashMap<String, String>();

                    datum.put("order_id", obj.getString("order_id"));
                    datum.put("street", obj.getJSONObject("order_from").getString("street"));
                    datum.put("city", obj.getJSONObject("order_from").getString("city"));
                    datum.put("house", obj.getJSONObject("order_from").getString("house"));
                    datum.put("housing", obj.getJSONObject("order_from").getString("housing"));
                    datum.put("porch", obj.getJSONObject("order_from").getString("porch"));
                    datum.put("type", "free");

                    // distance from the pickup point to the stored lat/lon; "ex" if it can't be computed
                    try {
                        // The coordinates arrive as strings and are parsed with Double.valueOf. A
                        // missing or unparsable value on either side throws, and the catch below
                        // turns that into "ex" for this order only.
                        datum.put("dis", String.valueOf(GeoDistance.haversineKmRounded(
                                Double.valueOf(obj.getJSONObject("order_from").getString("lat")),
                                Double.valueOf(obj.getJSONObject("order_from").getString("lon")),
                                Double.valueOf(prefs.getString("lat")),
                                Double.valueOf(prefs.getString("lon"))
                        )));
                    } catch (Exception e) {
                        e.printStackTrace();
                        datum.put("dis", "ex");
                    }
                    // "cash" holds the raw payment field as received.
                    datum.put("cash", obj.getString("payment"));
                    datum.put("order_time", obj.getString("order_time"));
                    dataList.add(datum);
                }
                // Orders keep the reply's order; unlike PreListListener, no sorting is applied
                // here.
                EventBus.getDefault().post(new FreeOrdersEvent(json.getString("info"), sourceId, dataList));
            } else {
                EventBus.getDefault().post(new FreeOrdersEvent(json.getString("info"), sourceId, new ArrayList<Map<String, String>>()));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
