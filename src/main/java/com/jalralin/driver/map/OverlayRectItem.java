/*
 * Carries a route's geographic points and their current screen positions; OverlayRect fills
 * screenPoints before drawing, and RectRender reads them.
 */
package com.jalralin.driver.map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class OverlayRectItem extends OverlayItem{
	ArrayList<GeoPoint> points;
	ArrayList<ScreenPoint> screenPoints;
	
	public OverlayRectItem(GeoPoint pos, Drawable drawable) {
		super(pos, drawable);
		points = new ArrayList<GeoPoint>();
		screenPoints = new ArrayList<>();
	}
}
