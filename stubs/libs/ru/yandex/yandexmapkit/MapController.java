package ru.yandex.yandexmapkit;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Part of the Yandex MapKit stand-in: the centre, zoom, layer and overlays of one MapView. Points
 * go to the screen by the Web Mercator projection with 256-pixel tiles.
 */
public class MapController {

    private final MapView mapView;
    private final OverlayManager overlayManager = new OverlayManager(this);
    private final MapRotator mapRotator = new MapRotator();
    /** The layers in the order the app picks them by index. */
    private final List<MapLayer> layers = Arrays.asList(new MapLayer("map"), new MapLayer("satellite"), new MapLayer("narod"));
    private MapLayer layer = layers.get(0);
    private GeoPoint center = new GeoPoint(0, 0);
    private float zoom = 10;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public Context getContext() {
        return mapView.getContext();
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public MapRotator getMapRotator() {
        return mapRotator;
    }

    public List<MapLayer> getListMapLayer() {
        return layers;
    }

    public void setCurrentMapLayer(MapLayer layer) {
        this.layer = layer;
        notifyRepaint();
    }

    public void setZoomCurrent(float zoom) {
        this.zoom = zoom;
        notifyRepaint();
    }

    /**
     * Sets the centre at once and only asks for a repaint, whereas the Yandex MapKit method of
     * this name moves the map there with an animation.
     */
    public void setPositionAnimationTo(GeoPoint center) {
        this.center = center;
        notifyRepaint();
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        double scale = 256 * Math.pow(2, zoom);
        return new ScreenPoint((float) ((x(point) - x(center)) * scale + mapView.getWidth() / 2.0),
                (float) ((y(point) - y(center)) * scale + mapView.getHeight() / 2.0));
    }

    private static double x(GeoPoint point) {
        return (point.getLon() + 180) / 360;
    }

    private static double y(GeoPoint point) {
        double lat = Math.toRadians(point.getLat());
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }

    public void notifyRepaint() {
        mapView.postInvalidate();
    }
}
