/*
 * Lets a driver create an order on the spot from the work-shift screen. It loads the client
 * tariffs for the tenant and worker, lets the driver add destination addresses, pick extra options
 * and enter a phone, shows a cost estimate and sends the order. Addresses arrive by local
 * broadcast and deletions by an event-bus count event. Every server reply comes back through
 * onResponse, which branches on the call tag. The usual chain is get_client_tariff, then
 * get_additional_options, then call_cost as the route changes, then create_order and
 * get_order_for_id, whose data is saved and handed to WorkShiftActivity, with orderPending and the
 * button and spinner visibility as the shared state between steps.
 */
package com.jalralin.driver.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.loopj.android.http.RequestParams;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melnykov.fab.FloatingActionButton;
import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.adapters.SourceBorderAdapter;
import com.jalralin.driver.events.CountEvent;
import com.jalralin.driver.events.StreetTariffChangedEvent;
import com.jalralin.driver.helper.AddressGeocoder;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.models.ChoiceItem;
import com.jalralin.driver.models.ClientTariff;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Parking;
import com.jalralin.driver.models.Route;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.util.ApiClient;
import com.jalralin.driver.util.TaxiUtils;
import com.jalralin.driver.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for views tagged tariff or source and as the callback for all three
 * API clients.
 */
public class OrderBorderFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ApiClient.ResponseCallback {

