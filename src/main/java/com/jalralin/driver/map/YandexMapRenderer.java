/*
 * Renders the driver map with the Yandex MapKit view. initialize builds the view, one shared
 * overlay and a car marker, and must run before the rest, whose work relies on the fields it sets.
 * Location updates move the car marker inside that overlay, and addMarker and drawPoints add more
 * items to it. drawPoints also starts a background task that requests driving directions between
 * the chosen points and adds the resulting path as a separate overlay once the task finishes.
 */
package com.jalralin.driver.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class YandexMapRenderer extends MapRenderer {

    MapView mapView;
    MapSettings helper;

    OverlayItem carMarker;
    /**
     * The single overlay that holds the car marker, the plain markers and the order pins. It is
     * handed to the overlay manager again after each change.
     */
    Overlay overlay;
    MapController mapController;
    OverlayManager overlayManager;
    /**
     * Fixed at construction. Only the value "narod" changes anything, by switching the map layer
     * in initialize.
     */
    String mapType;
    Context context;

    /**
     * Pin labels in order. drawPoints renders one pin per letter, so labels run from "A" to "Z"
     * only.
     */
    private String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public YandexMapRenderer(String mapType) {
        this.mapType = mapType;
    }

    @Override
    public void initialize(Context context) {

        this.context = context;

        mapView = new MapView(context, "YOUR_YANDEX_MAPKIT_API_KEY");
        mapController = mapView.getMapController();
        // Starts at zoom level 17, the same level that setCenter returns to.
        mapController.setZoomCurrent(17);
        mapController.getMapRotator().a(true);

        // For "narod" the third entry in the controller's layer list becomes current, which needs
        // that list to hold at least three layers.
        if (mapType.equals("narod")) {
            List layers = mapView.getMapController().getListMapLayer();
            mapView.getMapController().setCurrentMapLayer((MapLayer) layers.get(2));
        }

        overlay = new Overlay(mapController);

        overlayManager = mapController.getOverlayManager();
        overlayManager.getMyLocation().setEnabled(false);

        // The car marker sits at latitude 0, longitude 0 until the first updateLocation moves it.
        carMarker = new OverlayItem(new GeoPoint(0, 0), context.getResources().getDrawable(R.drawable.arrow_day));

        // Add the overlay to the MapView through the OverlayManager
        overlay.addOverlayItem(carMarker);
        overlayManager.addOverlay(overlay);

        helper = new MapSettings(context);
    }

    @Override
    public void attachGoogleMap(Context context, GoogleMap googleMap) {

    }

    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public void setCenter(double lat, double lon) {
        // Animates to the point and resets the zoom to 17, so any zoom the user chose is
        // discarded.
        mapView.getMapController().setPositionAnimationTo(new GeoPoint(lat, lon));
        mapController.setZoomCurrent(17);
    }

    @Override
    public void updateLocation(double lat, double lon, float bearing) {

        try {

            // The position refresh takes the marker out of the overlay, moves it, puts it back and
            // then hands the overlay to the manager again. Any failure is only printed.
            overlay.removeOverlayItem(carMarker);

            carMarker.setGeoPoint(new GeoPoint(lat, lon));

            overlay.addOverlayItem(carMarker);
            overlayManager.addOverlay(overlay);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void addMarker(double lat, double lon, int drawable) {
        overlay.addOverlayItem(new OverlayItem(new GeoPoint(lat, lon), context.getResources().getDrawable(drawable)));
        overlayManager.addOverlay(overlay);
    }

    /**
     * Pins and route points depend on workShiftMode. In mode 0 the first point joins the route
     * without a pin, the second is routed and pinned "A", and later points are ignored. In any
     * other mode the first point is skipped entirely and each later one is pinned and routed.
     * Points P0, P1 and P2 then give pin "A" on P1 and "B" on P2, with one leg between them.
     */
    @Override
    public void drawPoints(List<Map<String, Double>> orderPoints, int workShiftMode) {

        try {
            int counter = 0;
            List<Bitmap> drawables = new ArrayList<>();
            for (String letter : letters) {
                drawables.add(makeLabeledPin(context, R.drawable.pin_empty, letter));
            }

            RouteTask rt = new RouteTask();
            ArrayList<LatLng> points = new ArrayList<>();

            for (Map<String, Double> point : orderPoints) {

                if (workShiftMode == 0) {

                    switch (counter) {
                        case 0:
                            points.add(new LatLng(point.get("lat"), point.get("lon")));
                            break;
                        case 1:

                            points.add(new LatLng(point.get("lat"), point.get("lon")));

                            overlay.addOverlayItem(new OverlayItem(
                                    new GeoPoint(point.get("lat"), point.get("lon")),
                                    new BitmapDrawable(context.getResources(), drawables.get(counter - 1))
                            ));

                            break;
                    }

                } else {

                    if (counter != 0) {

                        points.add(new LatLng(point.get("lat"), point.get("lon")));

                        overlay.addOverlayItem(new OverlayItem(
                                new GeoPoint(point.get("lat"), point.get("lon")),
                                new BitmapDrawable(context.getResources(), drawables.get(counter - 1))
                        ));

                    }

                }

                counter++;

            }

            // The overlay is handed over once, after all pins are added. An exception earlier in
            // the loop skips both this step and the route task.
            overlayManager.addOverlay(overlay);

            // Directions requests run on the thread pool so that network calls stay off the UI
            // thread. The path is drawn in onPostExecute.
            rt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, points);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void drawRoute(List<Route> routes, Parking parking) {

    }

    /**
     * Decodes the drawable, copies it into a mutable bitmap so a Canvas can draw on it, and writes
     * the label in white. The divisors place the text off-centre: for a 60 × 80 px pin and a 20 ×
     * 26 px label, x = 40 / 2.2 ≈ 18.2 and y = 106 / 2.5 = 42.4, left of and above the centred
     * (20, 53).
     */
    private Bitmap makeLabeledPin(Context context, int res, String text) {
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap bitmap = BitmapFactory.decodeResource(resources, res);
        Bitmap.Config bitmapConfig = bitmap.getConfig();

        // Some decoded bitmaps report no config. ARGB_8888 is used in that case so that copy() has
        // a format.
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(this.context.getResources().getColor(R.color.white));
        paint.setTextSize((int) (18 * scale));

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float x = (bitmap.getWidth() - bounds.width()) / 2.2f;
        float y = (bitmap.getHeight() + bounds.height()) / 2.5f;

        canvas.drawText(text, x, y, paint);

        return bitmap;
    }

    /**
     * Requests driving directions once per pair of consecutive points and collects every returned
     * point into routes, which drawRoute passes to a single OverlayRect. A failed leg is printed
     * and skipped. With fewer than two points no request is made, and an overlay with no points is
     * added.
     */
    class RouteTask extends AsyncTask<ArrayList<LatLng>, Void, Void> {

        ArrayList<LatLng> points;
        List<Route> routes;

        @Override
        protected void onPostExecute(Void aVoid) {
            drawRoute(aVoid);
        }

        @Override
        protected Void doInBackground(ArrayList<LatLng>... req) {
            return buildRoute(req);
        }

        protected Void buildRoute(ArrayList<LatLng>... req) {

            routes = new ArrayList<>();

            for (int i = 0; i < req[0].size() - 1; i++) {
                try {
                    DirectionsClient dr = new DirectionsClient();
                    org.w3c.dom.Document jsonData = dr.fetchDirections(req[0].get(i), req[0].get(i + 1), "driving");
                    // points is overwritten for each leg, and only routes accumulates across legs.
                    points = dr.parseSteps(jsonData);

                    for (int j = 0; j < points.size(); j++) {
                        routes.add(new Route(points.get(j).latitude, points.get(j).longitude));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;

        }

        protected void drawRoute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                OverlayRect orect = new OverlayRect(mapController, routes);
                mapController.getOverlayManager().addOverlay(orect);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void clear() {

    }

}
