/*
 * Parses the own-orders reply and passes the result to subscribers through the default EventBus.
 * The success callback casts the result to a Retrofit Response and hands it to handleResponse,
 * which decodes the body as JSON. When info is "OK", it runs the same field mapping over three
 * arrays under result and tags each item with its array's name. Each item's distance is computed
 * against the lat and lon read from the PrefsStore built in the constructor, so distances reflect
 * whatever position is stored when the reply is handled. A non-OK info posts an event with just
 * that string, and a transport failure posts "FAIL".
 */
package com.jalralin.driver.network.callbacks;

import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.OwnOrdersEvent;
import com.jalralin.driver.helper.GeoDistance;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.OwnOrderItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Turns the own-orders response into three OwnOrderItem lists (assigned, assigned pre-orders,
 * active) and posts them as one OwnOrdersEvent. An entry's distance is measured from the position
 * kept in PrefsStore.
 */
public class OwnOrdersListener implements RequestListener {

    private Context context;
    /**
     * Source of the stored lat and lon strings; it is read again for every item, inside that
     * item's distance calculation.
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
        // Only transport failures reach here; a reply whose info is not OK goes through
        // handleResponse instead.
        EventBus.getDefault().post(new OwnOrdersEvent("FAIL"));
    }

    public void handleResponse(Response r) {
        JSONObject res;
        try {
            // The body must be a TypedByteArray; a null body throws NullPointerException, which is
            // caught below, so nothing is posted. The bytes are decoded with the platform default
            // charset, which is UTF-8 on Android.
            res = new JSONObject(new String(((TypedByteArray)r.getBody()).getBytes()));
            Log.d("OWN_ORDERS", res.toString());
            // The lists keep the server's entry order and stay empty when an array is empty, so an
            // OK reply with no orders still posts an event with three empty lists.
            List<OwnOrderItem> assignedOrders = new ArrayList<>();
            List<OwnOrderItem> assignedPreOrders = new ArrayList<>();
            List<OwnOrderItem> activeOrders = new ArrayList<>();

            // info is required; without it getString throws and the reply is dropped with no
            // event.
            if(res.getString("info").equals("OK")) {
                // All three arrays must exist under result even when they are empty. If one is
                // missing, getJSONArray throws before any list is filled and no event is posted.
                JSONArray assignedOrdersJson = res.getJSONObject("result").getJSONArray("assignedOrders");
                JSONArray assignedPreOrdersJson = res.getJSONObject("result").getJSONArray("assignedPreOrders");
                JSONArray activeOrdersJson = res.getJSONObject("result").getJSONArray("activeOrders");

                for (int i=0; i<assignedOrdersJson.length(); i++) {
                    OwnOrderItem item = new OwnOrderItem();
                    // listType holds the source array name, so consumers can tell the three lists
                    // apart by it.
                    item.setListType("assignedOrders");
                    item.setOrderId(assignedOrdersJson.getJSONObject(i).getString("order_id"));
                    item.setOrderTime(assignedOrdersJson.getJSONObject(i).getString("order_time"));
                    item.setPayment(assignedOrdersJson.getJSONObject(i).getString("payment"));
                    // order_id, order_time, payment and deny_refuse are required in every entry.
                    // One missing field in any entry throws out of all the loops, so the whole
                    // reply is discarded, not just that entry.
                    item.setDenyRefuse(assignedOrdersJson.getJSONObject(i).getBoolean("deny_refuse"));
                    // city_id, lat and lon of order_from are required. lat and lon are kept as raw
                    // strings.
                    item.setCityId(assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("city_id"));
                    item.setLat(assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("lat"));
                    item.setLon(assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("lon"));
                    // Optional address parts fall back to null when absent, so readers of
                    // OwnOrderItem must allow null for city, street, house, housing, porch, apt
                    // and parking.
                    item.setCity(assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").has("city") ? assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("city") : null);
                    item.setStreet(assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").has("street") ? assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("street") : null);
                    item.setHouse(assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").has("house") ? assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("house") : null);
                    item.setHousing(assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").has("housing") ? assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("housing") : null);
                    item.setPorch(assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").has("porch") ? assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("porch") : null);
                    item.setApt(assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").has("apt") ? assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("apt") : null);
                    item.setParking(assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").has("parking") ? assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("parking") : null);

                    // The distance has its own try block, so a bad coordinate costs only this item
                    // its distance and not the whole reply.
                    try {
                        // distanceKm holds the result of GeoDistance.haversineKmRounded between the
                        // pickup point and the stored position, as a string. Both pairs must parse
                        // as doubles.
                        item.setDistanceKm(String.valueOf(GeoDistance.haversineKmRounded(Double.valueOf(assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("lat")),
                                Double.valueOf(assignedOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("lon")),
                                Double.valueOf(locationHelper.getString("lat")),
                                Double.valueOf(locationHelper.getString("lon")))));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The literal "ex" marks a failed calculation. For example, a stored lat
                        // of "abc" makes Double.valueOf throw NumberFormatException, and every
                        // item in the reply gets "ex", though all the items are still listed.
                        item.setDistanceKm("ex");
                    }

                    assignedOrders.add(item);
                }

                // Pre-orders go through the same mapping, and so do active orders below; only the
                // tag and the target list differ, so a field change has to be made in all three
                // loops.
                for (int i=0; i<assignedPreOrdersJson.length(); i++) {
                    OwnOrderItem item = new OwnOrderItem();
                    item.setListType("assignedPreOrders");
                    item.setOrderId(assignedPreOrdersJson.getJSONObject(i).getString("order_id"));
                    item.setOrderTime(assignedPreOrdersJson.getJSONObject(i).getString("order_time"));
                    item.setPayment(assignedPreOrdersJson.getJSONObject(i).getString("payment"));
                    item.setDenyRefuse(assignedPreOrdersJson.getJSONObject(i).getBoolean("deny_refuse"));
                    item.setCityId(assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("city_id"));
                    item.setLat(assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("lat"));
                    item.setLon(assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("lon"));
                    item.setCity(assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").has("city") ? assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("city") : null);
                    item.setStreet(assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").has("street") ? assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("street") : null);
                    item.setHouse(assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").has("house") ? assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("house") : null);
                    item.setHousing(assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").has("housing") ? assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("housing") : null);
                    item.setPorch(assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").has("porch") ? assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("porch") : null);
                    item.setApt(assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").has("apt") ? assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("apt") : null);
                    item.setParking(assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").has("parking") ? assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("parking") : null);

                    try {
                        item.setDistanceKm(String.valueOf(GeoDistance.haversineKmRounded(Double.valueOf(assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("lat")),
                                Double.valueOf(assignedPreOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("lon")),
                                Double.valueOf(locationHelper.getString("lat")),
                                Double.valueOf(locationHelper.getString("lon")))));
                    } catch (Exception e) {
                        e.printStackTrace();
                        item.setDistanceKm("ex");
                    }

                    Log.d("TEST", "MY: " + item.toString());
                    assignedPreOrders.add(item);
                }

                // The loops run one after another, so an exception in this loop also drops the
                // assigned and pre-order lists already built.
                for (int i=0; i<activeOrdersJson.length(); i++) {
                    OwnOrderItem item = new OwnOrderItem();
                    item.setListType("activeOrders");
                    item.setOrderId(activeOrdersJson.getJSONObject(i).getString("order_id"));
                    item.setOrderTime(activeOrdersJson.getJSONObject(i).getString("order_time"));
                    item.setPayment(activeOrdersJson.getJSONObject(i).getString("payment"));
                    item.setDenyRefuse(activeOrdersJson.getJSONObject(i).getBoolean("deny_refuse"));
                    item.setCityId(activeOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("city_id"));
                    item.setLat(activeOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("lat"));
                    item.setLon(activeOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("lon"));
                    item.setCity(activeOrdersJson.getJSONObject(i).getJSONObject("order_from").has("city") ? activeOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("city") : null);
                    item.setStreet(activeOrdersJson.getJSONObject(i).getJSONObject("order_from").has("street") ? activeOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("street") : null);
                    item.setHouse(activeOrdersJson.getJSONObject(i).getJSONObject("order_from").has("house") ? activeOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("house") : null);
                    item.setHousing(activeOrdersJson.getJSONObject(i).getJSONObject("order_from").has("housing") ? activeOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("housing") : null);
                    item.setPorch(activeOrdersJson.getJSONObject(i).getJSONObject("order_from").has("porch") ? activeOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("porch") : null);
                    item.setApt(activeOrdersJson.getJSONObject(i).getJSONObject("order_from").has("apt") ? activeOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("apt") : null);
                    item.setParking(activeOrdersJson.getJSONObject(i).getJSONObject("order_from").has("parking") ? activeOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("parking") : null);

                    try {
                        item.setDistanceKm(String.valueOf(GeoDistance.haversineKmRounded(Double.valueOf(activeOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("lat")),
                                Double.valueOf(activeOrdersJson.getJSONObject(i).getJSONObject("order_from").getString("lon")),
                                Double.valueOf(locationHelper.getString("lat")),
                                Double.valueOf(locationHelper.getString("lon")))));
                    } catch (Exception e) {
                        e.printStackTrace();
                        item.setDistanceKm("ex");
                    }

                    activeOrders.add(item);
                }

                // The three lists are posted together in one event only after all loops finish, so
                // subscribers never receive a partial set.
                EventBus.getDefault().post(new OwnOrdersEvent(res.getString("info"), assignedOrders, assignedPreOrders, activeOrders));
            } else {
                // A non-OK info is passed on as it is, with no lists.
                EventBus.getDefault().post(new OwnOrdersEvent(res.getString("info")));
            }
        } catch (JSONException | NullPointerException e) {
            // Parsing errors end here with only a stack trace, and subscribers receive no event
            // for this response.
            e.printStackTrace();
        }

    }
}
