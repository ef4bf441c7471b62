/*
 * Fetches address suggestions for an autocomplete field from a remote geocoding service and turns
 * the JSON reply into list rows. The filter's worker thread calls fetchAutocompleteJson and parses
 * the "results" array into one string map per address. publishResults then swaps that list into
 * the results field, which getCount, getItem and getView read. Network, status and parse failures
 * all end as an empty suggestion list rather than an exception.
 */
package com.jalralin.driver.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import cz.msebera.android.httpclient.HttpResponse;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.helper.RequestSigner;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressAutoCompleteAdapter extends BaseAdapter implements Filterable {

    String query;
    Context context;
    LayoutInflater inflater;
    /**
     * One map per suggestion row, keyed by field name. publishResults replaces the whole list
     * rather than editing it, and the list starts empty, so getCount is 0 before the first search.
     */
    List<HashMap<String, String>> results;
    Driver driver;
    Service service;
    cz.msebera.android.httpclient.client.HttpClient httpClient;
    String cityId;
    String userAgent;
    PrefsStore preferences;

    public AddressAutoCompleteAdapter(Context context, Driver driver, Service service, cz.msebera.android.httpclient.client.HttpClient httpClient, String query, String cityId) {
        Log.d("AUTO_COMPLETE_BOARD", "2: const - " + query);
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.driver = driver;
        this.service = service;
        this.query = query;
        this.cityId = cityId;
        this.httpClient = httpClient;
        preferences = new PrefsStore(context);
        // The user agent has the form driver/<versionCode> (android <release>; <manufacturer>
        // <model>), and the version part stays 0 if the package lookup fails.
        PackageInfo packageInfo;
        int version = 0;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        userAgent = "driver" + "/" + version +
                " (android " + android.os.Build.VERSION.RELEASE + "; " +
                android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL +
                ")";
        results = new ArrayList<>();
    }

    /**
     * The server is sent this stored query, not the constraint given to the filter. The Filter
     * that getFilter returns is not kept here.
     */
    public void setQuery(String query) {
        this.query = query;
        getFilter();
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated on every call, so no tags from a
        // recycled row carry over.
        final View theView;
        // Вью выпадающего списка каждый раз создаётся заново
        theView = inflater.inflate(R.layout.item_dropdown, parent, false);
        // передаём в тэг данные из результатов о адресе
        theView.setTag(R.id.tag_cityid, results.get(position).get("city_id"));
        theView.setTag(R.id.tag_label, results.get(position).get("label"));
        theView.setTag(R.id.tag_lat, results.get(position).get("lat"));
        theView.setTag(R.id.tag_lon, results.get(position).get("lon"));
        // Maps built by this adapter's filter hold only city_id, city, label, lat and lon, so the
        // house, housing, building, porch and type tags are null for those rows.
        theView.setTag(R.id.tag_house, results.get(position).get("house"));
        theView.setTag(R.id.tag_housing, results.get(position).get("housing"));
        theView.setTag(R.id.tag_building, results.get(position).get("building"));
        theView.setTag(R.id.tag_porch, results.get(position).get("porch"));
        theView.setTag(R.id.tag_type, results.get(position).get("type"));
        // The city prefix is added only when it is present and non-empty: city "A" with label "B"
        // shows "A, B", while a null or empty city shows just "B".
        StringBuilder result = new StringBuilder();
        if (results.get(position).get("city") != null) {
            if (results.get(position).get("city").length() > 0) {
                result.append(results.get(position).get("city") + ", ");
            }
        }
        result.append(results.get(position).get("label"));
        TextView targetTextView = theView.findViewById(R.id.text1);
        targetTextView.setText(result.toString());

        return theView;
    }

    @Override
    public Filter getFilter() {
        Filter myFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint skips the request and leaves count 0, which publishResults
                // turns into an empty list.
                if (constraint != null) {
                    try {
                        String jsonString = fetchAutocompleteJson();
                        // An empty or non-JSON body from fetchAutocompleteJson, or a missing
                        // "results" key, throws JSONException and leaves count 0.
                        JSONObject jsonObject = new JSONObject(jsonString);
                        final List<HashMap<String, String>> lst = new ArrayList<>();
                        if (jsonObject.getJSONArray("results").length() > 0) {
                            final JSONArray results = jsonObject.getJSONArray("results");
                            for (int i = 0; i < results.length(); i++) {
                                // Each item is parsed on its own, so an entry lacking the address
                                // object or any of its four fields is dropped while the rest still
                                // appear. city_id comes from the adapter, not from the response.
                                try {
                                    final JSONObject item = results.getJSONObject(i);
                                    lst.add(new HashMap<String, String>(){{
                                        put("city_id", cityId);
                                        put("city", item.getJSONObject("address").getString("city"));
                                        put("label", item.getJSONObject("address").getString("label"));
                                        put("lat", item.getJSONObject("address").getString("lat"));
                                        put("lon", item.getJSONObject("address").getString("lon"));
                                    }});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // values and count are set only for a non-empty array, so an empty
                            // array looks the same as a failure.
                            filterResults.values = lst;
                            filterResults.count = lst.size();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With zero results the previous list is replaced by an empty one and invalidated,
                // so no old suggestions remain.
                if (results != null && results.count > 0) {
                    AddressAutoCompleteAdapter.this.results = (List<HashMap<String, String>>) results.values;
                    notifyDataSetChanged();
                }
                else {
                    AddressAutoCompleteAdapter.this.results = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }
        };
        return myFilter;
    }

    private String fetchAutocompleteJson() {
        // Parameter order matters for the signature. Every request parameter is added first, then
        // the hash is computed over their string form plus the driver's secret code, and only then
        // is hash appended, so it is not part of the signed text.
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.add("city_id", this.cityId);
        params.add("focus.point.lat", preferences.getString("lat"));
        params.add("focus.point.lon", preferences.getString("lon"));
        params.add("format", "gootax");
        // A non-empty favorite_lang is read as an index into AppConstants.languageCodes, so "1"
        // selects the second entry. A non-numeric or out-of-range value throws, is caught, and the
        // request then goes out with no lang parameter.
        if (preferences.getString("favorite_lang").length() > 0) {
            try {
                params.add("lang", AppConstants.languageCodes[Integer.valueOf(preferences.getString("favorite_lang"))]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            params.add("lang", Locale.getDefault().getLanguage());
        }

        params.add("tenant_domain", service.getUri());
        params.add("type_app", "driver");
        try {
            // The text is URL-encoded before being added, so the signed string holds the encoded
            // form. If encoding fails, text is left out.
            params.add("text", URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String hash = RequestSigner.sign(params.toString() + this.driver.getSecretCode());
        params.add("hash", hash);
        //Здесь обращение
        BufferedReader bufferedReader;
        StringBuilder stringBuilder = new StringBuilder();
        cz.msebera.android.httpclient.client.methods.HttpGet request = new cz.msebera.android.httpclient.client.methods.HttpGet("https://geo.taxi-platform.example/v1/autocomplete?" + params.toString());
        request.setHeader("Content-Type", "application/json; charset=utf-8");
        HttpResponse response;
        try {
            response = httpClient.execute(request);
            // Only a 200 response has its body read. Lines are joined without their line breaks,
            // which JSON parsing tolerates.
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String stringBuff;
                while ((stringBuff = bufferedReader.readLine()) != null) {
                    stringBuilder.append(stringBuff);
                }
                bufferedReader.close();
                inputStream.close();
            } else {
                // The body is read to its end, so the connection is released for the next search.
                cz.msebera.android.httpclient.util.EntityUtils.consumeQuietly(response.getEntity());
            }
        } catch (cz.msebera.android.httpclient.client.ClientProtocolException e) {
            // Protocol and I/O failures are only logged, and whatever was read before them,
            // possibly nothing, is returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }
}
