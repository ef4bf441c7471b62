/*
 * Renders the driver map with an osmdroid MapView. initialize must be called first: it creates the
 * view, sets zoom 17 and loads settings, and getView then returns that view for the caller to
 * place on screen. updateLocation swaps the arrow marker and recenters now and then. drawPoints
 * puts letter pins on the stops and starts a RouteTask that fetches driving directions in the
 * background and adds them as a path overlay. attachGoogleMap and drawRoute do nothing here.
 */
package com.jalralin.driver.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.jalralin.driver.R;
import com.jalralin.driver.helper.MapSettings;
import com.jalralin.driver.models.Parking;
import com.jalralin.driver.models.Route;
import com.jalralin.driver.util.DirectionsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

public class OsmMapRenderer extends MapRenderer{
	MapView mapView;
	MapController controller;
	MapSettings settings;
	Context context;
	private String[] labels = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
	int updateCount = 0;
	Marker marker;
	
	@Override
	public void initialize(Context context) {
		mapView = new MapView(context, null);
		controller = (MapController)mapView.getController();	
		this.context = context;;

		mapView.getController().setZoom(17);
		mapView.setBuiltInZoomControls(true);
		
		settings = new MapSettings(context);
	}
	
	@Override
	public void attachGoogleMap(Context context, GoogleMap map) {
		
	}
	
	@Override
	public View getView() {
		return mapView;
	}	

	@Override
	public void setCenter(double lat, double lon) {
		mapView.getController().setCenter(new GeoPoint(lat, lon));
		mapView.getController().setZoom(17);
	}

	@Override
	public void updateLocation(double lat, double lon, float angle) {
		try{
			// The previous arrow is removed and a fresh marker is built on each call, so this
			// method keeps at most one arrow in the overlays.
			mapView.getOverlays().remove(marker);
			
			Drawable drawable = context.getResources().getDrawable(R.drawable.arrow_day);
			
			marker = new Marker(mapView);
			
			marker.setPosition(new GeoPoint(lat, lon));
			marker.setIcon(drawable);
			marker.setRotation(angle);
			
			mapView.getOverlays().add(marker);
			mapView.invalidate();
			
			// Counting from 0, the 11th call finds 10, recenters and resets to 0, and the
			// increment below makes it 1. After that, every 10th call (the 21st, the 31st)
			// recenters again.
			if(updateCount >= 10){
				mapView.getController().setCenter(new GeoPoint(lat, lon));
				mapView.getController().setZoom(17);
				updateCount = 0;
			}
			
			updateCount++;
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void addMarker(double lat, double lon, int icon) {
		Marker marker = new Marker(mapView);
		
		marker.setPosition(new GeoPoint(lat, lon));
		marker.setIcon(context.getResources().getDrawable(icon));
		
		mapView.getOverlays().add(marker);
		mapView.invalidate();
	}	

	@Override
	public void clear() {
		// This also drops the arrow and any route path; the next updateLocation adds a new arrow.
		mapView.getOverlays().clear();
	}
	
	@Override
	public void drawPoints(List<Map<String, Double>> items, 
			int direction) {
		try{
			List<Bitmap> pins = new ArrayList<Bitmap>();
			
			for(String label : labels)
				pins.add(createLabelBitmap(context, R.drawable.pin_empty, label));
			
			RouteTask task = new RouteTask();
			
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			
			int i = 0;
			for(Map<String, Double> item : items){
				// Direction 0 uses only the first two items: item 0 is the route start with no
				// pin, and item 1 gets pin A and is the route end. Later items match no case and
				// are ignored.
				if(direction == 0){
					switch(i){
						case 0:
							points.add(new LatLng(item.get("lat"), item.get("lon")));
							break;
						case 1:
							points.add(new LatLng(item.get("lat"), item.get("lon")));
							BitmapDrawable img = new BitmapDrawable(context.getResources(), pins.get(0));
							
							Marker marker = new Marker(mapView);
							marker.setPosition(new GeoPoint(item.get("lat"), item.get("lon")));
							marker.setIcon(img);
							mapView.getOverlays().add(marker);
							mapView.invalidate();						
							break;
					
					}
				}
				else{
					// Otherwise item 0 is skipped entirely, and i must be bumped here because
					// continue bypasses the increment at the bottom.
					if(i == 0){
						i++;
						continue;
					}
					
					points.add(new LatLng(item.get("lat"), item.get("lon")));
					// Item i gets letter i-1, so for [current, p1, p2] p1 is A, p2 is B, and the
					// route runs from p1 to p2. A 28th item asks for pins.get(26) and throws, and
					// the catch ends the loop with no route task.
					BitmapDrawable img = new BitmapDrawable(context.getResources(), pins.get(i - 1));
					
					Marker marker = new Marker(mapView);
					marker.setPosition(new GeoPoint(item.get("lat"), item.get("lon")));
					marker.setIcon(img);
					mapView.getOverlays().add(marker);
					mapView.invalidate();
				}
							
				i++;
			}						
			
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{ points });
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void drawRoute(List<Route> route, Parking parking){
		
	}
	
	/** 
	 * Функция для создания маркера с буквой
	 * **/
	private Bitmap createLabelBitmap(Context context, int baseResource, String label){
		Resources resource = context.getResources();
		// Density scales the text size: 18 at density 2.0 gives 36 px.
		float scale = resource.getDisplayMetrics().density;
		
		Bitmap bitmap = BitmapFactory.decodeResource(resource, baseResource);
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		
        // set default bitmap config if none
        if(bitmapConfig == null)
            bitmapConfig = Bitmap.Config.ARGB_8888;
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);
        
        Canvas canvas = new Canvas(bitmap);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(this.context.getResources().getColor(R.color.white));
        // text size in pixels
        paint.setTextSize((int) (18 * scale));
        // draw the label onto the pin
        Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
        // Dividing by 2.2 rather than 2 shifts the letter left of centre: a 60 px pin with 20 px
        // text gives x about 18.2 instead of 20.
        float x = (bitmap.getWidth() - bounds.width()) / 2.2f;
        int height = bitmap.getHeight();
        
        // The baseline sits above mid-height: an 80 px pin with 20 px text puts it at 40 where
        // centring would use 50, placing the letter in the pin's upper part.
        canvas.drawText(label, x, (bounds.height() + height) / 2.5f, paint);

        return bitmap;
	}
	
	class RouteTask extends AsyncTask<ArrayList<LatLng>, Integer, Void>{
		ArrayList<LatLng> points;
		List<Route> routes;
		PathOverlay path;
		
		@Override 
		protected Void doInBackground(ArrayList<LatLng>... params){		
			routes = new ArrayList<Route>();
			path = new PathOverlay(Color.BLUE, context);
			
			// The blue path gathers every leg's points in order; empty or single-point input gives
			// no legs, and a failing leg is printed and skipped.
			for(int index = 0; index < (params[0].size() - 1); index++){
				try {
					DirectionsClient directionsClient = new DirectionsClient();
						
					org.w3c.dom.Document json = directionsClient.fetchDirections(params[0].get(index), params[0].get(index + 1), "driving");
					points = directionsClient.parseSteps(json);
					for(int i = 0; i < points.size(); i++){
							
						path.addPoint(new GeoPoint(points.get(i).latitude, points.get(i).longitude));						
					}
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
            	// Runs on the UI thread once all legs are fetched, so the overlay list is changed
            	// there.
            	mapView.getOverlays().add(path);
            }catch(Exception e) {
    			e.printStackTrace();
    		}
        }		
	}
}
