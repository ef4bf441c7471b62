/*
 * Builds a time-sorted list of pre-orders from a JSON reply and posts it as a MapListEvent tagged
 * with the caller's sourceId. Entries from result.orders_open_list become maps typed "reserve",
 * and entries from result.worker_pre_orders become maps typed "reserve_br". Both kinds carry the
 * id, the pickup address parts, the payment, the order time, and a distance measured against the
 * lat/lon in PrefsStore. sortByOrderTime then orders the combined list by its "dd.MM.yyyy HH:mm"
 * order_time before it is posted. A failed request posts nothing.
 */
package com.jalralin.driver.network.callbacks;

import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.MapListEvent;
import com.jalralin.driver.helper.GeoDistance;
import com.jalralin.driver.helper.PrefsStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class PreListListener implements RequestListener {

    /**
     * Passed through to the MapListEvent so the receiver can tell which request it answers.
     */
    private String sourceId;
    private Context context;
    private PrefsStore prefs;

    public PreListListener(String sourceId, Context context) {
        this.sourceId = sourceId;
        this.context = context;
        // The PrefsStore is created once here and read for the distance of every entry in both
        // loops.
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
            Log.d("PRE_LIST", json.toString());
            if (json.getString("info").equals("OK")) {
                List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
                JSONArray orders = json.getJSONObject("result").getJSONArray("orders_open_list");
                // Both arrays are required: if worker_pre_orders is missing, the JSONException
                // skips the whole reply, even when orders_open_list is present.
                JSONArray ordersBusy = json.getJSONObject("result").getJSONArray("worker_pre_orders");
                // Open orders are appended first; the sort later reorders the entries by time, so
                // this order only survives among entries that compare equal.
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject obj = orders.getJSONObject(i);
                    Map<String, String> datum = new HashMap<String, String>();

                    datum.put("order_id", obj.getString("order_id"));
                    datum.put("street", obj.getJSONObject("order_from").getString("street"));
                    datum.put("city", obj.getJSONObject("order_from").getString("city"));
                    datum.put("house", obj.getJSONObject("order_from").getString("house"));
                    datum.put("housing", obj.getJSONObject("order_from").getString("housing"));
                    datum.put("porch", obj.getJSONObject("order_from").getString("porch"));
                    datum.put("type", "reserve");

                    // distance from the pickup point to the stored lat/lon; "ex" if it can't be computed
                    try {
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
                    datum.put("cash", obj.getString("payment"));
                    datum.put("order_time", obj.getString("order_time"));
                    dataList.add(datum);
                }

                // Same mapping as the loop above, but typed "reserve_br" so subscribers can tell
                // these entries apart from the open ones.
                for (int i = 0; i < ordersBusy.length(); i++) {
                    JSONObject obj = ordersBusy.getJSONObject(i);
                    Map<String, String> datum = new HashMap<String, String>();

                    datum.put("order_id", obj.getString("order_id"));
                    datum.put("street", obj.getJSONObject("order_from").getString("street"));
                    datum.put("city", obj.getJSONObject("order_from").getString("city"));
                    datum.put("house", obj.getJSONObject("order_from").getString("house"));
                    datum.put("housing", obj.getJSONObject("order_from").getString("housing"));
                    datum.put("porch", obj.getJSONObject("order_from").getString("porch"));
                    datum.put("type", "reserve_br");

                    // Same fallback as above: any failure to parse either pair of coordinates
                    // stores "ex" for this entry only.
                    try {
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
                    datum.put("cash", obj.getString("payment"));
                    datum.put("order_time", obj.getString("order_time"));
                    dataList.add(datum);
                }
                // The list is sorted in place, so the posted list is the same object built by the
                // two loops.
                EventBus.getDefault().post(new MapListEvent(json.getString("info"), sourceId, sortByOrderTime(dataList)));
            } else {
                EventBus.getDefault().post(new MapListEvent(json.getString("info"), sourceId, new ArrayList<Map<String, String>>()));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the given list in place with Collections.sort and returns that same reference. The
     * order is ascending by parsed order_time, and an entry that does not parse compares as equal
     * to everything.
     */
    private List<Map<String, String>>  sortByOrderTime(List<Map<String, String>> myList) {
        Collections.sort(myList, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> lhs, Map<String, String> rhs) {
                return this.compareByOrderTime(lhs, rhs);
            }

            public int compareByOrderTime(Map<String, String> lhs, Map<String, String> rhs) {
                // A new formatter is built for each comparison. Its pattern needs day.month.year
                // followed by 24-hour hours:minutes, read in the default time zone. A string in
                // any other layout makes parse throw ParseException.
                SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                Date lhsDate = null;
                Date rhsDate = null;
                try {
                    lhsDate = f.parse(lhs.get("order_time"));
                    rhsDate = f.parse(rhs.get("order_time"));
                } catch (ParseException e) {
                    // A time that does not parse counts as equal to any other, like the epoch
                    // below.
                    e.printStackTrace();
                    return 0;
                }
                // getTime gives milliseconds since the epoch, which the check below treats
                // specially at 0.
                Long timeLhs = lhsDate.getTime();
                Long timeRhs = rhsDate.getTime();
                if (timeLhs == timeRhs || timeLhs == 0 || timeRhs == 0) return 0;
                // Long.compareTo gives ascending order, so the entry with the earlier order_time
                // comes first.
                return timeLhs.compareTo(timeRhs);
            }

        });
        return myList;
    }
}
