package com.jalralin.driver.network.callbacks;

import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.DriversEvent;
import com.jalralin.driver.helper.GeoDistance;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.OrderDetails;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Turns the own-orders response into three OrderDetails lists (assigned, assigned pre-orders,
 * active) and posts them as one DriversEvent. An entry's distance is measured from the position
 * kept in PrefsStore.
 */
public class OwnOrdersListener implements RequestListener {

    private Context context;
    /**
     * Read for every entry to get the driver's stored "lat" and "lon".
     */
    private PrefsStore locationHelper;

    public OwnOrdersListener(Context context) {
        this.context = context;
        locationHelper = new PrefsStore(context);
    }

    @Override
    public void onRequestSuccess(Object o) {
        handleResponse((Response)o);
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        // Transport failures are reported as the status "FAIL". Parse failures in handleResponse
        // post nothing.
        EventBus.getDefault().post(new DriversEvent("FAIL"));
    }

    public void handleResponse(Response r) {
        JSONObject res;
        try {
            // The body is decoded with the platform default charset. Any required key missing from
            // the response throws JSONException. That ends the whole method with no event, so one
            // bad entry drops all three lists.
            res = new JSONObject(new String(((TypedByteArray)r.getBody()).getBytes()));
            Log.d("OWN_ORDERS", res.toString());
            List<OrderDetails> oh = new ArrayList<>();
            List<OrderDetails> wh = new ArrayList<>();
            List<OrderDetails> hh = new ArrayList<>();

            // Any "info" other than "OK" is passed on as the status with no lists.
            if(res.getString("info").equals("OK")) {
                // All three arrays must be present, even when empty, or nothing is posted.
                JSONArray oarray = res.getJSONObject("result").getJSONArray("assignedOrders");
                JSONArray warray = res.getJSONObject("result").getJSONArray("assignedPreOrders");
                JSONArray harray = res.getJSONObject("result").getJSONArray("activeOrders");

                for (int i=0; i<oarray.length(); i++) {
                    OrderDetails pk = new OrderDetails();
                    // OrderDetails setters hold other data here. customerName holds the source
                    // array name, so consumers can tell the three lists apart by it. pickupAddress
                    // holds order_id, distance holds order_time, duration holds payment and paid
                    // holds deny_refuse.
                    pk.setCustomerName("assignedOrders");
                    pk.setPickupAddress(oarray.getJSONObject(i).getString("order_id"));
                    pk.setDistance(oarray.getJSONObject(i).getString("order_time"));
                    pk.setDuration(oarray.getJSONObject(i).getString("payment"));
                    pk.setPaid(oarray.getJSONObject(i).getBoolean("deny_refuse"));
                    // city_id, lat and lon of order_from are required. lat and lon are kept as raw
                    // strings in endTime and destination.
                    pk.setNotes(oarray.getJSONObject(i).getJSONObject("order_from").getString("city_id"));
                    pk.setEndTime(oarray.getJSONObject(i).getJSONObject("order_from").getString("lat"));
                    pk.setDestination(oarray.getJSONObject(i).getJSONObject("order_from").getString("lon"));
                    // The address parts city, street, house, housing, porch, apt and parking are
                    // optional. A missing key leaves its field null instead of failing the entry.
                    pk.setArrivalTime(oarray.getJSONObject(i).getJSONObject("order_from").has("city") ? oarray.getJSONObject(i).getJSONObject("order_from").getString("city") : null);
                    pk.setDepartureTime(oarray.getJSONObject(i).getJSONObject("order_from").has("street") ? oarray.getJSONObject(i).getJSONObject("order_from").getString("street") : null);
                    pk.setFare(oarray.getJSONObject(i).getJSONObject("order_from").has("house") ? oarray.getJSONObject(i).getJSONObject("order_from").getString("house") : null);
                    pk.setGrade(oarray.getJSONObject(i).getJSONObject("order_from").has("housing") ? oarray.getJSONObject(i).getJSONObject("order_from").getString("housing") : null);
                    pk.setStartTime(oarray.getJSONObject(i).getJSONObject("order_from").has("porch") ? oarray.getJSONObject(i).getJSONObject("order_from").getString("porch") : null);
                    pk.setCancelReason(oarray.getJSONObject(i).getJSONObject("order_from").has("apt") ? oarray.getJSONObject(i).getJSONObject("order_from").getString("apt") : null);
                    pk.setComment(oarray.getJSONObject(i).getJSONObject("order_from").has("parking") ? oarray.getJSONObject(i).getJSONObject("order_from").getString("parking") : null);

                    try {
                        // orderId holds the result of GeoDistance.haversineKmRounded between the
                        // pickup point and the stored position, as a string. Both pairs must parse
                        // as doubles.
                        pk.setOrderId(String.valueOf(GeoDistance.haversineKmRounded(Double.valueOf(oarray.getJSONObject(i).getJSONObject("order_from").getString("lat")),
                                Double.valueOf(oarray.getJSONObject(i).getJSONObject("order_from").getString("lon")),
                                Double.valueOf(locationHelper.getString("lat")),
                                Double.valueOf(locationHelper.getString("lon")))));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A stored position that is missing or not a number, or a pickup
                        // coordinate that is not a number, gives the marker "ex" instead of a
                        // distance. The entry is still kept.
                        pk.setOrderId("ex");
                    }

                    oh.add(pk);
                }

                // Same mapping as the assigned orders, tagged "assignedPreOrders".
                for (int i=0; i<warray.length(); i++) {
                    OrderDetails pk = new OrderDetails();
                    pk.setCustomerName("assignedPreOrders");
                    pk.setPickupAddress(warray.getJSONObject(i).getString("order_id"));
                    pk.setDistance(warray.getJSONObject(i).getString("order_time"));
                    pk.setDuration(warray.getJSONObject(i).getString("payment"));
                    pk.setPaid(warray.getJSONObject(i).getBoolean("deny_refuse"));
                    pk.setNotes(warray.getJSONObject(i).getJSONObject("order_from").getString("city_id"));
                    pk.setEndTime(warray.getJSONObject(i).getJSONObject("order_from").getString("lat"));
                    pk.setDestination(warray.getJSONObject(i).getJSONObject("order_from").getString("lon"));
                    pk.setArrivalTime(warray.getJSONObject(i).getJSONObject("order_from").has("city") ? warray.getJSONObject(i).getJSONObject("order_from").getString("city") : null);
                    pk.setDepartureTime(warray.getJSONObject(i).getJSONObject("order_from").has("street") ? warray.getJSONObject(i).getJSONObject("order_from").getString("street") : null);
                    pk.setFare(warray.getJSONObject(i).getJSONObject("order_from").has("house") ? warray.getJSONObject(i).getJSONObject("order_from").getString("house") : null);
                    pk.setGrade(warray.getJSONObject(i).getJSONObject("order_from").has("housing") ? warray.getJSONObject(i).getJSONObject("order_from").getString("housing") : null);
                    pk.setStartTime(warray.getJSONObject(i).getJSONObject("order_from").has("porch") ? warray.getJSONObject(i).getJSONObject("order_from").getString("porch") : null);
                    pk.setCancelReason(warray.getJSONObject(i).getJSONObject("order_from").has("apt") ? warray.getJSONObject(i).getJSONObject("order_from").getString("apt") : null);
                    pk.setComment(warray.getJSONObject(i).getJSONObject("order_from").has("parking") ? warray.getJSONObject(i).getJSONObject("order_from").getString("parking") : null);

                    try {
                        pk.setOrderId(String.valueOf(GeoDistance.haversineKmRounded(Double.valueOf(warray.getJSONObject(i).getJSONObject("order_from").getString("lat")),
                                Double.valueOf(warray.getJSONObject(i).getJSONObject("order_from").getString("lon")),
                                Double.valueOf(locationHelper.getString("lat")),
                                Double.valueOf(locationHelper.getString("lon")))));
                    } catch (Exception e) {
                        e.printStackTrace();
                        pk.setOrderId("ex");
                    }

                    Log.d("TEST", "MY: " + pk.toString());
                    wh.add(pk);
                }

                // Same mapping again, tagged "activeOrders".
                for (int i=0; i<harray.length(); i++) {
                    OrderDetails pk = new OrderDetails();
                    pk.setCustomerName("activeOrders");
                    pk.setPickupAddress(harray.getJSONObject(i).getString("order_id"));
                    pk.setDistance(harray.getJSONObject(i).getString("order_time"));
                    pk.setDuration(harray.getJSONObject(i).getString("payment"));
                    pk.setPaid(harray.getJSONObject(i).getBoolean("deny_refuse"));
                    pk.setNotes(harray.getJSONObject(i).getJSONObject("order_from").getString("city_id"));
                    pk.setEndTime(harray.getJSONObject(i).getJSONObject("order_from").getString("lat"));
                    pk.setDestination(harray.getJSONObject(i).getJSONObject("order_from").getString("lon"));
                    pk.setArrivalTime(harray.getJSONObject(i).getJSONObject("order_from").has("city") ? harray.getJSONObject(i).getJSONObject("order_from").getString("city") : null);
                    pk.setDepartureTime(harray.getJSONObject(i).getJSONObject("order_from").has("street") ? harray.getJSONObject(i).getJSONObject("order_from").getString("street") : null);
                    pk.setFare(harray.getJSONObject(i).getJSONObject("order_from").has("house") ? harray.getJSONObject(i).getJSONObject("order_from").getString("house") : null);
                    pk.setGrade(harray.getJSONObject(i).getJSONObject("order_from").has("housing") ? harray.getJSONObject(i).getJSONObject("order_from").getString("housing") : null);
                    pk.setStartTime(harray.getJSONObject(i).getJSONObject("order_from").has("porch") ? harray.getJSONObject(i).getJSONObject("order_from").getString("porch") : null);
                    pk.setCancelReason(harray.getJSONObject(i).getJSONObject("order_from").has("apt") ? harray.getJSONObject(i).getJSONObject("order_from").getString("apt") : null);
                    pk.setComment(harray.getJSONObject(i).getJSONObject("order_from").has("parking") ? harray.getJSONObject(i).getJSONObject("order_from").getString("parking") : null);

                    try {
                        pk.setOrderId(String.valueOf(GeoDistance.haversineKmRounded(Double.valueOf(harray.getJSONObject(i).getJSONObject("order_from").getString("lat")),
                                Double.valueOf(harray.getJSONObject(i).getJSONObject("order_from").getString("lon")),
                                Double.valueOf(locationHelper.getString("lat")),
                                Double.valueOf(locationHelper.getString("lon")))));
                    } catch (Exception e) {
                        e.printStackTrace();
                        pk.setOrderId("ex");
                    }

                    hh.add(pk);
                }

                // Posted only after all three arrays have been parsed. Each list keeps the
                // server's order.
                EventBus.getDefault().post(new DriversEvent(res.getString("info"), oh, wh, hh));
            } else {
                EventBus.getDefault().post(new DriversEvent(res.getString("info")));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

    }
}
