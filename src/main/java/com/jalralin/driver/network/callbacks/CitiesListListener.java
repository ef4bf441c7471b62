package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.DriverListEvent;
import com.jalralin.driver.models.AuthData;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Unlike the other listeners here, a failure still posts an event: "FAIL" with an empty list and
 * no selected city.
 */
public class CitiesListListener implements RequestListener<Response> {
    @Override
    public void onRequestSuccess(Response response) {
        parseCitiesList(response);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        EventBus.getDefault().post(
                new DriverListEvent("FAIL", new ArrayList<AuthData>(), null));
    }

    /**
     * One missing key aborts the whole parse, so no event is posted at all, not even "EMPTY".
     */
    public void parseCitiesList(Response response){

        try {
            JSONObject json = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));
            Log.d("CITIES_LIST", json.toString());

            List<AuthData> authDataList = new ArrayList<>();
            // City fields go into AuthData's token, phone, avatar, name and email slots. The
            // last-city match below compares against getToken, so city_id must stay in the token
            // slot.
            JSONArray cities = json.getJSONObject("result").getJSONArray("cities");
            AuthData city = null;

            for (int i = 0; i < cities.length(); i++) {

                AuthData authData = new AuthData();

                authData.setToken(cities.getJSONObject(i).getString("city_id"));
                authData.setPhone(cities.getJSONObject(i).getString("lat"));
                authData.setAvatarUrl(cities.getJSONObject(i).getString("lon"));
                authData.setName(cities.getJSONObject(i).getString("name"));
                authData.setEmail(cities.getJSONObject(i).getString("shortname"));

                authDataList.add(authData);

                // remember the entry matching the last used city
                if (json.getJSONObject("result").getString("last_city_id").equals(authData.getToken())){
                    city = authData;
                }
            }

            // An empty cities array posts "EMPTY" with no selected city in place of the server's
            // info.
            if (authDataList.size() > 0){
                // fall back to the first entry when no last city matched
                if (city == null) city = authDataList.get(0);
                EventBus.getDefault().post(
                        new DriverListEvent(json.getString("info"), authDataList, city));
            } else {
                EventBus.getDefault().post(
                        new DriverListEvent("EMPTY", authDataList, null));
            }

        } catch (JSONException | NullPointerException e){
            e.printStackTrace();
        }
    }
}
