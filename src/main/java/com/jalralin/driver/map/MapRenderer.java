/*
 * Defines what a map backend offers the driver screens: setup, the view to show, centering, moving
 * the location arrow, pins with a directions route, a driven track with a parking area, and
 * clearing. The Google backend uses attachGoogleMap, and the OSM backend uses initialize and
 * getView.
 */
package com.jalralin.driver.map;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.jalralin.driver.models.Parking;
import com.jalralin.driver.models.Route;

import java.util.List;
import java.util.Map;

public abstract class MapRenderer {
	public abstract void attachGoogleMap(Context context, GoogleMap map);
	public abstract void initialize(Context context);	
	public abstract View getView();	
	public abstract void setCenter(double lat, double lon);
	public abstract void updateLocation(double lat, double lon, float angle);	
	public abstract void addMarker(double lat, double lon, int icon);
	public abstract void drawPoints(List<Map<String, Double>> items, 
			int direction);
	public abstract void drawRoute(List<Route> route, Parking parking);
	public abstract void clear();
}
