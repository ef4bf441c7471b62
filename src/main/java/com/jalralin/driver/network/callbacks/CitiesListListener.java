/*
 * Turns the cities response into a CitiesEvent on the default EventBus. RoboSpice calls
 * onRequestSuccess or onRequestFailure. Success decodes the raw body as JSON, builds one City per
 * array entry, picks a selected city and posts the list with the response's info string. Failure
 * posts a "FAIL" event instead.
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.CitiesEvent;
import com.jalralin.driver.models.City;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class CitiesListListener implements RequestListener<Response> {
    @Override
    public void onRequestSuccess(Response response) {
        parseCitiesList(response);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // A failed request still produces an event so subscribers can react; the list is empty and
        // the selected city is null.
        EventBus.getDefault().post(
                new CitiesEvent("FAIL", new ArrayList<City>(), null));
    }

    public void parseCitiesList(Response response){

        try {
            // The body is cast to TypedByteArray and decoded with the platform default charset; a
            // ClassCastException is not among the caught exceptions and propagates to the caller.
            JSONObject json = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));
            Log.d("CITIES_LIST", json.toString());

            List<City> cityList = new ArrayList<>();
            // Each city's city_id, lat, lon, name and shortname go into a City. The last-city
            // match below compares last_city_id against getCityId.
            JSONArray cities = json.getJSONObject("result").getJSONArray("cities");
            // Holds the selected city and stays null until an entry matches last_city_id.
            City city = null;

            for (int i = 0; i < cities.length(); i++) {

                City cityEntry = new City();

                cityEntry.setCityId(cities.getJSONObject(i).getString("city_id"));
                cityEntry.setLat(cities.getJSONObject(i).getString("lat"));
                cityEntry.setLon(cities.getJSONObject(i).getString("lon"));
                cityEntry.setName(cities.getJSONObject(i).getString("name"));
                cityEntry.setShortName(cities.getJSONObject(i).getString("shortname"));

                cityList.add(cityEntry);

                // remember the entry matching the last used city
                if (json.getJSONObject("result").getString("last_city_id").equals(cityEntry.getCityId())){
                    city = cityEntry;
                }
            }

            // Example: with three entries and last_city_id equal to the second entry's id, the
            // second City is posted. With no match, the first is posted. An empty array posts
            // "EMPTY" rather than the server's info value.
            if (cityList.size() > 0){
                // fall back to the first entry when no last city matched
                if (city == null) city = cityList.get(0);
                EventBus.getDefault().post(
                        new CitiesEvent(json.getString("info"), cityList, city));
            } else {
                EventBus.getDefault().post(
                        new CitiesEvent("EMPTY", cityList, null));
            }

        } catch (JSONException | NullPointerException e){
            // Parse errors only print a stack trace, so no CitiesEvent reaches subscribers for
            // that response.
            e.printStackTrace();
        }
    }
}
