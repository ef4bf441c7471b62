/*
 * A Yandex MapKit overlay that draws a route as a line. The constructor copies each route point
 * into one OverlayRectItem, prepareDraw projects those geo points to screen points before every
 * draw, and RectRender strokes the line through them.
 */
package com.jalralin.driver.map;

import android.content.Context;

import com.jalralin.driver.models.Route;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayRect extends Overlay {
	RectRender renderer;
	MapController mapController;
	OverlayRectItem item;
	Context context;
	
	public OverlayRect(MapController mapController, List<Route> routes) {
		super(mapController);
		this.mapController = mapController;
		this.context = mapController.getContext();
		
		renderer = new RectRender();
		setIRender(renderer);
		
		item = new OverlayRectItem(new GeoPoint(0, 0), context.getResources().getDrawable(android.R.drawable.btn_star));
		
		for(Route r : routes){
			item.points.add(new GeoPoint(r.getLatitude(), r.getLongitude()));
		}
		
		addOverlayItem(item);
	}

	@Override
	public List<OverlayItem> prepareDraw(){
		List<OverlayItem> items = new ArrayList<>();
		// Screen points are recomputed on each draw so the line follows panning and zooming;
		// clearing first stops them piling up.
		item.screenPoints.clear();		
		for(GeoPoint p : item.points){
			item.screenPoints.add(mapController.getScreenPoint(p));
		}		
		items.add(item);
		return items;
	}

	@Override
	public int compareTo(Object arg0) {
		return 0;
	}
}
