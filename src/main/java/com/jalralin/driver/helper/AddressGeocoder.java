/*
 * Turns one latitude/longitude pair into a street, house number and city through the geocoding
 * service that mapIndex picks from AppConstants.mapProviderNames. The constructor builds that
 * provider's query and sends it through ApiClient, with itself as the callback. onResponse then
 * walks that provider's JSON shape and fills the address fields. mapIndex is read again in
 * onResponse, so it must still name the same provider when the reply arrives. Until then, or if
 * parsing fails, street, houseNumber and city keep their earlier values, which are null for a new
 * instance.
 */
package com.jalralin.driver.helper;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.jalralin.driver.util.ApiClient;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressGeocoder implements ApiClient.ResponseCallback {
    private ApiClient client;
    private int mapIndex;
    private String url;
    private String street;
    private String houseNumber;
    private String city;
    private String latitude;
    private String longitude;
    /**
     * Reused by getCoordinateParams, so each call returns the same map instance with lat and lon
     * overwritten.
     */
    private HashMap<String, String> params;

    public AddressGeocoder(Context context, int mapIndex, String latitude, String longitude) {
        setLatitude(latitude);
        setLongitude(longitude);
        setMapIndex(mapIndex);
        this.params = new HashMap<>();
        this.url = "";
        client = new ApiClient(this, context);
        RequestParams requestParams = new RequestParams();
        // An index outside 0..3 throws ArrayIndexOutOfBoundsException here, and a name that
        // matches none of the three branches sends no request.
        if (!AppConstants.mapProviderNames[mapIndex].equals("Yandex") && !AppConstants.mapProviderNames[mapIndex].equals("Yandex narod")) {
            if (AppConstants.mapProviderNames[mapIndex].equals("Open Street Map")) {
                url = "http://nominatim.openstreetmap.org/search";
                // Open Street Map gets a free-text query "lat,lon" asking for one result with
                // address details, sent through requestArray.
                requestParams.add("q", getLatitude() + "," + getLongitude());
                requestParams.add("format", "json");
                requestParams.add("addressdetails", "1");
                requestParams.add("limit", "1");
                client.requestArray(url, requestParams);
            } else if (AppConstants.mapProviderNames[mapIndex].equals("Google")) {
                url = "http://maps.googleapis.com/maps/api/geocode/json";
                requestParams.add("address", getLatitude() + "," + getLongitude());
                requestParams.add("language", Locale.getDefault().getLanguage());
                client.requestObject(url, requestParams);
            }
        } else {
            // Yandex expects longitude first
            url = "https://geocode-maps.yandex.ru/1.x/";
            requestParams.add("geocode", getLongitude() + "," + getLatitude());
            requestParams.add("format", "json");
            requestParams.add("results", "1");
            // Language and country are joined by an underscore, e.g. "ru_RU" for a Russian locale,
            // while Google above gets only the language code.
            requestParams.add("lang", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
            client.requestObject(url, requestParams);
        }
    }

    @Override
    public void onResponse(JSONObject response, String tag) {
        try {
            // Each provider nests the address differently. A missing key at any level throws
            // JSONException and skips the rest of that branch, so fields set before the throw keep
            // their new values.
            if (AppConstants.mapProviderNames[mapIndex].equals("Yandex") ||
                    AppConstants.mapProviderNames[mapIndex].equals("Yandex narod")) {
                JSONObject shippingLocation = response.getJSONObject("response").getJSONObject("GeoObjectCollection").getJSONArray("featureMember").getJSONObject(0).getJSONObject("GeoObject");
                // This path needs every level down to SubAdministrativeArea and Locality, and a
                // reply missing any of them leaves city and street unchanged.
                JSONObject jsObjLocality = shippingLocation.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData").getJSONObject("AddressDetails").getJSONObject("Country").getJSONObject("AdministrativeArea").getJSONObject("SubAdministrativeArea").getJSONObject("Locality");
                setCity(jsObjLocality.getString("LocalityName"));
                // The object name is split on commas, so "Main Street, 12" gives street "Main
                // Street" and house number " 12" with its leading space kept. A name with no comma
                // gives an empty house number.
                String[] addressArray = shippingLocation.getString("name").split(",");
                if (addressArray.length > 1) {
                    setStreet(addressArray[0].toString());
                    setHouseNumber(addressArray[1]);
                } else {
                    setStreet(addressArray[0].toString());
                    setHouseNumber("");
                }
            } else if (AppConstants.mapProviderNames[mapIndex].equals("Open Street Map")) {
                JSONObject addressObject = response.getJSONObject("address");
                // City is set before road and house_number, so a reply that lacks house_number
                // still leaves city and street filled.
                setCity(addressObject.getString("city"));
                setStreet(addressObject.getString("road"));
                setHouseNumber(addressObject.getString("house_number"));
            } else if (AppConstants.mapProviderNames[mapIndex].equals("Google")) {
                JSONArray componentArray = response.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                for (int i = 0; i < componentArray.length(); i++) {
                    JSONObject component = componentArray.getJSONObject(i);
                    // Only the first entry of each component's types is checked. A later component
                    // of the same type overwrites the earlier value, and types that never appear
                    // leave their field untouched.
                    if (component.getJSONArray("types").getString(0).equals("street_number")) {
                        setHouseNumber(component.getString("short_name"));
                    } else if (component.getJSONArray("types").getString(0).equals("route")) {
                        setStreet(component.getString("short_name"));
                    } else if (component.getJSONArray("types").getString(0).equals("locality")) {
                        setCity(component.getString("short_name"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built from the current coordinates, which the setters can change after construction; the
     * request already sent is not affected.
     */
    public HashMap<String, String> getCoordinateParams() {
        params.put("lat", getLatitude());
        params.put("lon", getLongitude());
        return params;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public void setMapIndex(int mapIndex) {
        this.mapIndex = mapIndex;
    }
}
