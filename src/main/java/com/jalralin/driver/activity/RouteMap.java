/*
 * Displays an order's routes on the map provider that favorite_map selects. onCreate picks a
 * MapRenderer for that provider, places its view or map fragment in the fragment_map container,
 * and loads the order's routes from the order_id extra. For Google Maps, getMapAsync calls
 * onMapReady. That method attaches the GoogleMap, centres on the first route point and draws the
 * routes with the base polygon of the service given by the service_id extra.
 */
package com.jalralin.driver.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.jalralin.driver.R;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.map.GoogleMapRenderer;
import com.jalralin.driver.map.MapRenderer;
import com.jalralin.driver.map.OsmMapRenderer;
import com.jalralin.driver.map.YandexMapRenderer;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Parking;
import com.jalralin.driver.models.Route;
import com.jalralin.driver.models.Service;

import java.util.ArrayList;
import java.util.List;

public class RouteMap extends AppCompatActivity
		implements OnMapReadyCallback {

	/**
	 * Filled at the end of onCreate and read by onMapReady; an empty list leaves the map undrawn
	 * at its default position.
	 */
	List<Route> routes;

	PrefsStore prefs;

	MapRenderer mapWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new PrefsStore(getApplicationContext());

		this.setTheme(Integer.valueOf(prefs.getString("theme")));
		this.setContentView(R.layout.activity_routemap);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("  " + getString(R.string.title_toolbar_routemap));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// "1" and "0" both use YandexMapRenderer with different mode strings, "2" uses OSM and "3"
		// uses Google; the "0" check is a separate if after this chain rather than another
		// else-if.
		if (prefs.getString("favorite_map").equals("1")) {

			// Non-Google renderers build their own View after initialize, and that View is added
			// to the fragment_map container.
			mapWrapper = new YandexMapRenderer("normal");
			mapWrapper.initialize(getApplicationContext());
			FrameLayout fl = findViewById(R.id.fragment_map);
			fl.addView(mapWrapper.getView());
		}
		else if (prefs.getString("favorite_map").equals("2")) {
			mapWrapper = new OsmMapRenderer();
			mapWrapper.initialize(getApplicationContext());
			FrameLayout fl = findViewById(R.id.fragment_map);
			fl.addView(mapWrapper.getView());
		}

		else if (prefs.getString("favorite_map").equals("3")) {
			mapWrapper = new GoogleMapRenderer();

			SupportMapFragment mapFragment;
			// A fragment already in the container is reused, for example one the fragment manager
			// restores after recreation, so a second map is not stacked on top.
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
			if (mapFragment == null) {
				mapFragment = SupportMapFragment.newInstance();

				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.fragment_map, mapFragment);
				fragmentTransaction.commit();
			}
			// This branch never calls initialize; the renderer gets its map later through
			// attachGoogleMap in onMapReady.
			mapFragment.getMapAsync(this);
		}
		if (prefs.getString("favorite_map").equals("0")) {

			mapWrapper = new YandexMapRenderer("narod");
			mapWrapper.initialize(getApplicationContext());
			FrameLayout fl = findViewById(R.id.fragment_map);
			fl.addView(mapWrapper.getView());
		}
		
		routes = new ArrayList<Route>();
		// Expects the launching intent to carry a long order_id extra; getExtras() must not return
		// null.
		routes = Order.findRoutes(Order.findById(getIntent().getExtras().getLong("order_id")));
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		mapWrapper.attachGoogleMap(getApplicationContext(), googleMap);

		if (routes.size() > 0) {
			mapWrapper.setCenter(routes.get(0).getLatitude(), routes.get(0).getLongitude());
			// Draws all routes together with the base parking polygon of the service from the
			// service_id extra, which the intent must also carry.
			mapWrapper.drawRoute(routes, Parking.findBasePolygon(Service.findById(getIntent().getExtras().getLong("service_id"))));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {

			case android.R.id.home:
				onBackPressed();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}
}
