/*
 * Shows a pull-to-refresh list of orders inside the host WorkShiftActivity, with its behaviour
 * chosen by the "type" argument. loadOrders sends the tenant, worker login and stored position.
 * For "free" the request goes through the activity's spice manager, and the reply comes back as a
 * FreeOrdersEvent on EventBus. onEvent sorts those rows nearest first and installs an
 * OrderListAdapter. The shared loading flag makes the push receiver and the ten-second reload loop
 * skip while a request is pending. Between onStart and onStop, a second loop redraws the rows
 * every second.
 */
package com.jalralin.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalralin.driver.OrderOfferActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.adapters.OrderListAdapter;
import com.jalralin.driver.events.FreeOrdersEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.callbacks.FreeListListener;
import com.jalralin.driver.network.request.GetOrdersListRequest;
import com.jalralin.driver.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host must be a WorkShiftActivity and the arguments must hold a non-null "type" string,
 * because both are read without checks.
 */
public class FreeOrdersFragment extends ListFragment {
    SwipeRefreshLayout swipeRefresh;
    /**
     * True from the moment a request is sent until a reply or a non-sending branch clears it. Only
     * the receiver and the reload loop check it.
     */
    boolean loading;
    /**
     * Both handlers are created on the main thread in onStart, so their runnables run there and
     * can touch views.
     */
    Handler refreshHandler, reloadHandler;
    Runnable refreshRunnable, reloadRunnable;
    BroadcastReceiver receiver;
    PrefsStore prefs;
    Driver driver;
    Service service;
    WorkDay workDay;
    /**
     * Stays null until the first "free" reply. The refresh loop checks for null before redrawing.
     */
    OrderListAdapter adapter;
    List<Map<String, String>> orders;
    /**
     * Shown through a plain ArrayAdapter when "type" is neither "free" nor "reserve".
     */
    String[] placeholderItems = new String[] {"one", "two", "three"};

