/*
 * Shows a map tab during a work shift, with the current fare and a button that opens a route-app
 * dialog for the active order's address. onCreateView picks the map from the "favorite_map"
 * preference: "0", "1" and "2" build a MapRenderer shown in the fragment_map frame, while "3" puts
 * a child map fragment there instead and leaves mapView unset. onStart registers a broadcast
 * receiver that moves the renderer to each GPS fix and re-posts it as a LocationEvent, then draws
 * the route; onStop unregisters it. The fragment stays on EventBus from onCreate to onDestroy, so
 * cost, map-switch and JSON events update the fare label and the renderer.
 */
package com.jalralin.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.events.MapSwitchEvent;
import com.jalralin.driver.events.JsonEvent;
import com.jalralin.driver.events.LocationEvent;
import com.jalralin.driver.events.taximeter.CostUpdateEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.NumberFormatter;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.map.MapFragmentFactory;
import com.jalralin.driver.map.MapRenderer;
import com.jalralin.driver.map.OsmMapRenderer;
import com.jalralin.driver.map.YandexMapRenderer;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigatorTabFragment extends Fragment {

    public NavigatorTabFragment() {
    }

    /**
     * Null while the preference is "3" or an unrecognised value, which is why every later use
     * first checks the preference; a MapSwitchEvent replaces it with an OSM renderer.
     */
    MapRenderer mapView;
    BroadcastReceiver locationReceiver;
    PrefsStore settings;
    View rootView;
    TextView priceText;
    TextView currencyText;
    Driver driver;
    Service service;
    /**
     * Read once in onCreateView; the JSON event handler compares its order id against incoming
     * order data.
     */
    Order currentOrder = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_taximeter_tab_navigator,
                container, false);
        settings = new PrefsStore(getActivity().getApplicationContext());

        driver = ((WorkShiftActivity) getActivity()).getDriver();
        service = ((WorkShiftActivity) getActivity()).getService();
        currentOrder = ((WorkShiftActivity) getActivity()).getCurrentOrder();

        // The order found for this driver supplies the address that the navigator button passes to
        // the route dialog.
        activeOrder = CurOrder.findByDriver(driver);

        priceText = (TextView) rootView
                .findViewById(R.id.textview_taximeter_navigator);
        currencyText = (TextView) rootView
                .findViewById(R.id.textview_taximeter_navigator_currency);

        try {
            // Any exception while building a map is caught at the end, leaving mapView unset and
            // the frame empty.
            if (settings.getString("favorite_map").equals("1")) {
                mapView = new YandexMapRenderer("normal");
                mapView.initialize(getActivity().getApplicationContext());
                FrameLayout mapFrame = (FrameLayout) rootView
                        .findViewById(R.id.fragment_map);
                mapFrame.addView(mapView.getView());
            } else if (settings.getString("favorite_map").equals("2")) {
                mapView = new OsmMapRenderer();
                mapView.initialize(getActivity().getApplicationContext());
                FrameLayout mapFrame = (FrameLayout) rootView
                        .findViewById(R.id.fragment_map);
                mapFrame.addView(mapView.getView());
            } else if (settings.getString("favorite_map").equals("3")) {
                // The child fragment receives the driver id as its "driver_id" argument and
                // replaces whatever the frame holds; no renderer exists in this mode.
                Fragment mapFragment = MapFragmentFactory
                        .createMapFragment(getActivity().getApplicationContext());
                Bundle arguments = new Bundle();
                arguments.putLong("driver_id", driver.getId());
                mapFragment.setArguments(arguments);
                getChildFragmentManager().beginTransaction().replace(R.id.fragment_map, mapFragment).commit();
            }
            // A plain if rather than else-if, but "0" cannot match the earlier branches, so at
            // most one map is built; this value gets the "narod" mode of the Yandex renderer.
            if (settings.getString("favorite_map").equals("0")) {
                mapView = new YandexMapRenderer("narod");
                mapView.initialize(getActivity().getApplicationContext());
                FrameLayout mapFrame = (FrameLayout) rootView
                        .findViewById(R.id.fragment_map);
                mapFrame.addView(mapView.getView());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The starting fare is the current order's planting cost, formatted for the service
            // currency; if anything fails the label keeps its layout text.
            priceText.setText(NumberFormatter.formatByCurrency(
                    ((WorkShiftActivity) getActivity()).getCurrentOrder().getPlantingCost(),
                    service.getCurrency()));
            currencyText.setText(" "
                    + RubleSpan.getCurrencySymbol(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        rootView.findViewById(R.id.ib_navigator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = new RouteAppDialog();
                Bundle args = new Bundle();
                // The dialog reads the destination from the "address" argument.
                args.putString("address", activeOrder.getAddress());
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), "dialogFragment_car");
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Created anew on every start, so the field always holds the receiver that onStop must
        // unregister.
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // In mode "3" there is no renderer, so only the LocationEvent below is sent.
                    if (!settings.getString("favorite_map").equals("3")) {
                        mapView.updateLocation(
                                intent.getExtras().getDouble(AppConstants.keyGpsLat),
                                intent.getExtras().getDouble(AppConstants.keyGpsLon),
                                intent.getExtras().getFloat(AppConstants.keyBearingGps));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Posted outside the try, so other subscribers get the fix even when the renderer
                // update fails.
                EventBus.getDefault().post(
                        new LocationEvent(intent.getExtras().getDouble(
                                AppConstants.keyGpsLat), intent.getExtras().getDouble(
                                AppConstants.keyGpsLon), intent.getExtras().getFloat(
                                AppConstants.keyBearingGps)));
            }
        };
        // Only broadcasts with the AppConstants.actionOrder action reach the receiver;
        // registration here is paired with the unregister in onStop.
        getActivity().registerReceiver(locationReceiver,
                new IntentFilter(AppConstants.actionOrder));

        // Redraws the route on every start, so a returning tab shows the order's current stops and
        // status.
        updateMapRoute();
        Log.d("SET_PATH",
                "stage: "
                        + ((WorkShiftActivity) getActivity()).getOrderStatus());
    }

    /**
     * Рассчитанная стоимость поездки
     */
    @Subscribe
    public void onEvent(final CostUpdateEvent event) {
        try {
            // Replaces the fare with the computed cost in the same currency format as the starting
            // value.
            priceText.setText(NumberFormatter.formatByCurrency(event.getCost(),
                    service.getCurrency()));
            currencyText.setText(" "
                    + RubleSpan.getCurrencySymbol(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(MapSwitchEvent event) {
        // Subscribers with the default thread mode run on the posting thread, so the view changes
        // are moved onto the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Always switches to the OSM renderer, whatever map was chosen, without changing
                // the preference, so the next onCreateView builds from the preference again.
                if (!settings.getString("favorite_map").equals("3")) {
                    ((FrameLayout) rootView.findViewById(R.id.fragment_map)).removeAllViews();
                    mapView = new OsmMapRenderer();
                    mapView.initialize(getActivity().getApplicationContext());
                    ((FrameLayout) rootView.findViewById(R.id.fragment_map)).addView(mapView.getView());
                    updateMapRoute();
                }
            }
        });
    }

    CurOrder activeOrder = null;

    /**
     * Builds the point list in order: current position, point A, then each of B to Z present in
     * the order address, which is parsed as a JSON object keyed by letter with "lat" and "lon"
     * strings. For example, with a saved position and address {"A":{...},"B":{...}}, the list is
     * [saved, A, B], C to Z being skipped. The list, even if empty, is drawn with the order
     * status.
     */
    private void updateMapRoute() {
        try {
            if (!settings.getString("favorite_map").equals("3")) {
                // Centring failures are caught on their own so that the route is still built and
                // drawn.
                mapView.setCenter(
                        Double.valueOf(settings.getString("lat")),
                        Double.valueOf(settings.getString("lon")));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!settings.getString("favorite_map").equals("3")) {
            List<Map<String, Double>> points = new ArrayList<>();
            try {
                // If the address is not a JSON object, the outer catch skips all points and an
                // empty list is drawn.
                final JSONObject route = new JSONObject(((WorkShiftActivity) getActivity())
                        .getCurrentOrder().getAddress());

                try {
                    // A missing or unparsable saved position falls to the catch below, which
                    // starts the list at point A instead.
                    points.add(new HashMap<String, Double>() {
                        {
                            put("lat", Double.valueOf(settings.getString("lat")));
                            put("lon", Double.valueOf(settings.getString("lon")));
                        }
                    });
                } catch (NullPointerException | NumberFormatException e) {
                    e.printStackTrace();
                    // No position is saved yet: the route starts at point A, so each stop keeps its letter.
                    points.add(new HashMap<String, Double>() {
                        {
                            put("lat", Double.valueOf(route.getJSONObject("A").getString("lat")));
                            put("lon", Double.valueOf(route.getJSONObject("A").getString("lon")));
                        }
                    });
                }
                try {
                    // A missing "A" key only skips this point, but an unparsable coordinate is not
                    // caught here and ends point collection at the outer catch.
                    points.add(new HashMap<String, Double>() {
                        {
                            put("lat", Double.valueOf(route.getJSONObject("A").getString(
                                    "lat")));
                            put("lon", Double.valueOf(route.getJSONObject("A").getString(
                                    "lon")));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Each letter is tried on its own, so gaps are allowed: with stops B and D, C is
                // skipped and D is still added.
                for (String letter : waypointKeys) {
                    try {
                        points.add(new HashMap<String, Double>() {
                            {
                                put("lat", Double.valueOf(route.getJSONObject(letter).getString(
                                        "lat")));
                                put("lon", Double.valueOf(route.getJSONObject(letter).getString(
                                        "lon")));
                            }
                        });
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException | NullPointerException | NumberFormatException e) {
                e.printStackTrace();
            }

            try {
                // Clearing first makes the new drawing replace the previous route instead of
                // adding to it.
                mapView.clear();
                mapView.drawPoints(points,
                        ((WorkShiftActivity) getActivity()).getOrderStatus());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The 25 stop letters after A, in route order; A is added separately before them.
     */
    private String[] waypointKeys = {"B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
            "W", "X", "Y", "Z"};

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(locationReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onStart, so cost and order events still update the
        // labels while the tab is stopped; onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(JsonEvent event) {
        try {
            // Only data for the order this fragment was created with is considered; missing JSON
            // fields throw and are caught below.
            if (currentOrder.getOrderId().equals(
                    event.getData().getJSONObject("result").getJSONObject("order_data")
                            .getString("order_id"))) {
                // Only a fixed price, is_fix equal to 1, is shown, and its summary_cost string is
                // used as-is without currency formatting.
                if (event.getData().getJSONObject("result").getJSONObject("order_data")
                        .getJSONObject("costData").getInt("is_fix") == 1) {
                    priceText
                            .setText(event.getData().getJSONObject("result")
                                    .getJSONObject("order_data")
                                    .getJSONObject("costData").getString("summary_cost"));
                    currencyText.setText(" "
                            + RubleSpan.getCurrencySymbol(getActivity()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
