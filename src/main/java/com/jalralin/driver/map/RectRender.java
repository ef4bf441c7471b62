/*
 * Strokes a 6 px anti-aliased line through an OverlayRectItem's screen points in order, using the
 * Paint default colour. With no points it draws nothing, and any other item type fails the cast.
 */
package com.jalralin.driver.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class RectRender implements IRender{
	@Override
	public void draw(Canvas canvas, OverlayItem item) {
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6.0f);
		
		OverlayRectItem ritem = (OverlayRectItem)item;
		
		Path path = new Path();		
		
		// A single point only moves the pen, so nothing visible is drawn.
		if(ritem.screenPoints == null) return;
		if(ritem.screenPoints.size() > 0){
			ScreenPoint start = ritem.screenPoints.get(0);
			path.moveTo(start.getX(), start.getY());
		}else{
			return;
		}
		
		for(int i = 1; i < ritem.screenPoints.size(); i ++){
			ScreenPoint p = ritem.screenPoints.get(i);
			path.lineTo(p.getX(), p.getY());
		}
		
		canvas.drawPath(path, paint);		
	}
}