    /**
     * Resolved once in onCreate. The data values are passed as colours to the list background and
     * to each OrderListAdapter.
     */
    private TypedValue textMainValue, textSubscribeValue, bgMainValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These casts throw ClassCastException if the fragment is hosted by any other activity.
        driver = ((WorkShiftActivity)getActivity()).getDriver();
        service = ((WorkShiftActivity)getActivity()).getService();
        workDay = ((WorkShiftActivity)getActivity()).getWorkDay();
        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();
        bgMainValue = new TypedValue();
        // The true flag resolves theme references, so data holds the final value rather than a
        // reference id.
        getActivity().getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);
        getActivity().getTheme().resolveAttribute(R.attr.bg_main, bgMainValue, true);
        prefs = new PrefsStore(getActivity().getApplicationContext());
        loading = false;
        orders = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Wrap the list in a pull-to-refresh layout
        swipeRefresh = new FreeListSwipeRefreshLayout(getActivity().getApplicationContext());
        swipeRefresh.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeRefresh.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Color.parseColor throws IllegalArgumentException if the hex string from AppConstants is
        // malformed.
        swipeRefresh.setColorSchemeColors(Color.parseColor(AppConstants.getOrangeColorHex(getActivity().getApplicationContext())));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When offline, the spinner is stopped and a toast is shown. No request is sent,
                // so loading keeps its current value.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    // The spinner stays on until onEvent or one of the non-sending branches of
                    // loadOrders turns it off.
                    swipeRefresh.setRefreshing(true);
                    loadOrders();
                } else {
                    swipeRefresh.setRefreshing(false);
                    ToastUtils.show(getActivity(), getString(R.string.text_internet_access));
                }
            }
        });
        return swipeRefresh;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The colour is applied here because the list view only exists once onCreateView has
        // returned.
        getListView().setBackgroundColor(bgMainValue.data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called without checking loading, so each resume sends a fresh request even if one is
        // already pending.
        loadOrders();
    }

    private void loadOrders() {
        // Set before the request so the push receiver and reload timer skip while a reply is
        // pending. A "free" reply, a non-OK reply, or the branches that send nothing clear it.
        loading = true;
        // LinkedHashMap keeps the parameters in the order they are put.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("tenant_login", service.getUri());
        // Latitude and longitude are the last strings stored in PrefsStore under "lat" and "lon".
        params.put("worker_lat", prefs.getString("lat"));
        params.put("worker_login", driver.getCallsign());
        params.put("worker_lon", prefs.getString("lon"));
        // Reads "type" straight from the arguments. A missing bundle or key ends in a
        // NullPointerException.
        if (getArguments().getString("type").equals("free")) {
            try {
                ((WorkShiftActivity) getActivity()).getSpiceManager().execute(new GetOrdersListRequest(getActivity(), params, driver.getSecretCode(), getArguments().getString("type")), new FreeListListener(getArguments().getString("type"), getActivity()));
            } catch (Exception e) {
                // A failure in execute is only printed. No event arrives for it.
                e.printStackTrace();
            }
        } else if (!getArguments().getString("type").equals("reserve")) {
            a(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, placeholderItems));
            loading = false;
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        } else {
            loading = false;
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Sets the given adapter on the list. Both the placeholder list and each OrderListAdapter go
     * through here.
     */
    private void a(android.widget.ListAdapter listAdapter) {
        setListAdapter(listAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop. EventBus throws if the same subscriber is registered
        // twice.
        EventBus.getDefault().register(this);
        // A new receiver is made on each start, and onStop unregisters that same instance.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!loading) {
                    loadOrders();
                }
            }
        };
        // The "free" type listens for actionPushFree and "reserve" for actionPushPre.
        IntentFilter filter = null;
        if (getArguments().getString("type").equals("free")) {
            filter = new IntentFilter(AppConstants.actionPushFree);
        } else if (getArguments().getString("type").equals("reserve")) {
            filter = new IntentFilter(AppConstants.actionPushPre);
        }
        getActivity().registerReceiver(receiver, filter);
        refreshHandler = new Handler();
        // Redraws the current rows every second even when no new data has arrived.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reposting from inside run keeps the loop going until onStop removes the pending
                // callback.
                refreshHandler.postDelayed(refreshRunnable, 1000);
            }
        };
        refreshHandler.post(refreshRunnable);
        reloadHandler = new Handler();
        reloadRunnable = new Runnable() {
            @Override
            public void run() {
                if (!loading) {
                    loadOrders();
                }
                // Repeats every 10000 ms (10 seconds). A round that finds loading set skips the
                // request but still reposts.
                reloadHandler.postDelayed(reloadRunnable, 10000);
            }
        };
        reloadHandler.post(reloadRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Must unregister the instance created in the matching onStart.
        getActivity().unregisterReceiver(receiver);
        try {
            // Removing the pending post ends the self-reposting loop.
            refreshHandler.removeCallbacks(refreshRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            reloadHandler.removeCallbacks(reloadRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Blocks the offer when the driver is already on an order (stage above 0), the preference
        // is "0", and the row is "free". For example, stage 1, preference "0" and type "free"
        // shows the limit toast, while preference "1" opens the offer as "free_br". Rows must
        // carry the order id and type tags, or toString throws.
        if (((WorkShiftActivity)getActivity()).getStageOrder() > 0 && prefs.getString("allow_reserve_urgent_orders").equals("0") && view.getTag(R.id.tag_order_type).toString().equals("free")) {
            ToastUtils.show(getActivity(), getString(R.string.status_error_limit));
        } else {
            Intent intent = new Intent(getActivity().getApplicationContext(), OrderOfferActivity.class);
            intent.putExtra("order_id", view.getTag(R.id.tag_order_id).toString());
            intent.putExtra("service_id", service.getId());
            intent.putExtra("workday_id", workDay.getId());
            // This list sends 2, while the reserve list sends 3.
            intent.putExtra("free_order", 2);
            // Same test as the code_next choice below, and the two must stay in step. When it
            // holds, the extras are "free_br" and STATUS_TAKEN_AFTER_CURRENT; otherwise they are the
            // row type and STATUS_FREE_ORDER_TAKEN.
            if (((WorkShiftActivity)getActivity()).getStageOrder() > 0 && prefs.getString("allow_reserve_urgent_orders").equals("1") && view.getTag(R.id.tag_order_type).toString().equals("free")) {
                intent.putExtra("type_order", "free_br");
            } else {
                intent.putExtra("type_order", view.getTag(R.id.tag_order_type).toString());
            }
            intent.putExtra("source", "activity");
            // Sends the local clock time together with the activity's server time.
            intent.putExtra("time", new Date().getTime());
            intent.putExtra("server_time", ((WorkShiftActivity)getActivity()).getServerTime());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("delete", false);
            // The cancel code is fixed, while the next-status code depends on the same test used
            // for type_order.
            intent.putExtra("code_cancel", AppConstants.FREE_ORDER_CANCEL_CODE);
            intent.putExtra("music", false);
            if (((WorkShiftActivity)getActivity()).getStageOrder() > 0 && prefs.getString("allow_reserve_urgent_orders").equals("1") && view.getTag(R.id.tag_order_type).toString().equals("free")) {
                intent.putExtra("code_next", AppConstants.STATUS_TAKEN_AFTER_CURRENT);
            } else {
                intent.putExtra("code_next", AppConstants.STATUS_FREE_ORDER_TAKEN);
            }
            // Started from the activity, so the result with code 132 goes to the activity's
            // onActivityResult.
            getActivity().startActivityForResult(intent, 132);
        }
    }

    @Subscribe
    public void onEvent(FreeOrdersEvent event) {
        // An OK event that is not "free" only stops the spinner and leaves loading set. An event
        // that is not OK stops the spinner and clears loading.
        if (event.getStatus().equals("OK")) {
            // Only replies for the "free" list rebuild the rows.
            if (event.getType().equals("free")) {
                try {
                    // Empties the list the previous adapter was built on, then points at the
                    // event's list, which the sort changes in place.
                    orders.clear();
                    orders = event.getOrders();
                    try {
                        // Sorted by distance descending, then reversed to nearest first
                        Collections.sort(orders, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareByDistance((Map)lhs, (Map)rhs);
                            }

                            public int compareByDistance(Map<String, String> a, Map<String, String> b) {
                                // Parses "dis" as a double. A missing or non-numeric value throws,
                                // which is caught below and leaves the list unsorted. For example,
                                // distances 1.5, 0.3 and 2.0 sort to 2.0, 1.5, 0.3 and reverse to
                                // 0.3, 1.5, 2.0.
                                return Double.valueOf(b.get("dis")).compareTo(Double.valueOf(a.get("dis")));
                            }
                        });
                        Collections.reverse(orders);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A new adapter is built for each reply, and the refresh loop then redraws
                    // this one.
                    adapter = new OrderListAdapter(getActivity(), orders, textMainValue.data, textSubscribeValue.data, bgMainValue.data);
                    a(adapter);
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared even if building the adapter threw, so the next reload round can send
                // again.
                loading = false;
            }
        } else {
            loading = false;
        }
        // Stops the spinner for every kind of event, including the ones that leave loading set.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * From API 15, asks the view whether it can scroll up (direction -1). Earlier versions check
     * whether the first visible row is past index 0 or sits above the top padding. An empty list
     * on an older version returns false.
     */
    private static boolean canListScrollUp(ListView listView) {
        boolean canScroll = false;
        if (android.os.Build.VERSION.SDK_INT >= 15) {
            canScroll = ViewCompat.canScrollVertically(listView, -1);
        } else if (listView.getChildCount() > 0) {
            canScroll = listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < listView.getPaddingTop();
        }
        return canScroll;
    }

    // Lets the refresh gesture start only when the list is at its top
    private class FreeListSwipeRefreshLayout extends SwipeRefreshLayout {
        public FreeListSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            // A hidden list reports that it cannot scroll, so the refresh gesture may still start.
            ListView listView = getListView();
            if (listView.getVisibility() == View.VISIBLE) {
                return canListScrollUp(listView);
            } else {
                return false;
            }
        }
    }
}
