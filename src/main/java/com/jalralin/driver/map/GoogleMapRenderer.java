/*
 * Draws the driver's map on a Google Maps instance passed to attachGoogleMap, which must run
 * before the other methods because it sets the map, the arrow marker and the line options they
 * use. updateLocation moves and turns that arrow. drawPoints drops lettered pins and starts a
 * GoogleRouteTask that fetches driving directions leg by leg off the UI thread, then draws them as
 * one polyline. drawRoute adds the driven track and a parking outline parsed from JSON.
 */
package com.jalralin.driver.map;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalralin.driver.R;
import com.jalralin.driver.helper.MapSettings;
import com.jalralin.driver.models.Parking;
import com.jalralin.driver.models.Route;
import com.jalralin.driver.util.DirectionsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapRenderer extends MapRenderer{
	GoogleMap map;	
	Marker marker;
	MapSettings settings;
	PolylineOptions polyline;
	PolygonOptions polygon;
	ArrayList<LatLng> points;
	Context context;
	int index = 0;

	@Override
	public void initialize(Context context) {		
	}
	
	@Override
	public void attachGoogleMap(Context context, GoogleMap map){
		this.map = map;
		this.context = context;
		
		// The arrow starts at 0,0 and stays there until the first updateLocation moves it.
		marker = map.addMarker(new MarkerOptions()
    							.position(new LatLng(0, 0))
    							.icon(BitmapDescriptorFactory.fromResource(R.drawable.arrow_day))
    							.draggable(false));
		
		settings = new MapSettings(context);
		
		map.getUiSettings().setCompassEnabled(false);
		// The polyline options live across calls, so every drawRoute appends to the points
		// already added. The polygon options are rebuilt on each drawRoute.
		polyline = new PolylineOptions().color(Color.parseColor("#0080FC"));
		points = new ArrayList<LatLng>();
		polygon = new PolygonOptions().strokeColor(Color.parseColor("#ff0000"));
		
		// A north-up setting turns off rotate gestures.
		if(settings.orientationNorth)
			map.getUiSettings().setRotateGesturesEnabled(false);
	}
	
	
	@Override
	public View getView() {
		return null;
	}
	@Override
	public void setCenter(double lat, double lon) {
		LatLng latlng = new LatLng(lat, lon);
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17));	
	}		
	
	@Override
	public void updateLocation(double lat, double lon, float angle) {
		try{
			marker.setPosition(new LatLng(lat, lon));
			marker.setRotation(angle);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void addMarker(double lat, double lon, int icon) {
	}
	
	@Override
	public void drawPoints(List<Map<String, Double>> items,
			int direction) {
		try{
			// Only five pin images exist, so a sixth item makes pins.get(5) throw; the catch below
			// swallows it, leaving the first five markers drawn and no route task started.
			List<Integer> pins = new ArrayList<Integer>();
			pins.add(R.drawable.zakaz_a);
			pins.add(R.drawable.zakaz_b);
			pins.add(R.drawable.zakaz_c);
			pins.add(R.drawable.zakaz_d);
			pins.add(R.drawable.zakaz_e);
			
			GoogleRouteTask task = new GoogleRouteTask();
			
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			
			int i = 0;
			for(Map<String, Double> item : items){
				// Each item must carry both "lat" and "lon"; a missing key unboxes null and
				// throws.
				points.add(new LatLng(item.get("lat"), item.get("lon")));
				map.addMarker(new MarkerOptions()
						    .position(new LatLng(item.get("lat"), item.get("lon")))
							.icon(BitmapDescriptorFactory.fromResource(pins.get(i))) 
							.draggable(false));
				i++;
			}						
			
			// executeOnExecutor exists from API 11; the thread pool lets this task run beside
			// other tasks instead of waiting in the serial queue.
			if(Build.VERSION.SDK_INT >= 11){
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{ points });
			}
			else{
				task.execute(new ArrayList[]{ points });
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
    public void drawRoute(List<Route> route, Parking parking){
    	// Only fixes with a positive speed are kept, and they are appended to the shared polyline
    	// options, so each call redraws the earlier track plus the new points.
    	for(Route r : route)
    		if(r.getSpeed() > 0)
    			polyline.add(new LatLng(r.getLatitude(), r.getLongitude()));
    	
    	map.addPolyline(polyline);
    	
    	// A malformed polygon only skips the parking outline, since the track is already drawn; a
    	// null parking throws out of this method, because only JSONException is caught.
    	try {
			JSONObject obj = new JSONObject(parking.getParkingPolygon());
			JSONArray out = obj.getJSONObject("parking_polygone").getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
			polygon = new PolygonOptions().strokeColor(Color.parseColor("#ff0000"));
			for(int i = 0; i < out.length(); i++){
				JSONArray pn = out.getJSONArray(i);
				// The first ring of coordinates stores longitude first, so a pair [37.6, 55.7]
				// becomes LatLng(55.7, 37.6).
				polygon.add(new LatLng(pn.getDouble(1), pn.getDouble(0)));
			}
			map.addPolygon(polygon);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public void clear(){
		// GoogleMap.clear also removes the arrow made in attachGoogleMap, while the polyline field
		// keeps its points for the next drawRoute.
		map.clear();
	}
	
	class GoogleRouteTask extends AsyncTask<ArrayList<LatLng>, Integer, Void>{
		ArrayList<LatLng> points;
		PolylineOptions polyline;
		
		@Override 
		protected Void doInBackground(ArrayList<LatLng>... params){		
			polyline = new PolylineOptions().color(Color.parseColor("#0080FC"));
			
			// With n points there are n-1 legs, so fewer than two points give an empty line; a
			// failing leg is printed and skipped while later legs are still fetched.
			for(int index = 0; index < (params[0].size() - 1); index++){
				try {
					DirectionsClient directionsClient = new DirectionsClient();
						
					org.w3c.dom.Document json = directionsClient.fetchDirections(params[0].get(index), params[0].get(index + 1), "driving");
					points = directionsClient.parseSteps(json);
					for(int i = 0; i < points.size(); i++)
						polyline.add(points.get(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
            	map.addPolyline(polyline);
            }catch(Exception e) {
    			e.printStackTrace();
    		}
        }		
	}
}
