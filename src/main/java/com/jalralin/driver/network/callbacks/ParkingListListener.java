/*
 * Replaces the locally saved parkings of one service with the server's parking list and reports
 * which parking contains a given location. handleResponse parses the reply, deletes the service's
 * saved Parking rows, then builds and saves one Parking per entry. For each entry it also builds a
 * polygon from the coordinates and tests the location passed to the constructor against it. Each
 * matching parking that is not "basePolygon" is posted as a ParkingEvent, and one event with a
 * null parking is posted when none match.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.ParkingEvent;
import com.jalralin.driver.models.Parking;
import com.jalralin.driver.models.Service;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class ParkingListListener implements RequestListener {

    /**
     * service owns the saved rows and location is the point tested; the constructor sets both
     * once.
     */
    Service service;
    LatLng location;

    @Override
    public void onRequestSuccess(Object o) {
        handleResponse((Response)o);
    }

    public ParkingListListener(Service service, LatLng ll) {
        this.service = service;
        this.location = ll;
    }

    /**
     * Transport failures post nothing, so no ParkingEvent follows a failed request.
     */
    @Override
    public void onRequestFailure(SpiceException e) {

    }

    public void handleResponse(Response r) {
        JSONObject res;
        try {
            res = new JSONObject(new String(((TypedByteArray)r.getBody()).getBytes()));
            Log.d("PARKING_LIST", res.toString());

            if (res.getString("info").equals("OK")) {
                JSONArray parrays = res.getJSONObject("result").getJSONArray("parkings_list");
                // Old rows are removed before any new one is saved. If a later entry throws, the
                // store keeps only the parkings saved before it and no closing event is posted.
                Parking.deleteByService(service);
                boolean isParkingExist = false;

                for (int i=0; i<parrays.length(); i++) {
                    JSONObject parking = parrays.getJSONObject(i);

                    // Only the first ring of the GeoJSON polygon is used, which is its outer
                    // boundary; any holes are ignored.
                    JSONArray polygon = parrays.getJSONObject(i).getJSONObject("parking_polygone").getJSONObject("geometry")
                            .getJSONArray("coordinates").getJSONArray(0);
                    Log.i("COUNT_ORDER", polygon.toString());

                    Log.i("COUNT_ORDER", parrays.getJSONObject(i).toString());

                    List<LatLng> points = new ArrayList<>();
                    for (int j=0; j<polygon.length(); j++) {
                        // coordinates come as [lon, lat]
                        JSONArray point = polygon.getJSONArray(j);

                        // For example, [37.6, 55.7] becomes LatLng(55.7, 37.6).
                        points.add(new LatLng(point.getDouble(1), point.getDouble(0)));
                    }

                    Parking p = new Parking();
                    p.setParkingId(parking.getLong("parking_id"));
                    p.setParkingType(parking.getString("parking_type"));
                    // The whole parking JSON is stored here, not just its polygon.
                    p.setParkingPolygon(parking.toString());
                    p.setParkingName(parking.getString("parking_name"));
                    p.setService(service);

                    p.setInDistrCoefficientType(parking.getString("in_distr_coefficient_type"));
                    p.setOutDistrCoefficientType(parking.getString("out_distr_coefficient_type"));
                    p.setInDistrict(parking.getDouble("in_district"));
                    p.setOutDistrict(parking.getDouble("out_district"));

                    p.save();
                    Log.i("COUNT_ORDER", p.getParkingName());

                    // With geodesic false, PolyUtil treats edges as straight lines in the Mercator
                    // projection. Each matching parking posts its own event, so overlapping
                    // parkings produce several events.
                    if (PolyUtil.containsLocation(location, points, false) && !parking.getString("parking_type").equals("basePolygon")) {
                        isParkingExist = true;
                        Log.i("COUNT_ORDER", p.getParkingName() + " is contain location");
                        EventBus.getDefault().post(new ParkingEvent(res.getString("info"), p));
                    }
                }

                if (!isParkingExist)
                    EventBus.getDefault().post(new ParkingEvent(res.getString("info"), null));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

}