    View rootView;
    /**
     * The three clients share this fragment as their callback, so onResponse tells their replies
     * apart only by call tag. orderRequest carries get_client_tariff and get_order_for_id,
     * costRequest carries call_cost, and optionsRequest carries get_additional_options and
     * create_order.
     */
    ApiClient orderRequest, costRequest, optionsRequest;
    /**
     * Rebuilt by each method that sends a request. The delayed runnables capture their own
     * reference, so a later rebuild does not change what they send.
     */
    RequestParams requestParams;
    SwipeMenuListView menuListView;
    SourceBorderAdapter listAdapter;
    EditText phoneInput;
    FloatingActionButton fab;
    Driver driver;
    Service service;
    WorkDay workDay;
    PrefsStore prefs;
    /**
     * True between onStart and onStop. The tariff reply updates the label and the stored tariff
     * only while it holds.
     */
    boolean isStarted;
    /**
     * Set when create_order is scheduled. It is cleared only when create_order fails, when the
     * fetched order cannot be saved or read, or when a reply is null. While it is set, the
     * begin-order click and requestAdditionalOptions send nothing.
     */
    boolean orderPending;
    private Button beginOrderButton;
    private Button addOptionsButton;
    private ProgressBar progressBar;
    JSONObject tariffResponse;
    TariffDialog optionsHelper;
    /**
     * addressList holds only the addresses the driver entered and backs the visible rows.
     * routePoints is the route sent to the server. When the driver's position was known at the
     * first address, routePoints begins with that position and is one longer than addressList.
     */
    List<HashMap<String, String>> addressList;
    List<HashMap<String, String>> routePoints;
    /**
     * Tariff objects from get_client_tariff, each with a tariffInfo object. Replies are appended,
     * and the first entry is the fallback when no label matches the border_tariff preference.
     */
    private List<JSONObject> tariffs;
    /**
     * The options offered for the current tariff and the ids the driver confirmed from them. Both
     * are emptied when the tariff changes.
     */
    private ArrayList<ChoiceItem> options = new ArrayList<>();
    private ArrayList<String> selectedOptionIds = new ArrayList<>();
    BroadcastReceiver addressReceiver;
    AddressGeocoder locationHelper;
    /**
     * Set from the pickup point when the fetched order's cost data enables the parking ratio. When
     * set, a surcharge is applied to the order and planting costs.
     */
    Parking parking = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_border, container, false);


        tariffs = new ArrayList<>();
        fab = rootView.findViewById(R.id.fab_border);
        fab.setOnClickListener(this);
        beginOrderButton = rootView.findViewById(R.id.button_beginorder);
        addOptionsButton = rootView.findViewById(R.id.add_opt_btn);
        progressBar = rootView.findViewById(R.id.pbHeaderProgress);
        // Tints the spinner in the green button color. SRC_IN keeps the drawable's shape and
        // replaces its color.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green_btn), PorterDuff.Mode.SRC_IN);

        orderRequest = new ApiClient(this, getActivity().getApplicationContext());
        costRequest = new ApiClient(this, getActivity().getApplicationContext());
        optionsRequest = new ApiClient(this, getActivity().getApplicationContext());


        menuListView = rootView.findViewById(R.id.listview_source);
        // The driver, service and work day come from the host activity, so the casts here require
        // WorkShiftActivity as the host.
        driver = ((WorkShiftActivity) getActivity()).getDriver();
        service = ((WorkShiftActivity) getActivity()).getService();
        workDay = ((WorkShiftActivity) getActivity()).getWorkDay();
        prefs = new PrefsStore(getActivity().getApplicationContext());
        phoneInput = rootView.findViewById(R.id.edittext_borderphone);
        orderPending = false;

        // Until tariffs arrive, both buttons stay hidden behind the spinner, since creating an
        // order or choosing options needs a tariff id.
        progressBar.setVisibility(View.VISIBLE);
        beginOrderButton.setVisibility(View.GONE);
        addOptionsButton.setVisibility(View.GONE);


        addressList = new ArrayList<>();
        routePoints = new ArrayList<>();
        // The geocoder is seeded with the map preference, parsed as an integer, and the last
        // stored latitude and longitude. Its street and coordinate params supply the driver's own
        // position as the first route point.
        locationHelper = new AddressGeocoder(getActivity(), Integer.valueOf(prefs.getString("favorite_map")),
                prefs.getString("lat"), prefs.getString("lon"));


        // The list starts bound to routePoints. The address receiver and the delete handler rebind
        // it to addressList, so the driver's position never shows as a row after the first change.
        listAdapter = new SourceBorderAdapter(getActivity(), routePoints);

        // Each row's swipe menu holds a single red item, 90 dp wide, with a garbage icon.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(getActivity().getApplicationContext());
                item.setBackground(R.color.red);
                item.setWidth(dpToPx(90));
                item.setIcon(R.drawable.garbage);
                menu.addMenuItem(item);

            }
        };

        menuListView.setMenuCreator(creator);
        menuListView.setAdapter(listAdapter);

        // The first request asks for the tariffs of this tenant and worker. The get_client_tariff
        // branch of onResponse fills tariffs and then asks for options.
        requestParams = new RequestParams();
        requestParams.add("tenant_login", service.getUri());
        requestParams.add("worker_login", driver.getCallsign());
        orderRequest.get("get_client_tariff", requestParams, driver.getToken());

        optionsHelper = new TariffDialog();
        beginOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Preferences are reloaded on each click, so a border_tariff stored since the
                    // view was created is seen.
                    prefs = new PrefsStore(getActivity());
                    // All five conditions must hold: a known street, stage 0 in the activity, a
                    // connection, a chosen tariff label and at least one loaded tariff. The
                    // else-if chain below reports only the first failing check among the first
                    // four.
                    if (locationHelper.getStreet() != null
                            && ((WorkShiftActivity) getActivity()).getStageOrder() == 0
                            && NetworkUtils.isConnected(getActivity()) && prefs.getString("border_tariff").length() > 0
                            && tariffs.size() > 0) {
                        // A second click while a create is in flight does nothing.
                        if (!orderPending) {
                            addOptionsButton.setVisibility(View.GONE);
                            beginOrderButton.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            orderPending = true;
                            // With no address added, the route is just the driver's position,
                            // labeled with the to_coord string. When routePoints already has
                            // points, it is sent as it stands.
                            HashMap<String, String> firstOfMap = locationHelper.getCoordinateParams();
                            firstOfMap.put("street", getActivity().getString(R.string.to_coord));
                            if (routePoints.size() == 0) {
                                routePoints.add(firstOfMap);
                            }

                            requestParams = new RequestParams();

                            // Non-digits are stripped, so "+7 (912) 345-67-89" becomes
                            // "79123456789". A phone with no digits at all is sent as 000000.
                            if (phoneInput.getText().toString().replaceAll("\\D+", "").length() == 0) {
                                requestParams.add("client_phone", "000000");
                            } else {
                                requestParams.add("client_phone", phoneInput.getText().toString().replaceAll("\\D+", ""));
                            }

                            // The route is sent as {"address":[point,...]}, one JSON object per
                            // map, in route order.
                            JSONArray addr = new JSONArray();
                            for (HashMap<String, String> temp : routePoints
                                    ) {
                                JSONObject innerObject = new JSONObject(temp);
                                addr.put(innerObject);
                            }

                            // The first tariff is the default. The loop replaces it with any
                            // tariff whose label equals the stored border_tariff, and the last
                            // match wins if labels repeat.
                            String tariffId = tariffs.get(0).getJSONObject("tariffInfo").getString("tariffId");
                            for (JSONObject tariff : tariffs
                                    ) {
                                try {
                                    // A tariff without tariffInfo or a label is logged and
                                    // skipped, so the loop still checks the rest.
                                    if (tariff.getJSONObject("tariffInfo").getString("tariffLabel").equals(prefs.getString("border_tariff"))) {
                                        tariffId = tariff.getJSONObject("tariffInfo").getString("tariffId");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            JSONObject data = new JSONObject();
                            try {
                                data.put("address", addr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                Log.d("CREATE_ORDER: Address: ", data.toString());
                                // URL encoding turns spaces into +, so they are rewritten to %20.
                                // A street "Main St" is sent as Main%20St.
                                requestParams.add("address", URLEncoder.encode(data.toString(), "UTF-8").replace("+", "%20"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            requestParams.add("tariff_id", tariffId);
                            requestParams.add("tenant_login", service.getUri());

                            if (selectedOptionIds.size() > 0) {
                                try {
                                    // The id list prints as "[3, 5]". Stripping the brackets and
                                    // the space after each comma gives "3,5", which is sent
                                    // encoded as 3%2C5.
                                    String options_str = selectedOptionIds.toString()
                                            .replaceAll("\\[|\\]", "")
                                            .replaceAll(", ", ",");

                                    requestParams.add(
                                            "option_ids",
                                            URLEncoder.encode(options_str, "UTF-8")
                                                    .replace("+", "%20"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }


                            requestParams.add("worker_login", driver.getCallsign());
                            // The order goes out one second later through a handler on the
                            // clicking thread. The buttons stay hidden in the meantime.
                            Handler h = new Handler();
                            // The runnable sends the params captured here when it fires, one second
                            // later, so code that replaces the requestParams field in the meantime,
                            // such as a call_cost request, does not change what create_order sends.
                            final RequestParams orderParams = requestParams;
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The create_order branch of onResponse handles the reply.
                                    optionsRequest.postForm("create_order", orderParams, driver.getToken());
                                }
                            }, 1000);

                        }

                    } else if (locationHelper.getStreet() == null) {
                        ToastUtils.show(getActivity(), getActivity().getString(R.string.text_orderborder_error_address));
                    } else if (((WorkShiftActivity) getActivity()).getStageOrder() != 0) {
                        ToastUtils.show(getActivity(), getActivity().getString(R.string.toast_not_finished_order));

                    } else if (!NetworkUtils.isConnected(getActivity())) {
                        ToastUtils.show(getActivity(), getActivity().getString(R.string.text_internet_access));
                    } else if (prefs.getString("border_tariff").length() == 0) {
                        ToastUtils.show(getActivity(), getActivity().getString(R.string.error_tariff_empty));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        addOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BorderOptionsDialogFragment optionsDialog = new BorderOptionsDialogFragment();
                optionsDialog.setOptions(options);
                optionsDialog.setTitle(getActivity().getString(R.string.choose_options));
                optionsDialog.setListener(new BorderOptionsDialogFragment.OptionsConfirmListener() {
                    @Override
                    public void onConfirm(List<ChoiceItem> selectedItems) {
                        // Each confirm replaces the whole selection. The ids are cleared and
                        // rebuilt from the values of the items marked selected.
                        selectedOptionIds.clear();
                        for (ChoiceItem el : selectedItems
                                ) {
                            if (el.isSelected()) {
                                selectedOptionIds.add(el.getValue());
                            }
                        }
                    }
                });
                // The dialog receives the live options list, which get_additional_options
                // rebuilds.
                optionsDialog.show(getFragmentManager(), "fragmentOptions");
            }
        });

        return rootView;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so count events, tariff-change events and address
        // broadcasts are handled only while the fragment is started.
        EventBus.getDefault().register(this);
        isStarted = true;
        // A new receiver is built on each start. onStop unregisters the one held in this field.
        addressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each address broadcast becomes one map whose keys (street, lat, lon, city_id,
                // city, house, housing, porch) match the route JSON. The map is added to both
                // lists.
                if (intent.getStringExtra("type").equals("address")) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("street", intent.getExtras().getString("label"));
                    map.put("lat", intent.getExtras().getString("lat"));
                    map.put("lon", intent.getExtras().getString("lon"));
                    map.put("city_id", intent.getExtras().getString("cityid"));
                    map.put("city", intent.getExtras().getString("citylabel"));
                    map.put("house", intent.getExtras().getString("house"));
                    map.put("housing", intent.getExtras().getString("housing"));
                    map.put("porch", intent.getExtras().getString("porch"));
                    addressList.add(map);
                    // The driver's position goes first only when the route is empty and the street
                    // is known. This keeps routePoints either equal to addressList or one longer,
                    // with that point at index 0.
                    if (routePoints.size() == 0 && locationHelper.getStreet() != null) {
                        HashMap<String, String> firstOfMap = locationHelper.getCoordinateParams();
                        firstOfMap.put("street", getActivity().getString(R.string.to_coord));
                        routePoints.add(firstOfMap);
                    }
                    routePoints.add(map);
                    // Rebinding to addressList hides the driver's position from the rows. Resizing
                    // makes every row visible without inner scrolling.
                    listAdapter = new SourceBorderAdapter(getActivity(), addressList);
                    menuListView.setAdapter(listAdapter);
                    listAdapter.notifyDataSetChanged();
                    setListHeightToContent(menuListView);

                }
                // The estimate is requested after any broadcast on this action, not only address
                // ones. requestCallCost sends nothing while the route has fewer than two points.
                requestCallCost();
                if (addressList.size() > 0) {
                    rootView.findViewById(R.id.textview_entrance_info).setVisibility(View.GONE);
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(addressReceiver, new IntentFilter(AppConstants.actionDialog));

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        isStarted = false;
        // Unregisters the receiver built in the matching onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(addressReceiver);
    }


    /**
     * Removes the row at the event's index from both lists, rebinds and resizes the list, and
     * refreshes the estimate. With addressList [B, C] and routePoints [A, B, C], a count of 1
     * removes C at index 2 of routePoints and index 1 of addressList. An index out of range is
     * logged.
     */
    @Subscribe
    public void onEvent(CountEvent e) {
        try {
            // When the route list starts with the driver's own position, it is one ahead of the address list
            routePoints.remove(e.getCount() + (routePoints.size() > addressList.size() ? 1 : 0));
            addressList.remove(e.getCount());

            listAdapter = new SourceBorderAdapter(getActivity(), addressList);
            menuListView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
            setListHeightToContent(menuListView);
            requestCallCost();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Options and chosen ids belong to one tariff id, so a tariff change drops both and asks the
     * server again.
     */
    @Subscribe
    public void onEvent(StreetTariffChangedEvent e) {
        try {
            selectedOptionIds.clear();
            options.clear();
            requestAdditionalOptions();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for a cost estimate once the route has at least two points, the street is known and
     * tariffs are loaded; otherwise it does nothing. The address JSON and the tariff choice are
     * built the same way as in the begin-order click, so the estimate uses the route and tariff an
     * order would send.
     */
    public void requestCallCost() {
        if (routePoints.size() >= 2 && locationHelper.getStreet() != null && tariffs != null & tariffs.size() > 0) {
            try {
                prefs = new PrefsStore(getActivity());
                requestParams = new RequestParams();

                JSONArray addr = new JSONArray();
                for (HashMap<String, String> temp : routePoints
                        ) {
                    JSONObject innerObject = new JSONObject(temp);
                    addr.put(innerObject);
                }
                JSONObject data = new JSONObject();
                try {
                    data.put("address", addr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String tariffId = tariffs.get(0).getJSONObject("tariffInfo").getString("tariffId");
                for (JSONObject tariff : tariffs
                        ) {
                    try {
                        if (tariff.getJSONObject("tariffInfo").getString("tariffLabel").equals(prefs.getString("border_tariff"))) {
                            tariffId = tariff.getJSONObject("tariffInfo").getString("tariffId");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    requestParams.add("address", URLEncoder.encode(data.toString(), "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // order_date is the current Unix time in whole seconds: 1700000000123 ms becomes
                // "1700000000".
                requestParams.add("order_date", String.valueOf((new Date()).getTime() / 1000));
                requestParams.add("tariff_id", tariffId);
                requestParams.add("tenant_login", service.getUri());
                requestParams.add("worker_login", driver.getCallsign());
                // The call_cost branch of onResponse shows the reply.
                costRequest.postForm("call_cost", requestParams, driver.getToken());

            } catch (JSONException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The buttons are hidden before the checks. If a check fails, the buttons come back at once.
     * If an order is pending, nothing is requested, and the progress bar stays until some other
     * response restores the buttons.
     */
    public void requestAdditionalOptions() {
        addOptionsButton.setVisibility(View.GONE);
        beginOrderButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        try {
            // Requires a connection, a chosen tariff label and at least one loaded tariff.
            if (NetworkUtils.isConnected(getActivity()) && prefs.getString("border_tariff").length() > 0
                    && tariffs.size() > 0) {
                if (!orderPending) {

                    requestParams = new RequestParams();

                    String tariffId = tariffs.get(0).getJSONObject("tariffInfo").getString("tariffId");
                    for (JSONObject tariff : tariffs
                            ) {
                        try {
                            if (tariff.getJSONObject("tariffInfo").getString("tariffLabel").equals(prefs.getString("border_tariff"))) {
                                tariffId = tariff.getJSONObject("tariffInfo").getString("tariffId");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    requestParams.add("tariff_id", tariffId);
                    requestParams.add("tenant_login", service.getUri());
                    requestParams.add("worker_login", driver.getCallsign());
                    // The one-second delay and the optionsRequest client match create_order. The
                    // captured optionParams keeps a later rebuild of requestParams, such as one
                    // from requestCallCost, from changing the tariff sent.
                    Handler h = new Handler();
                    final RequestParams optionParams = requestParams;
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The reply reaches the get_additional_options branch, which ends the
                            // spinner.
                            optionsRequest.get("get_additional_options", optionParams, driver.getToken());
                        }
                    }, 1000);
                }

            } else {
                // On a failed check only the begin button returns; the options button stays
                // hidden.
                progressBar.setVisibility(View.GONE);
                beginOrderButton.setVisibility(View.VISIBLE);
                if (!NetworkUtils.isConnected(getActivity())) {
                    ToastUtils.show(getActivity(), getActivity().getString(R.string.text_internet_access));
                } else if (prefs.getString("border_tariff").length() == 0) {
                    ToastUtils.show(getActivity(), getActivity().getString(R.string.error_tariff_empty));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the clicked view's tag. The tariff label gets this listener once tariffs load.
     * Any exception, including a view with no tag, is logged.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v.getTag().toString().equals("tariff")) {
                // The tariff dialog receives every tariff label, in load order, as a string array
                // under the key "tariffs".
                DialogFragment newFragment = new BorderTariffDialog();
                Bundle args = new Bundle();
                List<String> strings = new ArrayList<>();
                for (JSONObject tariff : tariffs
                        ) {
                    try {
                        strings.add(tariff.getJSONObject("tariffInfo").getString("tariffLabel"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                args.putStringArray("tariffs", strings.toArray(new String[strings.size()]));
                newFragment.setArguments(args);
                newFragment.show(getFragmentManager(), "dialogFragmentTariff");
            } else if (v.getTag().toString().equals("source")) {
                // At most 19 addresses can be entered, so with the driver's position the route
                // holds at most 20 points.
                if (addressList.size() >= 19) {
                    ToastUtils.show(getActivity(), getActivity().getString(R.string.toast_max_source));
                } else {
                    DialogFragment newAddressFragment = new AddressDialogFragment();
                    newAddressFragment.show(getFragmentManager(), "fragmentAddress");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {


    }


    /**
     * One callback serves every request, and the call tag picks the branch. A null response,
     * whatever its tag, only ends the pending state and brings back the begin button.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onResponse(JSONObject response, String callTag) {
        if (response != null && callTag.equals("get_client_tariff")) {
            try {

                // Only while started and on OK is the first tariff's label shown and saved as
                // border_tariff, replacing any earlier choice. The label also becomes clickable to
                // open the tariff dialog.
                if (isStarted && response.getString("info").equals("OK")) {
                    TextView orderBorderTariffView = rootView.findViewById(R.id.textview_orderborder_tariff);
                    orderBorderTariffView.setText(response.getJSONArray("result")
                            .getJSONObject(0).getJSONObject("tariffInfo").
                                    getString("tariffLabel"));
                    rootView.findViewById(R.id.add_opt_btn).setVisibility(View.VISIBLE);
                    tariffResponse = response;
                    rootView.findViewById(R.id.textview_orderborder_tariff).setOnClickListener(OrderBorderFragment.this);
                    prefs.putString("border_tariff", response.getJSONArray("result")
                            .getJSONObject(0).getJSONObject("tariffInfo").getString("tariffLabel"));

                }
                // Any info other than NO_MATCHING_TARIFFS is read as a result array and appended
                // to tariffs. An entry that cannot be read is skipped and hides the options
                // button.
                if (!response.getString("info").equals("NO_MATCHING_TARIFFS")) {
                    JSONArray tariffDataArr = response.getJSONArray("result");
                    for (int i = 0; i < tariffDataArr.length(); i++) {
                        try {
                            tariffs.add(tariffDataArr.getJSONObject(i));
                        } catch (JSONException e) {
                            rootView.findViewById(R.id.add_opt_btn).setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                    // The buttons shown here are hidden again at once by requestAdditionalOptions,
                    // which leaves them for the options reply to restore.
                    progressBar.setVisibility(View.GONE);
                    beginOrderButton.setVisibility(View.VISIBLE);
                    addOptionsButton.setVisibility(View.GONE);
                    requestAdditionalOptions();
                } else {
                    // With no matching tariffs, the label reads unknown and the begin button
                    // shows, but no options are requested.
                    progressBar.setVisibility(View.GONE);
                    beginOrderButton.setVisibility(View.VISIBLE);
                    addOptionsButton.setVisibility(View.GONE);
                    TextView orderBorderTariffView = rootView.findViewById(R.id.textview_orderborder_tariff);
                    orderBorderTariffView.setText(getActivity().getString(R.string.text_workactivity_tariff_unknow));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (response != null && callTag.equals("call_cost")) {
            try {
                // Only an OK reply updates the estimate, in the second child of the cost layout.
                // Cost 350, distance 5.2 and time 12 give the formatted price, then "5.2", the
                // distance word, "12" and the minutes word.
                if (response.getString("info").equals("OK")) {
                    JSONObject cost = response.getJSONObject("result")
                            .getJSONObject("cost_data");
                    rootView.findViewById(R.id.linearlayout_orderborder_cost).setVisibility(View.VISIBLE);
                    LinearLayout ll = rootView.findViewById(R.id.linearlayout_orderborder_cost);
                    TextView tv = (TextView) ll.getChildAt(1);
                    tv.setText(RubleSpan.formatPriceWithCurrency(getActivity(), getView(), cost.getString("summary_cost"))
                            + " " + cost.getString("summary_distance") + " " + getActivity().getString(R.string.text_dis) + " "
                            + cost.getString("summary_time") + " " + getActivity().getString(R.string.text_time_min));

                }
            } catch (JSONException e) {
                // A reply without the expected fields hides the estimate.
                e.printStackTrace();
                rootView.findViewById(R.id.linearlayout_orderborder_cost).setVisibility(View.GONE);
            }
        } else if (response != null && callTag.equals("get_additional_options")) {
            try {
                // The list is rebuilt only on OK, with one ChoiceItem per result entry made from
                // its option and id fields.
                if (response.getString("info").equals("OK")) {
                    JSONArray dataArr = response.getJSONArray("result");
                    options.clear();
                    for (int i = 0; dataArr.length() > i; i++) {
                        JSONObject jsonObject = dataArr.getJSONObject(i);
                        ChoiceItem item = new ChoiceItem(jsonObject.getString("option"), jsonObject.getString("id"));
                        options.add(item);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Whatever the outcome, the spinner ends and the begin button returns. The options
            // button appears only when at least one option is known.
            progressBar.setVisibility(View.GONE);
            beginOrderButton.setVisibility(View.VISIBLE);
            if (options.size() > 0) {
                addOptionsButton.setVisibility(View.VISIBLE);
            }

        } else if (response != null && callTag.equals("create_order")) {
            try {
                // The create reply is used only for its order id. The full order, with tariff and
                // cost data, is fetched by that id before anything is saved.
                if (response.getString("info").equals("OK")) {
                    requestParams = new RequestParams();
                    requestParams.add("order_id", response.getJSONObject("result").getString("order_id"));
                    requestParams.add("tenant_login", service.getUri());
                    requestParams.add("worker_login", driver.getCallsign());
                    orderRequest.get("get_order_for_id", requestParams, driver.getToken());

                } else {
                    // The server's info text is shown, and the buttons come back so the order can
                    // be sent again.
                    ToastUtils.show(getActivity().getApplicationContext(), response.getString("info"));
                    orderPending = false;
                    progressBar.setVisibility(View.GONE);
                    beginOrderButton.setVisibility(View.VISIBLE);
                    addOptionsButton.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (response != null && callTag.equals("get_order_for_id")) {
            try {
                // costData is read as text. Text of three characters or fewer, such as {} or [],
                // counts as no tariff.
                if (response.getString("info").equals("OK")
                        && response.getJSONObject("result").getJSONObject("order_data").getString("costData").length() > 3) {
                    Log.d("ORDER_FOR_ID", response.toString());
                    JSONObject order_data = response.getJSONObject("result").getJSONObject("order_data");
                    CurOrder.deleteByDriver(driver);
                    // The new current order starts at stage 2, with its begin, wait-start and
                    // wait-end times all set to now and a time to client of 0.
                    CurOrder curOrder = new CurOrder();
                    curOrder.setDriver(driver);
                    curOrder.setOrderId(order_data.getString("order_id"));
                    curOrder.setTimeToClient(0L);
                    curOrder.setTimeBeginOrder((new Date()).getTime());
                    curOrder.setTariffData(order_data.getString("costData"));
                    curOrder.setPhone(phoneInput.getText().toString().replaceAll("\\D+", ""));
                    curOrder.setTariffData(order_data.getString("costData"));
                    curOrder.setTimeBeginOrder((new Date()).getTime());
                    curOrder.setTimeBeginWait((new Date()).getTime());
                    curOrder.setTimeEndWait((new Date()).getTime());
                    curOrder.setOptions(order_data.getString("options"));
                    try {
                        // The parking lookup uses point A of the address object and runs only when
                        // enable_parking_ratio is 1. A missing field is logged without stopping
                        // the order.
                        if (order_data.getJSONObject("costData").getInt("enable_parking_ratio") == 1) {
                            JSONObject address = order_data.getJSONObject("address");
                            parking = TaxiUtils.findParking(Double.valueOf(address.getJSONObject("A").getString("lat")), Double.valueOf(address.getJSONObject("A").getString("lon")), service);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // options is first stored as plain text and, when it is a non-empty JSON
                    // array, replaced by the array's text. If it is not an array, getJSONArray
                    // throws and the outer catch reports a save error.
                    if (order_data.getJSONArray("options").length() > 0) {
                        curOrder.setOptions(order_data.getJSONArray("options").toString());
                    }
                    // org.json returns a JSON null as the text "null", so that text is skipped
                    // along with an empty comment.
                    if (order_data.getString("comment").length() > 0 && !order_data.getString("comment").equals("null")) {
                        curOrder.setComment(order_data.getString("comment"));
                    }
                    curOrder.setAddress(order_data.getString("address"));
                    curOrder.setStage(2);

                    Order order = new Order();
                    order.setStatusOrder(AppConstants.typeNew);
                    order.setAddress(order_data.getString("address"));
                    order.setWorkDay(workDay);
                    order.setOrderKind(AppConstants.typeNew);
                    order.setCreateDatetime((new Date()).getTime());
                    order.setOrderId(order_data.getString("order_id"));
                    // The service's order number is kept next to the internal order id.
                    order.setOrderIdService(order_data.getString("order_number"));
                    order.setOrderTime(order_data.getString("order_time"));
                    order.setDriver(driver);

                    order.setDopOption(order_data.getString("options"));
                    order.setHandBrake(order_data.getJSONObject("tariff").getString("auto_downtime"));
                    if (order_data.getJSONObject("costData").getJSONObject("tariffInfo").getInt("isDay") == 1) {
                        order.setDay(true);
                    } else {
                        order.setDay(false);
                    }
                    order.setTariffLabel(order_data.getJSONObject("tariff").getString("name"));
                    try {
                        order.setDopCost(Double.valueOf(order_data.getJSONObject("costData").getString("additionals_cost")));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The discount is read only when present and not null; otherwise the order
                    // keeps its default.
                    if (!order_data.isNull("promo_code_discount")) {
                        order.setPromoCodeDiscount(order_data.getInt("promo_code_discount"));
                    }

                    // The city and track tariffs are both parsed from the same tariff info and
                    // isDay flag, tagged CITY and TRACK. Only one of them later sets the planting
                    // cost, chosen by start_point_location.
                    ClientTariff city = ClientTariff.parseFromJson(order_data.getJSONObject("costData").getJSONObject("tariffInfo").getJSONObject("tariffDataCity"), order_data.getJSONObject("costData").getJSONObject("tariffInfo").getInt("isDay"), "CITY", order_data);
                    ClientTariff track = ClientTariff.parseFromJson(order_data.getJSONObject("costData").getJSONObject("tariffInfo").getJSONObject("tariffDataTrack"), order_data.getJSONObject("costData").getJSONObject("tariffInfo").getInt("isDay"), "TRACK", order_data);

                    // A fixed price with a promo discount uses summary_cost_no_discount, and every
                    // other case uses summary_cost. Either way the parking surcharge is applied
                    // when a parking was found.
                    if (order_data.getJSONObject("costData").getInt("is_fix") == 1 && order.getPromoCodeDiscount() > 0) {

                        if (parking != null) {
                            order.setCostOrder(TaxiUtils.applySurcharge(parking, Double.valueOf(order_data.getJSONObject("costData").getString("summary_cost_no_discount")), 0));
                        } else {
                            order.setCostOrder(Double.valueOf(order_data.getJSONObject("costData").getString("summary_cost_no_discount")));
                        }
                    } else {

                        if (parking != null) {
                            order.setCostOrder(TaxiUtils.applySurcharge(parking, Double.valueOf(order_data.getJSONObject("costData").getString("summary_cost")), 0));
                        } else {
                            order.setCostOrder(Double.valueOf(order_data.getJSONObject("costData").getString("summary_cost")));
                        }
                    }
                    // When both gps preferences are "1", the order is fixed and both tariffs
                    // switch to WIFI accrual. This runs before the accrual switches below, so no
                    // case matches WIFI and no included time or distance is set.
                    if (prefs.getString("gps").equals("1") && prefs.getString("gps_server").equals("1")) {
                        order.setFix(1);
                        city.setAccrual("WIFI");
                        track.setAccrual("WIFI");
                    } else {
                        order.setFix(order_data.getJSONObject("costData").getInt("is_fix"));
                    }
                    // Wait times are stored as negative milliseconds: a 5-minute wait becomes
                    // -300000.
                    order.setTimeWaitCityClient(city.getWaitTime() * (-60 * 1000L));
                    order.setTimeWaitTrackClient(track.getWaitTime() * (-60 * 1000L));
                    // The start point is "in" for a city-only order and otherwise the server's
                    // start_point_location.
                    if (order.isOnlyCity()) {
                        order.setStartPoint("in");
                    } else {
                        order.setStartPoint(order_data.getJSONObject("costData").getString("start_point_location"));
                    }
                    // The city and out-of-city costs are optional. A missing or non-numeric value
                    // is logged and skipped.
                    try {
                        order.setFixCityCost(Double.valueOf(order_data.getJSONObject("costData").getString("city_cost")));
                        order.setFixOutCityCost(Double.valueOf(order_data.getJSONObject("costData").getString("out_city_cost")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    order.setClientPhone(phoneInput.getText().toString().replaceAll("\\D+", ""));
                    order.setSumDistance(0);

                    // This branch follows the server's start_point_location: "in" uses the city
                    // tariff and anything else the track tariff. In both branches the planting
                    // price also overwrites the fixed city cost set above.
                    if (order_data.getJSONObject("costData").getString("start_point_location").equals("in")) {
                        if (parking != null) {
                            order.setPlantingCost(TaxiUtils.applySurcharge(parking, city.getPlantingPrice(), 0));
                        } else {
                            order.setPlantingCost(city.getPlantingPrice());
                        }
                        order.setMinPrice(city.getMinPrice());
                        // A rounding of 0 is stored as 1.
                        order.setRounding(city.getRounding() == 0 ? 1 : city.getRounding());
                        order.setFixCityCost(city.getPlantingPrice());
                        // Included planting amounts are stored as negatives. Under DISTANCE or
                        // INTERVAL, 3 included units give a distance of -3; under TIME, 10 minutes
                        // give -600000 ms. MIXED sets both, taking its time from
                        // plantingIncludeTime.
                        switch (city.getAccrual()) {
                            case "INTERVAL":
                                order.setDisCityInOrder(-city.getPlantingInclude());
                                break;
                            case "TIME":
                                order.setTimeCityInOrder((long) city.getPlantingInclude() * (-60 * 1000));
                                break;
                            case "DISTANCE":
                                order.setDisCityInOrder(-city.getPlantingInclude());
                                break;
                            case "MIXED":
                                order.setTimeCityInOrder((long) city.getPlantingIncludeTime() * (-60 * 1000));
                                order.setDisCityInOrder(-city.getPlantingInclude());
                                break;
                        }
                    } else {
                        if (parking != null) {
                            order.setPlantingCost(TaxiUtils.applySurcharge(parking, track.getPlantingPrice(), 0));
                        } else {
                            order.setPlantingCost(track.getPlantingPrice());
                        }
                        order.setMinPrice(track.getMinPrice());
                        order.setRounding(track.getRounding() == 0 ? 1 : track.getRounding());
                        order.setFixCityCost(track.getPlantingPrice());
                        // Uses the same mapping as the city branch, written to the track fields.
                        switch (track.getAccrual()) {
                            case "TIME":
                                order.setTimeTrackInOrder((long) track.getPlantingInclude() * (-60 * 1000));
                                break;
                            case "INTERVAL":
                                order.setDisTrackInOrder(-track.getPlantingInclude());
                                break;
                            case "DISTANCE":
                                order.setDisTrackInOrder(-track.getPlantingInclude());
                                break;
                            case "MIXED":
                                order.setTimeTrackInOrder((long) track.getPlantingIncludeTime() * (-60 * 1000));
                                order.setDisTrackInOrder(-track.getPlantingInclude());
                                break;
                        }
                    }

                    // The payment type is always CASH. The parking ratio and calculation point are
                    // optional, and a missing one is only logged.
                    order.setTypeCost("CASH");
                    try {
                        order.setEnableParkingRatio(order_data.getJSONObject("costData").getInt("enable_parking_ratio"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        order.setCalculationPoint(order_data.getJSONObject("costData").getJSONObject("tariffInfo").getString("calculationPoint"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The intent gets its extras and flags here, and a stageOrder of 1 or 0 in the
                    // save block below.
                    Intent intent = new Intent(getActivity(), WorkShiftActivity.class);
                    intent.putExtra("showDialogGps", false);
                    intent.putExtra("service_id", service.getId());
                    intent.putExtra("workday_id", ((WorkShiftActivity) getActivity()).getWorkDay().getId());
                    intent.putExtra("time", 0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        // The hand-brake setting and the confirmation-code requirement go to
                        // preferences, and the stored confirm codes are reset to empty for the new
                        // order.
                        prefs.putString("hand_brake", order_data.getJSONObject("tariff").getString("auto_downtime"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        prefs.putString("require_point_confirmation_code", order_data.getJSONObject("settings").getString("require_point_confirmation_code"));
                        prefs.putString("confirm_codes", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    intent.putExtra("showDialog", "empty");

                    // One transaction saves the current order first, so its id can be stored on
                    // the order. It then saves the order, both tariffs linked to it, and a first
                    // route point at the last stored position, marked base with zero distance and
                    // speed. Without setTransactionSuccessful, endTransaction in finally rolls the
                    // whole set back.
                    ActiveAndroid.beginTransaction();
                    try {
                        curOrder.save();
                        order.setCurOrderId(curOrder.getId());
                        order.save();
                        city.setOrder(order);
                        track.setOrder(order);
                        city.save();
                        track.save();
                        Route route = new Route();
                        route.setOrder(order);
                        route.setParking("base");
                        // The stored lat and lon preferences must hold numbers, or the save fails
                        // and rolls back.
                        route.setLatitude(Double.valueOf(prefs.getString("lat")));
                        route.setLongitude(Double.valueOf(prefs.getString("lon")));
                        route.setDistance(0.0);
                        route.setSpeed(0.0f);
                        route.setDatetime((new Date()).getTime());
                        route.save();
                        ActiveAndroid.setTransactionSuccessful();
                        intent.putExtra("stageOrder", 1);
                    } catch (Exception e) {
                        // After a failed save, the fragment resets so the order can be sent again.
                        // It returns before the spoken price and the hand-off.
                        intent.putExtra("stageOrder", 0);
                        ToastUtils.show(getActivity(), "Save Order - Error");
                        orderPending = false;
                        progressBar.setVisibility(View.GONE);
                        beginOrderButton.setVisibility(View.VISIBLE);
                        addOptionsButton.setVisibility(View.VISIBLE);
                        return;
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                    // The text is spoken only when the preference is set. A #PRICE# token inside
                    // it is replaced by the cost with its currency words.
                    if (prefs.getString("speak_text_after_turning_taximeter") != null) {
                        String cost = "";
                        String cost2 = "";
                        try {
                            // The cost is split at the dot. 350.5 gives "350" and "5", spoken as
                            // 350 with the currency word, then "50" with the fractional word. A
                            // fraction of 0 or 00 is left out, and with no dot the catch keeps the
                            // whole value.
                            String[] costArr = String.valueOf(order.getCostOrder()).split("\\.");
                            cost = costArr[0];
                            cost2 = costArr[1];
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            cost = String.valueOf(order.getCostOrder());
                        }

                        if (prefs.getString("speak_text_after_turning_taximeter").contains("#PRICE#")) {
                            String speakString = prefs.getString("speak_text_after_turning_taximeter");
                            speakString = speakString.replace("#PRICE#",
                                    cost
                                            + TaxiUtils.getCurrencyWord(cost, 1, prefs.getString("currency"))
                                            + ((!cost2.isEmpty() && !cost2.equals("0") && !cost2.equals("00")) ? (cost2.length() == 1 ? cost2 + "0" : cost2)
                                            + TaxiUtils.getCurrencyWord(cost2, 2, prefs.getString("currency")) : ""));
                            TaxiUtils.speak(1, speakString, getActivity().getApplicationContext());
                        } else {
                            TaxiUtils.speak(1, prefs.getString("speak_text_after_turning_taximeter"),
                                    getActivity().getApplicationContext());
                        }
                    }
                    // The keyboard is hidden from whichever view has focus. The order then goes to
                    // the activity, which is set to stage 1 and drawer item 1.
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    ((WorkShiftActivity) getActivity()).setCurrentOrder(order);
                    ((WorkShiftActivity) getActivity()).setCurOrder(curOrder);
                    ((WorkShiftActivity) getActivity()).setStageOrder(1);
                    ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);
                } else {
                    // A reply that is not OK, or that lacks cost data, only shows a message.
                    ToastUtils.show(getActivity(), "Empty tariff");
                }
            } catch (JSONException | IllegalStateException | NullPointerException ex) {
                // Order data that cannot be read leaves the created order unsaved, as a failed
                // save does.
                ex.printStackTrace();
                ToastUtils.show(getActivity(), "Save Order - Error");
                orderPending = false;
                progressBar.setVisibility(View.GONE);
                beginOrderButton.setVisibility(View.VISIBLE);
                addOptionsButton.setVisibility(View.VISIBLE);
            }

        } else if (response == null) {
            // A null reply from any call ends the pending state. The options button is left as it
            // was.
            orderPending = false;
            progressBar.setVisibility(View.GONE);
            beginOrderButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Converts density-independent pixels for this screen and truncates: 90 dp at density 2.0
     * gives 180 px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    // Stretches the list to the height of all its rows so it does not scroll by itself
    private void setListHeightToContent(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null)
            return;

        // Rows are measured at the list's current width, which is 0 before the first layout pass,
        // and with unbounded height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < adapter.getCount(); i++) {

            // The same view goes back to the adapter as the convert view for each position. The
            // first one is given layout params so that measure has params to read.
            view = adapter.getView(i, view, list);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        // n rows have n-1 dividers, so 3 rows of 60 px with 2 px dividers give 184 px. With no
        // rows the height is zero.
        params.height = totalHeight + (list.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        list.setLayoutParams(params);
        // requestLayout makes the new height take effect on the next layout pass.
        list.requestLayout();
    }


}
