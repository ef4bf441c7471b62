/*
 * Shows the current order on a Google map inside a map fragment and keeps a car marker following
 * location events. When the map is ready, and again on each route-change event, loadOrderMarkers
 * clears the map, reads the order's points from its address JSON and pins them with letter labels.
 * It then starts a background task that fetches driving directions and draws them as one polyline.
 * Location events move or recreate the car marker, rotate it to the bearing and periodically
 * recentre the camera. The fragment listens on the event bus for as long as its view exists.
 */
package com.jalralin.driver.map.googlemap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.events.LocationEvent;
import com.jalralin.driver.events.OrderRouteChangedEvent;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.util.DirectionsClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    /**
     * Holds the last driver position as "lat"/"lon" strings. They are read both for the initial
     * camera and as the route start in mode 0.
     */
    private PrefsStore prefs;

    private View view;
    private GoogleMap googleMap;
    private Marker carMarker;
    /**
     * The task drawing the route for the current pins. It is kept so that a reload can cancel it
     * before it draws onto a cleared map.
     */
    private PolylineTask polylineTask;
    private Driver driver;

    /**
     * Keys read from the address JSON and, by position, the pin labels, so an order can show at
     * most 26 points.
     */
    private String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Order status copied from the host activity on each reload. A value of 0 selects the
     * single-leg route.
     */
    public int workShiftMode;

    public static GoogleMapFragment newInstance() {
        return new GoogleMapFragment();
    }

    /**
     * Counts location events between camera recentrings.
     */
    int moveCounter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered here and unregistered in onDestroyView, so events reach the fragment only
        // while it has a view.
        EventBus.getDefault().register(this);

        prefs = new PrefsStore(getActivity().getApplicationContext());

        getMapAsync(this);

        // Requires a "driver_id" argument. The driver found here selects the order that
        // loadOrderMarkers reads.
        driver = Driver.findById(getArguments().getLong("driver_id"));

        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;

        this.disableCompass();
        this.loadOrderMarkers();

        // Skipped while no position has been stored. Otherwise it zooms to 17 on the saved
        // position and expects "lon" to parse as a number too.
        if (prefs.getString("lat").length() > 0) {
            this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(
                            Double.valueOf(prefs.getString("lat")),
                            Double.valueOf(prefs.getString("lon"))
                    ), 17));
        }

    }

    private void disableCompass() {
        googleMap.getUiSettings().setCompassEnabled(false);
    }

    private void loadOrderMarkers() {

        // clear() also removes the car marker, so callers must reset carMarker afterwards. The
        // OrderRouteChangedEvent handler does this.
        this.googleMap.clear();
        // Cancelling the previous task keeps its polyline from landing on the newly cleared map.
        if (polylineTask != null) {
            polylineTask.cancel(true);
            polylineTask = null;
        }

        final List<Map<String, Double>> routePoints = new ArrayList<>();

        try {

            // The address is a JSON object keyed by letter, and each entry holds lat and lon as
            // strings.
            JSONObject address = new JSONObject(CurOrder.findByDriver(driver).getAddress());

            // Missing letters are skipped, so the list stays compact. An address with A, B and D
            // yields three points, and the D point is pinned "C" because labels follow list
            // position rather than the key.
            for (String letter : letters) {

                try {

                    routePoints.add(new HashMap<String, Double>() {{
                        put("lat", Double.valueOf(address.getJSONObject(letter).getString("lat")));
                        put("lon", Double.valueOf(address.getJSONObject(letter).getString("lon")));
                    }});

                } catch (JSONException | NullPointerException e) {
                    // the order has no point under this letter
                }

            }

            // Requires the host activity to be a WorkShiftActivity. Because the status is read
            // after the points, a failed address parse leaves the previous workShiftMode in place.
            workShiftMode = ((WorkShiftActivity) getActivity()).getOrderStatus();

            if (this.googleMap != null) {

                try {

                    List<Bitmap> drawables = new ArrayList<>();
                    for (String letter : letters) {
                        drawables.add(makeLabeledPin(getActivity().getApplicationContext(), R.drawable.pin_empty, letter));
                    }

                    PolylineTask pt = new PolylineTask();
                    ArrayList<LatLng> points = new ArrayList<>();

                    int counter = 0;
                    for (Map<String, Double> point : routePoints) {

                        // Mode 0 routes from the stored driver position to the first point only,
                        // pins it "A", and leaves the loop. With no stored position yet, only the
                        // pin is drawn.
                        if (workShiftMode == 0) {

                            try {
                                points.add(new LatLng(Double.valueOf(prefs.getString("lat")), Double.valueOf(prefs.getString("lon"))));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            points.add(new LatLng(point.get("lat"), point.get("lon")));

                            this.googleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(point.get("lat"), point.get("lon")))
                                    .icon(BitmapDescriptorFactory.fromBitmap(
                                            drawables.get(counter)
                                    ))
                                    .draggable(false)
                            );

                            break;

                        } else {

                            // In any other mode every point is pinned and routed in order, so
                            // three points give pins A, B and C and two legs.
                            points.add(new LatLng(point.get("lat"), point.get("lon")));

                            this.googleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(point.get("lat"), point.get("lon")))
                                    .icon(BitmapDescriptorFactory.fromBitmap(
                                            drawables.get(counter)
                                    ))
                                    .draggable(false)
                            );

                        }

                        counter++;

                    }

                    // Stored before execution so that the next reload can cancel it.
                    polylineTask = pt;
                    pt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, points);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Log.d("GOOGLE", "false");
            }

        } catch (JSONException | NullPointerException | NumberFormatException e) {
            // A parse failure or null here is printed after the map was already cleared, so the
            // map is left without pins or route.
            e.printStackTrace();
        }

    }

    @Subscribe
    public void onEvent(final OrderRouteChangedEvent markerEvent) {

        // Event-bus delivery may run on another thread, while map objects must be changed on the
        // UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadOrderMarkers();
                // With the reference gone, the next LocationEvent builds a fresh car marker.
                carMarker = null;
            }
        });

    }

    /**
     * Makes one directions request per pair of consecutive points into a single polyline. A failed
     * leg is logged and skipped, so the line jumps straight across it. A task replaced by a later
     * reload is cancelled and draws nothing.
     */
    class PolylineTask extends AsyncTask<ArrayList<LatLng>, Void, Void> {

        /**
         * Overwritten for each leg; only polyline accumulates across legs.
         */
        ArrayList<LatLng> points;
        PolylineOptions polyline;

        @Override
        protected void onPostExecute(Void aVoid) {
            drawRoute(aVoid);
        }

        @Override
        protected Void doInBackground(ArrayList<LatLng>... req) {
            return buildRoute(req);
        }

        protected Void buildRoute(ArrayList<LatLng>... req) {

            polyline = new PolylineOptions()
                    .color(Color.parseColor("#0080FC"));

            // Legs run from each point to the next. Mode 0 with a stored position has two points
            // and makes one request, while four pinned points make three.
            for (int i = 0; i < req[0].size() - 1; i++) {
                try {
                    DirectionsClient dr = new DirectionsClient();
                    org.w3c.dom.Document jsonData = dr.fetchDirections(req[0].get(i), req[0].get(i + 1), "driving");
                    points = dr.parseSteps(jsonData);

                    for (int j = 0; j < points.size(); j++) {
                        polyline.add(points.get(j));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;

        }

        protected void drawRoute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Adds whatever was collected. With fewer than two points the polyline has no
            // vertices.
            if (googleMap != null) {

                try {
                    googleMap.addPolyline(polyline);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Same labelled-pin drawing as YandexMapRenderer.makeLabeledPin: text size 18 × density, e.g.
     * 36 px at density 2.0.
     */
    private Bitmap makeLabeledPin(Context context, int res, String text) {
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap bitmap = BitmapFactory.decodeResource(resources, res);
        Bitmap.Config bitmapConfig = bitmap.getConfig();

        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        // decodeResource can return an immutable bitmap, and a Canvas needs a mutable one, so the
        // bitmap is copied first.
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Uses the fragment's own resources for the colour, so the fragment must be attached when
        // this runs.
        paint.setColor(getResources().getColor(R.color.white));
        paint.setTextSize((int) (18 * scale));

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Dividing by 2.2 and 2.5 instead of 2 moves the label left and up from centre. For a 48 ×
        // 64 px pin and a 16 × 20 px label it lands at about (14.5, 33.6) rather than (16, 42).
        float x = (bitmap.getWidth() - bounds.width()) / 2.2f;
        float y = (bitmap.getHeight() + bounds.height()) / 2.5f;

        canvas.drawText(text, x, y, paint);

        return bitmap;
    }

    @Subscribe
    public void onEvent(final LocationEvent locationEvent) {

        // Location events that arrive before onMapReady are dropped.
        if (this.googleMap == null) {
            return;
        }

        try {

            // Created on the first event after start or after a route reload. It is anchored at
            // its centre so that rotation turns it in place.
            if (carMarker == null) {

                carMarker = this.googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(
                                locationEvent.getLatitude(),
                                locationEvent.getLongitude()

                        ))
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.arrow_day)
                        )
                );

            } else {
                carMarker.setPosition(new LatLng(locationEvent.getLatitude(), locationEvent.getLongitude()));
            }

            // The counter starts at 0 and reaches 10 after ten events. The 11th event therefore
            // recentres at zoom 17, resets the counter to 0 and is then counted as 1, and after
            // that the camera follows every tenth event.
            if (moveCounter >= 10) {

                this.googleMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(
                                locationEvent.getLatitude(),
                                locationEvent.getLongitude()
                        ), 17));

                moveCounter = 0;

            }

            moveCounter++;

            // The marker turns to the event's bearing. Any failure in this handler is only
            // printed.
            carMarker.setRotation(Float.valueOf(locationEvent.getBearing()));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
