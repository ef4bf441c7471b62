/*
 * Shows an SOS point on a map, taking its coordinates from the "lat" and "lon" string extras and
 * the toolbar title from "car_data". The stored "favorite_map" preference picks the renderer. For
 * "0", "1" and "2", a Yandex or OSM renderer's view is added into the fragment_map FrameLayout and
 * is centred and marked at once. For "3", a Google SupportMapFragment is hosted instead, and
 * centring and marking wait for onMapReady. From onStart to onStop, a broadcast receiver forwards
 * location broadcasts to the renderer's updateLocation.
 */
package com.jalralin.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.map.GoogleMapRenderer;
import com.jalralin.driver.map.MapRenderer;
import com.jalralin.driver.map.OsmMapRenderer;
import com.jalralin.driver.map.YandexMapRenderer;

public class HelpMapActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Set in onCreate according to the preference; the location receiver later calls it, so it has
     * to be assigned before onStart runs.
     */
    MapRenderer mapProvider;

    PrefsStore preferences;

    /**
     * Fixed SOS position parsed once from the intent, reused for centring and for the marker on
     * every renderer path.
     */
    double latitude, longitude;
    BroadcastReceiver locationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_helpmap);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("  " + getIntent().getExtras().getString("car_data"));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Double.valueOf parses decimal strings such as "55.75"; a missing or non-numeric extra
        // throws here and aborts onCreate.
        latitude = Double.valueOf(getIntent().getExtras().getString("lat"));
        longitude = Double.valueOf(getIntent().getExtras().getString("lon"));


        preferences = new PrefsStore(getApplicationContext());

        // The renderer can draw as soon as initialize returns, so its view is inserted straight
        // into the container frame.
        if(preferences.getString("favorite_map").equals("1"))
        {
            mapProvider = new YandexMapRenderer("normal");
            mapProvider.initialize(getApplicationContext());
            ((FrameLayout) findViewById(R.id.fragment_map)).addView(mapProvider.getView());
        }
        else if(preferences.getString("favorite_map").equals("2")){

            mapProvider = new OsmMapRenderer();
            mapProvider.initialize(getApplicationContext());
            ((FrameLayout) findViewById(R.id.fragment_map)).addView(mapProvider.getView());
        }
        else if(preferences.getString("favorite_map").equals("3")) {
            // The Google renderer cannot draw until attachGoogleMap gives it the map in
            // onMapReady.
            mapProvider = new GoogleMapRenderer();

            // After a rotation the fragment manager has already restored the map.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance();
                FragmentTransaction mapFragmentTransaction = getSupportFragmentManager().beginTransaction();
                mapFragmentTransaction.add(R.id.fragment_map, mapFragment);
                mapFragmentTransaction.commit();
            }

            // The map arrives asynchronously through onMapReady, so the immediate centring below
            // is skipped for this choice.
            mapFragment.getMapAsync(this);

        }

        // Checked separately from the chain above, but the literals are distinct, so at most one
        // branch assigns the renderer.
        if(preferences.getString("favorite_map").equals("0"))
        {
            mapProvider = new YandexMapRenderer("narod");
            mapProvider.initialize(getApplicationContext());
            ((FrameLayout) findViewById(R.id.fragment_map)).addView(mapProvider.getView());

        }

        // Only renderers whose view is already live are centred and marked here; the Google path
        // does both in onMapReady.
        if(!preferences.getString("favorite_map").equals("3")) {

            mapProvider.setCenter(latitude, longitude);

            mapProvider.addMarker(latitude, longitude,  R.drawable.sos_map);
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // A fresh receiver on each start, paired with the unregister in onStop so it only runs
        // while the activity is visible.
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Latitude and longitude are read as doubles and bearing as a float; Bundle
                // returns 0 for any absent key.
                mapProvider.updateLocation(intent.getExtras().getDouble(AppConstants.keyGpsLat),
                        intent.getExtras().getDouble(AppConstants.keyGpsLon),
                        intent.getExtras().getFloat(AppConstants.keyBearingGps));
            }
        };

        registerReceiver(locationReceiver, new IntentFilter(AppConstants.actionOrder));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        unregisterReceiver(locationReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap gmap) {
        mapProvider.attachGoogleMap(getApplicationContext(), gmap);
        // Centers on the intent's coordinates, which the SOS marker also uses. This has to come
        // after attachGoogleMap.
        mapProvider.setCenter(latitude, longitude);

        // Uses the GoogleMap directly rather than mapProvider.addMarker, with the same SOS icon as
        // the other renderers; the marker cannot be dragged.
        gmap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.sos_map))
                .draggable(false));
    }
}
