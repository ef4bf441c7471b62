package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Stand-in for osmbonuspack's Marker (the library is not served): an overlay on an osmdroid
 * MapView that draws its icon centred at its position, turned clockwise by its rotation in
 * degrees.
 */
public class Marker extends Overlay {

    private GeoPoint position;
    private Drawable icon;
    private float rotation;
    private final Point point = new Point();

    public Marker(MapView mapView) {
        super(mapView.getContext());
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || icon == null || position == null) {
            return;
        }
        mapView.getProjection().toPixels(position, point);
        int halfWidth = icon.getIntrinsicWidth() / 2;
        int halfHeight = icon.getIntrinsicHeight() / 2;
        icon.setBounds(point.x - halfWidth, point.y - halfHeight, point.x + halfWidth, point.y + halfHeight);
        canvas.save();
        canvas.rotate(rotation, point.x, point.y);
        icon.draw(canvas);
        canvas.restore();
    }
}
