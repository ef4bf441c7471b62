/*
 * Shows the recorded route of one order as a line on a Google map. onCreate loads the order from
 * the int orderID extra. onStart sets up the map renderer and map fragment once and asks for the
 * map asynchronously. onMapReady attaches the renderer, points the camera at a fixed spot and
 * draws every stored route point in order. After the map has loaded, it fits the camera to the
 * route's bounds.
 */
package com.jalralin.driver;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalralin.driver.map.GoogleMapRenderer;
import com.jalralin.driver.map.MapRenderer;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Route;

import java.util.List;

public class TrackingResultActivity extends BaseActivity implements OnMapReadyCallback {
	// ----------------------------FIELDS--------------------------------------------------

	int orderId;
	Order order;
	PolylineOptions polyline;
	GoogleMap map;
	MapRenderer mapRenderer;

	// ----------------------------ACTIVITY-LIFECYCLE--------------------------------------------------

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracking);
		orderId = getIntent().getExtras().getInt("orderID");
		order = Order.findById((long) orderId);
	}

	@Override public void onStart() {
		super.onStart();
		// onStart runs again whenever the activity returns to the foreground; a non-null renderer
		// marks that the map was already set up.
		if (mapRenderer != null) return;
		mapRenderer = new GoogleMapRenderer();
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
		// The fragment is created and added only if the container holds none yet. getMapAsync is
		// then called on whichever instance was found or created.
		if (mapFragment == null) {
			mapFragment = SupportMapFragment.newInstance();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.fragment_map, mapFragment);
			transaction.commit();
		}
		mapFragment.getMapAsync(this);
	}

	// ----------------------------PUBLIC-METHODS--------------------------------------------------

	@Override public void onMapReady(GoogleMap map) {
		mapRenderer.attachGoogleMap(getApplicationContext(), map);
		this.map = map;

		// The camera first moves to these fixed coordinates at zoom 17, then to the route once the map has loaded.
		LatLng gpsCurrent = new LatLng(56.844219, 53.242045);

		map.animateCamera(CameraUpdateFactory.newLatLngZoom(gpsCurrent, 17));

		List<Route> routes = Order.findRoutes(order);
		Log.i("ROUTES_SIZE", String.valueOf(routes.size()));
		// With no route points nothing is drawn and the camera stays at the fixed spot. This check
		// also keeps LatLngBounds.Builder.build from being called with no points, which throws.
		if(routes.size() > 0) {
			polyline = new PolylineOptions().color(Color.parseColor("#0080FC"));
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

			for(Route route : routes) {
				Log.i("ORDER", String.valueOf(route.getSpeed()));
				Log.i("ORDER", String.valueOf(route.getLatitude()));
				Log.i("ORDER", String.valueOf(route.getLongitude()));
				polyline.add(new LatLng(route.getLatitude(), route.getLongitude()));
				boundsBuilder.include(new LatLng(route.getLatitude(), route.getLongitude()));
			}

			map.addPolyline(polyline);
			final LatLngBounds bounds = boundsBuilder.build();
			// newLatLngBounds needs a laid-out map, so the fit waits for the loaded callback.
			// Padding 0 lets the outermost points touch the map edges.
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override public void onMapLoaded() {
					TrackingResultActivity.this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
				}
			});
		}
	}
}
