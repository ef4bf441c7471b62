/*
 * Shows the driver's own orders in a pull-to-refresh list and lets the driver take an order from
 * it. loadOrders asks the server for the lists, and onEvent(OwnOrdersEvent) rebuilds the rows as
 * titled groups. Tapping an active order starts a two-step exchange: requestOrder fetches the
 * order by id, onEvent(JsonEvent) asks for the status change, and onEvent(RequestResultEvent)
 * builds the order, its current-order record and two tariffs, saves them in one transaction and
 * switches the activity to the order screen. The fields orderId, requestId and orderData carry
 * state between these steps, and a 10-second timer clears requestId if no reply arrives. Tapping
 * an assigned order or pre-order opens OrderOfferActivity instead.
 */
package com.jalralin.driver.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.activeandroid.ActiveAndroid;
import com.jalralin.driver.OrderOfferActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.adapters.OrdersAdapter;
import com.jalralin.driver.events.RequestResultEvent;
import com.jalralin.driver.events.OwnOrdersEvent;
import com.jalralin.driver.events.JsonEvent;
import com.jalralin.driver.events.OrderListItemEvent;
import com.jalralin.driver.events.OrderStatusEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.ClientTariff;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.OwnOrderItem;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.callbacks.OrderForIdListener;
import com.jalralin.driver.network.callbacks.OrderStatusListener;
import com.jalralin.driver.network.callbacks.OwnOrdersListener;
import com.jalralin.driver.network.request.GetOrderForIdRequest;
import com.jalralin.driver.network.request.GetOwnOrdersRequest;
import com.jalralin.driver.network.request.SetOrderStatusRequest;
import com.jalralin.driver.util.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersFragment extends ListFragment {
    /**
     * Driver, service and work day come from the hosting WorkShiftActivity in onCreate; their ids,
     * callsign, secret code and tenant uri fill every request and intent built here.
     */
    private Driver driver;
    private Service service;
    private WorkDay workDay;
    private SwipeRefreshLayout refreshLayout;
    private TypedValue textMainColor;
    private TypedValue textSubscribeColor;
    private TypedValue backgroundColor;
    /**
     * Rows backing the adapter, header rows included; the list is cleared and refilled on each OK
     * reply to loadOrders.
     */
    private List<OwnOrderItem> orders;
    private PrefsStore settings;
    /**
     * Last order_data object received with an OK JsonEvent; read again when the status result
     * arrives, so it must still hold the same order at that point.
     */
    private JSONObject orderData;
    /**
     * Ten seconds (1000 * 10 ms) with one-second ticks that do nothing; only onFinish matters. It
     * is started for each tap on an active order and cancelled when a status result arrives.
     */
    private CountDownTimer timeoutTimer;
    /**
     * Id of the order the driver last tapped; both replies are compared with it before anything is
     * sent or saved.
     */
    private String orderId = "";
    private boolean loading;
    private OrdersAdapter adapter;
    /**
     * Blocking dialog shown while an order is being taken; dismissed by the timer or by any
     * RequestResultEvent.
     */
    private ProgressDialog progressDialog;
    /**
     * Empty means no take-order request is pending: it starts empty, is set per tap and is cleared
     * on timeout.
     */
    private String requestId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These casts require the host activity to be a WorkShiftActivity; any other host fails
        // here with a ClassCastException.
        driver = ((WorkShiftActivity) getActivity()).getDriver();
        service = ((WorkShiftActivity) getActivity()).getService();
        workDay = ((WorkShiftActivity) getActivity()).getWorkDay();
        // The three theme attributes are resolved once; their data fields are used as color ints
        // for the list background and the adapter's text and background.
        textMainColor = new TypedValue();
        textSubscribeColor = new TypedValue();
        backgroundColor = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.text_main, textMainColor, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeColor, true);
        getActivity().getTheme().resolveAttribute(R.attr.bg_main, backgroundColor, true);
        // Preferences are read later for the gps flags and written with the point confirmation
        // setting of a taken order.
        settings = new PrefsStore(getActivity().getApplicationContext());
        loading = false;
        orders = new ArrayList<>();
        // Created once per fragment and reused; CountDownTimer.start restarts the countdown, so a
        // second tap within ten seconds gives a fresh full ten seconds.
        timeoutTimer = new CountDownTimer(1000 * 10, 1000) {
            @Override
            public void onTick(long l) {

            }

            // Runs on timeout: after this a late result no longer matches requestId, and the
            // driver is no longer blocked by the dialog.
            @Override
            public void onFinish() {
                try {
                    // Clearing requestId makes any later RequestResultEvent for this request
                    // fail the id match in onEvent(RequestResultEvent), so it is dropped.
                    requestId = "";

                    // The dialog may never have been shown or may already be closed by a result,
                    // so both checks are needed before dismissing.
                    if (progressDialog != null)
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view built by ListFragment is wrapped in the custom refresh layout, and that
        // layout becomes the fragment's root view.
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // ListRefreshLayout decides through canChildScrollUp whether a downward swipe scrolls the
        // list or starts a refresh.
        refreshLayout = new ListRefreshLayout(getActivity().getApplicationContext());
        refreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout.setColorSchemeColors(Color.parseColor(AppConstants.getOrangeColorHex(getActivity().getApplicationContext())));
        // A swipe reloads only when a network is available; otherwise the spinner is stopped at
        // once and a toast explains why, so it does not spin with no request behind it.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When loading starts, the spinner stays on until onEvent(OwnOrdersEvent) stops
                // it.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    refreshLayout.setRefreshing(true);
                    loadOrders();
                } else {
                    refreshLayout.setRefreshing(false);
                    ToastUtils.showToast(getActivity(), getString(R.string.text_internet_access));
                }
            }
        });
        return refreshLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The background can only be set once the list view exists, so this waits for
        // onViewCreated rather than onCreate.
        getListView().setBackgroundColor(backgroundColor.data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment returns to the foreground. onStart runs before onResume,
        // so the bus registration is already in place when the reply is posted.
        loadOrders();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; a reply posted after onStop is not
        // delivered to this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here matches the register call in onStart; keeping the two in these paired
        // callbacks avoids registering twice.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Each row view carries its kind in tag_order_type and the order id in tag_order_id; the
        // kind chooses between taking the order here and opening the offer screen.
        switch (v.getTag(R.id.tag_order_type).toString()) {
            case "activeOrders":
                // An active order can be taken only while the activity's order stage is 0, meaning
                // no order is in progress; any other stage sends the driver to drawer item 1
                // instead.
                if(((WorkShiftActivity)getActivity()).getStageOrder() == 0){
                    // The dialog cannot be cancelled by the user, so it stays until a status
                    // result arrives or the ten-second timer ends.
                    progressDialog = ProgressDialog.show(getActivity(),
                            null,
                            getString(R.string.dialog_create_order),
                            false);
                    requestOrder(v.getTag(R.id.tag_order_id).toString());
                }else if (((WorkShiftActivity) getActivity()).getStageOrder() != 0) {
                    ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);
                } else {
                    if(((WorkShiftActivity)getActivity()).getProvider().equals("network"))
                        ToastUtils.showToast(getActivity(), getString(R.string.text_gpscoords_fail));
                }
                break;
            case "assignedOrders":
                // Assigned orders are not taken here; the offer screen gets the order id, service
                // and work day ids, the local and server times, and the kind of order.
                Intent intentOrdersActiveoffice = new Intent(getActivity().getApplicationContext(),
                        OrderOfferActivity.class);
                intentOrdersActiveoffice.putExtra("order_id", v.getTag(R.id.tag_order_id).toString());
                intentOrdersActiveoffice.putExtra("service_id", service.getId());
                intentOrdersActiveoffice.putExtra("workday_id", workDay.getId());
                // free_order is 2 for assigned orders and 3 for assigned pre-orders below;
                // type_order is passed through from the row tag here but fixed to "reserve_br" for
                // pre-orders.
                intentOrdersActiveoffice.putExtra("free_order", 2);
                intentOrdersActiveoffice.putExtra("type_order", v.getTag(R.id.tag_order_type).toString());
                intentOrdersActiveoffice.putExtra("source", "activity");
                intentOrdersActiveoffice.putExtra("time", new Date().getTime());
                intentOrdersActiveoffice.putExtra("server_time", ((WorkShiftActivity) getActivity()).getServerTime());
                intentOrdersActiveoffice.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // type_source is 0 when no order is in progress and 3 otherwise, so the offer
                // screen knows whether the driver is already busy.
                if (((WorkShiftActivity) getActivity()).getStageOrder() == 0)
                    intentOrdersActiveoffice.putExtra("type_source", 0);
                else
                    intentOrdersActiveoffice.putExtra("type_source", 3);
                // Boolean.valueOf gives true only for the text "true", ignoring case; any other
                // tag text, such as "1" or "yes", gives false.
                intentOrdersActiveoffice.putExtra("delete",
                        Boolean.valueOf(v.getTag(R.id.tag_order_delete).toString()));
                intentOrdersActiveoffice.putExtra("code_cancel", AppConstants.STATUS_ASSIGNED_REFUSED);
                intentOrdersActiveoffice.putExtra("music", false);
                // The activity, not the fragment, starts the offer screen, so the result for
                // request code 132 is delivered to the activity's onActivityResult.
                getActivity().startActivityForResult(intentOrdersActiveoffice, 132);
                break;
            // Same as the assigned case except for free_order, type_order and the refusal code
            // sent as code_cancel.
            case "assignedPreOrders":
                Intent intentOrdersActivePreoffice = new Intent(getActivity().getApplicationContext(),
                        OrderOfferActivity.class);
                intentOrdersActivePreoffice.putExtra("order_id", v.getTag(R.id.tag_order_id).toString());
                intentOrdersActivePreoffice.putExtra("service_id", service.getId());
                intentOrdersActivePreoffice.putExtra("workday_id", workDay.getId());
                intentOrdersActivePreoffice.putExtra("free_order", 3);
                intentOrdersActivePreoffice.putExtra("type_order", "reserve_br");
                intentOrdersActivePreoffice.putExtra("source", "activity");
                intentOrdersActivePreoffice.putExtra("time", new Date().getTime());
                intentOrdersActivePreoffice.putExtra("server_time", ((WorkShiftActivity) getActivity()).getServerTime());
                intentOrdersActivePreoffice.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (((WorkShiftActivity) getActivity()).getStageOrder() == 0)
                    intentOrdersActivePreoffice.putExtra("type_source", 0);
                else
                    intentOrdersActivePreoffice.putExtra("type_source", 3);
                intentOrdersActivePreoffice.putExtra("delete",
                        Boolean.valueOf(v.getTag(R.id.tag_order_delete).toString()));
                // Refusing a pre-order reports STATUS_PRE_ORDER_REFUSED, where an assigned order
                // reports STATUS_ASSIGNED_REFUSED.
                intentOrdersActivePreoffice.putExtra("code_cancel", AppConstants.STATUS_PRE_ORDER_REFUSED);
                intentOrdersActivePreoffice.putExtra("music", false);
                getActivity().startActivityForResult(intentOrdersActivePreoffice, 132);
                break;
        }
    }

    private void requestOrder(String id) {
        // First step of taking an order. The id is saved so the two replies can be matched against
        // it.
        orderId = id;
        // A fresh id per tap. It travels with the status request and must come back on
        // RequestResultEvent for the result to be applied. A tap made before the previous
        // reply arrives replaces it, so the older reply is ignored.
        requestId = UUID.randomUUID().toString();
        timeoutTimer.start();
        // LinkedHashMap keeps the parameters in insertion order: order id, tenant login, worker
        // login.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("order_id", id);
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());
        ((WorkShiftActivity)getActivity()).getSpiceManager().
                execute(new GetOrderForIdRequest(
                        getActivity().getApplicationContext(),
                        params,
                        driver.getSecretCode()
                ), new OrderForIdListener());
    }

    /**
     * Handles the reply to the order-by-id request. Only an OK reply moves the exchange forward;
     * the other actions end in a toast.
     */
    @Subscribe
    public void onEvent(JsonEvent event) {
        switch (event.getAction()) {
            case "OK":
                try {
                    // A reply without result or order_data throws JSONException and is caught
                    // below; the exchange then stops here and only the timer or a later event
                    // closes the dialog.
                    orderData = event.getData().getJSONObject("result").getJSONObject("order_data");
                    // orderData is kept in a field because onEvent(RequestResultEvent)
                    // builds the order from it. The status change is sent only when the result is
                    // for the order this fragment requested.
                    if (orderData != null)
                        if (!requestId.isEmpty() && orderId.equals(orderData.getString("order_id"))) {
                            // Second step: marks the order as assigned to this driver with a time
                            // to client of zero.
                            Map<String, String> params = new LinkedHashMap<>();
                            params.put("order_id", orderId);
                            // The status request carries requestId so that its result can be
                            // matched in onEvent(RequestResultEvent).
                            params.put("status_new_id", AppConstants.STATUS_ASSIGNED);
                            params.put("tenant_login", service.getUri());
                            // time_to_client is sent as the text "0", matching the zero stored on
                            // the current order when it is saved.
                            params.put("time_to_client", "0");
                            params.put("worker_login", driver.getCallsign());
                            ((WorkShiftActivity) getActivity()).getSpiceManager().
                                    execute(new SetOrderStatusRequest(
                                            getActivity().getApplicationContext(),
                                            params,
                                            driver.getSecretCode(),
                                        requestId
                                    ), new OrderStatusListener("other1"));
                        }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                break;

            // These toasts run directly in the subscriber, not through runOnUiThread as the
            // RequestResultEvent handler does.
            case "ORDER_IS_BUSY":
                ToastUtils.showToast(getActivity().getApplicationContext(), getString(R.string.error_order_is_busy));
                break;

            case "EMPTY_DATA_IN_DATABASE":
                ToastUtils.showToast(getActivity().getApplicationContext(), getString(R.string.error_empty));
                break;

            case "DRIVER_BLOCKED":
                ToastUtils.showToast(getActivity().getApplicationContext(), getString(R.string.error_driver_blocked));
                break;

            // A pre-order block shows the same message as a regular driver block.
            case "DRIVER_PRE_ORDER_BLOCKED":
                ToastUtils.showToast(getActivity().getApplicationContext(), getString(R.string.error_driver_blocked));
                break;
        }
    }

    @Subscribe
    public void onEvent(OrderStatusEvent event) {
        if (event.getStatus().equals("OK"))
            if (event.getCode() == 2) {
            }
    }

    /**
     * Final step: applies the result of the status change. A subscriber with no thread mode runs
     * on the posting thread, so all UI work here goes through runOnUiThread.
     */
    @Subscribe
    public void onEvent(RequestResultEvent event) {
        try {
            // The dialog is closed and the timer cancelled for every result event, before the
            // request id is compared.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                    timeoutTimer.cancel();
                }
            });

            Log.d("REOPEN_ORDER", "1");

            // Only the result carrying the id of the latest tap is applied; results from an older
            // tap, or arriving after the timeout cleared requestId, are skipped.
            if (event.getRequestId().equals(requestId)) {
                Log.d("REOPEN_ORDER", "2");

                switch (event.getStatus()) {
                    case "OK":
                        // Code 1 with the same order id and a cost object longer than three
                        // characters builds the order. For example a costData of "{}" has length 2
                        // and ends in the "Empty tariff" toast instead.
                        if (event.getCode() == 1
                                && orderData != null
                                && orderId.equals(orderData.getString("order_id"))
                                && orderData.getString("costData").length() > 3) {
                                        Log.d("REOPEN_ORDER", "3");
                                        // Called before the new current-order record is built and
                                        // saved for this driver.
                                        CurOrder.deleteByDriver(driver);
                                        Order order = new Order();
                                        CurOrder curOrder = new CurOrder();
                                        curOrder.setDriver(driver);
                                        curOrder.setOrderId(orderId);
                                        curOrder.setTimeToClient(0L);
                                        curOrder.setTimeBeginOrder(new Date().getTime());
                                        curOrder.setTariffData(orderData.getString("costData"));
                                        // Options are stored only when the array has at least one
                                        // entry; an empty array leaves the field unset.
                                        if (orderData.getJSONArray("options").length() > 0)
                                            curOrder.setOptions(orderData.getJSONArray("options").toString());

                                        // On a JSON null getString returns the text "null", so an
                                        // empty comment and that text are both left off the
                                        // current order and the order.
                                        if (orderData.getString("comment").length() > 0)
                                            if (!orderData.getString("comment").equals("null")) {
                                                curOrder.setComment(orderData.getString("comment"));
                                                order.setComment(orderData.getString("comment"));
                                            }

                                        curOrder.setAddress(orderData.getString("address"));
                                        curOrder.setStage(0);

                                        // The order starts with status and kind typeNew and a
                                        // creation time taken from the device clock.
                                        order.setWorkDay(workDay);
                                        order.setStatusOrder(AppConstants.typeNew);
                                        order.setOrderKind(AppConstants.typeNew);
                                        order.setCreateDatetime(new Date().getTime());
                                        order.setOrderId(orderId);
                                        order.setOrderIdService(orderData.getString("order_number"));
                                        order.setDriver(driver);
                                        order.setTariffData(orderData.getString("costData"));
                                        order.setAddress(orderData.getString("address"));
                                        order.setOrderTime(orderData.getString("order_time"));

                                        // When both clientPassenger and client are present the
                                        // passenger's name is used, otherwise the client's. Parts
                                        // are joined as last name, then name and second name each
                                        // with a leading space, and a null or empty part is
                                        // skipped; for example last_name "A", name "B",
                                        // second_name null gives "A B".
                                        try {
                                            if (!orderData.isNull("clientPassenger") && !orderData.isNull("client")) {
                                                order.setClientName(
                                                        ((!orderData.getJSONObject("clientPassenger").isNull("last_name") &&
                                                                orderData.getJSONObject("clientPassenger").getString("last_name").length() != 0) ? orderData.getJSONObject("clientPassenger").getString("last_name") : "")
                                                                + ((!orderData.getJSONObject("clientPassenger").isNull("name") &&
                                                                orderData.getJSONObject("clientPassenger").getString("name").length() != 0) ? " " + orderData.getJSONObject("clientPassenger").getString("name") : "")
                                                                + ((!orderData.getJSONObject("clientPassenger").isNull("second_name") &&
                                                                orderData.getJSONObject("clientPassenger").getString("second_name").length() != 0) ? " " + orderData.getJSONObject("clientPassenger").getString("second_name") : ""));
                                            } else
                                                order.setClientName(
                                                        ((!orderData.getJSONObject("client").isNull("last_name") &&
                                                                orderData.getJSONObject("client").getString("last_name").length() != 0) ? orderData.getJSONObject("client").getString("last_name") : "")
                                                                + ((!orderData.getJSONObject("client").isNull("name") &&
                                                                orderData.getJSONObject("client").getString("name").length() != 0) ? " " + orderData.getJSONObject("client").getString("name") : "")
                                                                + ((!orderData.getJSONObject("client").isNull("second_name") &&
                                                                orderData.getJSONObject("client").getString("second_name").length() != 0) ? " " + orderData.getJSONObject("client").getString("second_name") : "")
                                                );
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // A missing or empty phone stores null, so no stale number
                                        // is shown; a missing key is caught and logged.
                                        try {
                                            if (!orderData.isNull("phone") && orderData.getString("phone").length() > 0)
                                                order.setClientPhone(orderData.getString("phone"));
                                            else
                                                order.setClientPhone(null);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // The passenger phone replaces the client phone only when
                                        // both keys are non-null and the passenger phone is
                                        // non-empty.
                                        try {
                                            if (!orderData.isNull("client_passenger_phone") && !orderData.isNull("phone"))
                                                if (orderData.getString("client_passenger_phone").length() > 0)
                                                    order.setClientPhone(orderData.getString("client_passenger_phone"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // isDay equal to 1 marks a day tariff; any other value, 0
                                        // included, marks it as not day.
                                        if (orderData.getJSONObject("costData").getJSONObject("tariffInfo").getInt("isDay") == 1)
                                            order.setDay(true);
                                        else
                                            order.setDay(false);

                                        // The tariff label comes from the tariff object's name,
                                        // not from costData.
                                        order.setTariffLabel(orderData.getJSONObject("tariff").getString("name"));
                                        try {
                                            // If additionals_cost is missing or not a number, the
                                            // exception is caught and the extra cost stays unset.
                                            order.setDopCost(Double.valueOf(orderData.getJSONObject("costData").getString("additionals_cost")));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // The discount is set only when present; it is read back
                                        // at the cost choice below.
                                        if (!orderData.isNull("promo_code_discount"))
                                            order.setPromoCodeDiscount(orderData.getInt("promo_code_discount"));

                                        // Two tariffs are parsed from the same tariffInfo: the
                                        // city tariff from tariffDataCity with label CITY and the
                                        // track tariff from tariffDataTrack with label TRACK. Both
                                        // are saved with the order below.
                                        ClientTariff cityTariff = ClientTariff.parseFromJson(
                                                orderData.getJSONObject("costData").getJSONObject("tariffInfo").getJSONObject("tariffDataCity"),
                                                orderData.getJSONObject("costData").getJSONObject("tariffInfo").getInt("isDay"),
                                                "CITY",
                                                orderData
                                        );
                                        ClientTariff trackTariff = ClientTariff.parseFromJson(
                                                orderData.getJSONObject("costData").getJSONObject("tariffInfo").getJSONObject("tariffDataTrack"),
                                                orderData.getJSONObject("costData").getJSONObject("tariffInfo").getInt("isDay"),
                                                "TRACK",
                                                orderData
                                        );

                                        // A fixed price with a positive promo discount uses
                                        // summary_cost_no_discount; every other case uses
                                        // summary_cost. For example is_fix 1 with discount 10
                                        // takes the no-discount total, while is_fix 0 takes
                                        // summary_cost.
                                        if (orderData.getJSONObject("costData").getInt("is_fix") == 1 && order.getPromoCodeDiscount() > 0)
                                            order.setCostOrder(Double.valueOf(orderData.getJSONObject("costData").getString("summary_cost_no_discount")));
                                        else
                                            order.setCostOrder(Double.valueOf(orderData.getJSONObject("costData").getString("summary_cost")));

                                        // When both gps settings are "1", the order is forced to
                                        // fixed and both tariffs get accrual WIFI, which matches
                                        // none of the accrual branches below, so no included time
                                        // or distance is set.
                                        if (settings.getString("gps").equals("1") && settings.getString("gps_server").equals("1")) {
                                            order.setFix(1);
                                            cityTariff.setAccrual("WIFI");
                                            trackTariff.setAccrual("WIFI");
                                        } else
                                            order.setFix(orderData.getJSONObject("costData").getInt("is_fix"));


                                        // Wait time is kept in negative milliseconds; for example
                                        // a wait time of 5 gives -60000 * 5 = -300000.
                                        order.setTimeWaitCityClient(-60000L * cityTariff.getWaitTime());
                                        order.setTimeWaitTrackClient(-60000L * trackTariff.getWaitTime());

                                        // An order that is only in the city always starts "in";
                                        // otherwise the server's start_point_location is copied.
                                        if (order.isOnlyCity())
                                            order.setStartPoint("in");
                                        else
                                            order.setStartPoint(orderData.getJSONObject("costData").getString("start_point_location"));

                                        // The tariff for the planting values is chosen from
                                        // costData's start_point_location, not from the start
                                        // point just set, so an only-city order whose server value
                                        // is not "in" still uses the track tariff.
                                        if (orderData.getJSONObject("costData").getString("start_point_location").equals("in")) {
                                            order.setPlantingCost(cityTariff.getPlantingPrice());
                                            order.setNextCost(cityTariff.getNextKmPrice());
                                            order.setRounding(cityTariff.getRounding() > 0 ? cityTariff.getRounding() : 1);
                                            order.setMinPrice(cityTariff.getMinPrice());
                                            // The included amount is stored negative. TIME stores
                                            // minutes as milliseconds, for example 10 gives
                                            // -600000; DISTANCE and INTERVAL store the included
                                            // distance; MIXED stores both, the time from
                                            // getPlantingIncludeTime.
                                            if (cityTariff.getAccrual().equals("TIME"))
                                                order.setTimeCityInOrder(-60000 * (long) cityTariff.getPlantingInclude());
                                            else if (cityTariff.getAccrual().equals("DISTANCE"))
                                                order.setDisCityInOrder(-cityTariff.getPlantingInclude());
                                            else if (cityTariff.getAccrual().equals("MIXED")) {
                                                order.setTimeCityInOrder(-60000 * (long) cityTariff.getPlantingIncludeTime());
                                                order.setDisCityInOrder(-cityTariff.getPlantingInclude());
                                            } else if (cityTariff.getAccrual().equals("INTERVAL"))
                                                order.setDisCityInOrder(-cityTariff.getPlantingInclude());
                                        } else {
                                            order.setPlantingCost(trackTariff.getPlantingPrice());
                                            order.setNextCost(trackTariff.getNextKmPrice());
                                            // A rounding of zero or less becomes 1, the same rule
                                            // as for the city tariff.
                                            order.setRounding(trackTariff.getRounding() > 0 ? trackTariff.getRounding() : 1);
                                            order.setMinPrice(trackTariff.getMinPrice());
                                            if (trackTariff.getAccrual().equals("TIME"))
                                                order.setTimeTrackInOrder(-60000 * (long) trackTariff.getPlantingInclude());
                                            else if (trackTariff.getAccrual().equals("DISTANCE"))
                                                order.setDisTrackInOrder(-trackTariff.getPlantingInclude());
                                            else if (trackTariff.getAccrual().equals("MIXED")) {
                                                order.setTimeTrackInOrder(-60000 * (long) trackTariff.getPlantingIncludeTime());
                                                order.setDisTrackInOrder(-trackTariff.getPlantingInclude());
                                            } else if (trackTariff.getAccrual().equals("INTERVAL"))
                                                order.setDisTrackInOrder(-trackTariff.getPlantingInclude());
                                        }

                                        JSONArray options = orderData.getJSONArray("options");
                                        if(options != null)
                                        order.setDopOption(options.toString());

                                        // The payment field is stored as the order's cost type.
                                        order.setTypeCost(orderData.getString("payment"));
                                        try {
                                            // Both fixed costs share one try, so if city_cost
                                            // fails to parse, out_city_cost is not set either.
                                            order.setFixCityCost(Double.valueOf(orderData.getJSONObject("costData").getString("city_cost")));
                                            order.setFixOutCityCost(Double.valueOf(orderData.getJSONObject("costData").getString("out_city_cost")));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        try {
                                            // Written to preferences, not to the order, so it is
                                            // read from preferences later.
                                            settings.putString("require_point_confirmation_code",
                                                    orderData.getJSONObject("settings").getString("require_point_confirmation_code"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        try {
                                            // A missing calculationPoint is caught and logged; the
                                            // rest of the order is still saved.
                                            order.setCalculationPoint(
                                                    orderData.getJSONObject("costData").getJSONObject("tariffInfo").getString("calculationPoint")
                                            );
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        Intent intentOrdersActive = new Intent(getActivity().getApplicationContext(), WorkShiftActivity.class);
                                        intentOrdersActive.putExtra("service_id", service.getId());
                                        intentOrdersActive.putExtra("workday_id", workDay.getId());
                                        intentOrdersActive.putExtra("time", "0");
                                        intentOrdersActive.putExtra("showDialogGps", false);
                                        intentOrdersActive.putExtra("order_id", order.getOrderId());
                                        // The hand brake setting comes from the tariff's
                                        // auto_downtime field.
                                        order.setHandBrake(orderData.getJSONObject("tariff").getString("auto_downtime"));
                                        intentOrdersActive.putExtra("showDialog", "empty");

                                        // All four records are saved in one transaction. The
                                        // current order is saved first so its id can go into the
                                        // order, and the order before the tariffs so they can
                                        // point to it.
                                        ActiveAndroid.beginTransaction();
                                        try {
                                            curOrder.save();
                                            order.setCurOrderId(curOrder.getId());
                                            order.save();
                                            cityTariff.setOrder(order);
                                            trackTariff.setOrder(order);
                                            cityTariff.save();
                                            trackTariff.save();
                                            ActiveAndroid.setTransactionSuccessful();
                                            intentOrdersActive.putExtra("stageOrder", 1);
                                            ((WorkShiftActivity) getActivity()).setStageOrder(1);
                                        } catch (Exception e) {
                                            ((WorkShiftActivity) getActivity()).setStageOrder(0);
                                            // A failed save leaves the stage at 0, so the order
                                            // screen is not opened and the driver can tap again.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.showToast(getActivity().getApplicationContext(), "Save Order - Error");
                                                }
                                            });
                                        } finally {
                                            // endTransaction runs on both paths; without
                                            // setTransactionSuccessful it rolls back, so no
                                            // partial set of records remains.
                                            ActiveAndroid.endTransaction();
                                        }
                                        // Stage 1 is set only after a successful save, so only
                                        // then does the activity receive the order and the current
                                        // order and switch to drawer item 1.
                                        if (((WorkShiftActivity) getActivity()).getStageOrder() == 1) {
                                            ((WorkShiftActivity) getActivity()).setCurrentOrder(order);
                                            ((WorkShiftActivity) getActivity()).setCurOrder(curOrder);
                                            ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(1);
                                        }
                        } else
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast(getActivity().getApplicationContext(), "Empty tariff");
                                }
                            });
                        break;
                    // Refusals from the server show a toast on the UI thread; nothing is saved and
                    // the stage is left unchanged.
                    case "ORDER_IS_BUSY":
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(getActivity().getApplicationContext(), getString(R.string.error_order_is_busy));
                            }
                        });
                        break;
                    case "EMPTY_DATA_IN_DATABASE":
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(getActivity().getApplicationContext(), getString(R.string.error_empty));
                            }
                        });
                        break;
                    case "DRIVER_BLOCKED":
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(getActivity().getApplicationContext(), getString(R.string.error_driver_blocked));
                            }
                        });
                        break;
                    case "DRIVER_PRE_ORDER_BLOCKED":
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(getActivity().getApplicationContext(), getString(R.string.error_driver_blocked));
                            }
                        });
                        timeoutTimer.cancel();
                        break;
                    // A closed shift shows its own status message.
                    case "SHIFT_IS_CLOSED":
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(getActivity().getApplicationContext(), getString(R.string.status_shift_closed));
                            }
                        });
                        break;
                    // Any other status gives no message, only the timer cancel already done for
                    // every event.
                    default:
                        timeoutTimer.cancel();
                        break;
                }
            }
        } catch (Exception e) {
            // A JSONException while reading the order lands here, after some fields may already be
            // set on the unsaved objects.
            e.printStackTrace();
            // Order data that cannot be read leaves the taken order unsaved, as a failed save does.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(getActivity().getApplicationContext(), "Save Order - Error");
                }
            });
        }
    }

    /**
     * Handles the reply to loadOrders. Only the code "OK" rebuilds the list; any other code leaves
     * the old rows shown.
     */
    @Subscribe
    public void onEvent(OwnOrdersEvent event) {
        switch (event.getCode()) {
            case "OK":
                try {
                    // The list is rebuilt from scratch in this order: assigned orders ("current"
                    // title), active orders ("other" title), then assigned pre-orders. A "title"
                    // header row precedes each group, and an empty group gets no header.
                    orders.clear();

                    // For example 2 assigned orders, no active orders and 1 pre-order give 5 rows:
                    // a title, 2 orders, a title and 1 pre-order.
                    if (event.getAssignedOrders().size() > 0) {
                        orders.add(new OwnOrderItem("title", getString(R.string.titlelist_current_order)));
                        for (OwnOrderItem order : event.getAssignedOrders())
                            orders.add(order);
                    }

                    if (event.getActiveOrders().size() > 0) {
                        orders.add(new OwnOrderItem("title", getString(R.string.titlelist_unknow_order)));
                        for (OwnOrderItem order : event.getActiveOrders())
                            orders.add(order);
                    }

                    if (event.getAssignedPreOrders().size() > 0) {
                        orders.add(new OwnOrderItem("title", getString(R.string.titlelist_pre_order)));
                        Log.d("OWN_ORDERS", "count@3_2 " + event.getAssignedPreOrders().size());
                        for (OwnOrderItem order : event.getAssignedPreOrders())
                            orders.add(order);
                    }

                    // A new adapter is made for each reply and set on the list, which redraws it
                    // with the current theme colors.
                    adapter = new OrdersAdapter(
                            getActivity(),
                            orders,
                            textMainColor.data,
                            textSubscribeColor.data,
                            backgroundColor.data);
                    setListAdapter(adapter);

                    // Stopped inside the OK path and again below, so the spinner also stops when
                    // the code is not OK or the rebuild throws.
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared only for an OK reply, since it sits inside that case.
                loading = false;
                break;
        }
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    /**
     * Any OrderListItemEvent triggers a full reload; its contents are not read.
     */
    @Subscribe
    public void onEvent(OrderListItemEvent event) {
        loadOrders();
    }

    /**
     * Called on resume, on swipe refresh and on OrderListItemEvent. The list is rebuilt in
     * onEvent(OwnOrdersEvent).
     */
    private void loadOrders() {
        // Set before the request is sent and cleared on an OK reply in onEvent(OwnOrdersEvent).
        loading = true;
        Map<String, String> params = new LinkedHashMap<>();
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());
        ((WorkShiftActivity)getActivity()).getSpiceManager().
                execute(new GetOwnOrdersRequest(
                        getActivity(),
                        params,
                        driver.getSecretCode()
                ), new OwnOrdersListener(getActivity().getApplicationContext()));
    }

    /**
     * Returns true when the list can still scroll up. From API 15 on this comes from
     * ViewCompat.canScrollVertically with -1; earlier it is true when the first visible row is
     * past position 0 or the first child's top is above the top padding.
     */
    private static boolean isListAtTop(ListView listView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            return listView.getChildCount() > 0 &&
                    (listView.getFirstVisiblePosition() > 0
                            || listView.getChildAt(0).getTop() < listView.getPaddingTop());
        }
    }

    // Lets the pull-to-refresh gesture start only when the list cannot scroll further up.
    private class ListRefreshLayout extends SwipeRefreshLayout {
        /**
         * Built with the application context in onCreateView and wrapped around the fragment's
         * list view.
         */
        public ListRefreshLayout(Context context) {
            super(context);
        }

        /**
         * Returning true makes SwipeRefreshLayout let the list scroll up instead of starting a
         * refresh, so a refresh starts only when the list is visible and scrolled to its top.
         */
        @Override
        public boolean canChildScrollUp() {
            return getListView().getVisibility() == View.VISIBLE
                    && OrdersFragment.isListAtTop(getListView());
        }
    }
}
