/*
 * Shows a pull-to-refresh list of pre-booked orders inside the host WorkShiftActivity, with the
 * same loops and receiver as the free list. For "reserve", loadOrders sends only the tenant and
 * worker login through the activity's spice manager. The reply arrives on EventBus as a
 * MapListEvent titled "reserve", and its rows are shown in the order received. The loading flag
 * keeps the push receiver and the 30-second reload loop from overlapping a pending request.
 * Tapping a row opens OrderOfferActivity for result with pre-order confirm and refuse codes and no
 * limit check.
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
import com.jalralin.driver.events.MapListEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.callbacks.PreListListener;
import com.jalralin.driver.network.request.GetOrdersListRequest;
import com.jalralin.driver.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host must be a WorkShiftActivity and the arguments must hold a non-null "type" string.
 */
public class ReserveOrdersFragment extends ListFragment {
    SwipeRefreshLayout swipeRefresh;
    /**
     * Set when a request starts. Cleared by a "reserve" event or by the placeholder branch.
     */
    boolean loading;
    Handler refreshHandler, reloadHandler;
    Runnable refreshRunnable, reloadRunnable;
    BroadcastReceiver receiver;
    PrefsStore prefs;
    Driver driver;
    Service service;
    WorkDay workDay;
    /**
     * Null until the first "reserve" event. The refresh loop skips redrawing while it is null.
     */
    OrderListAdapter adapter;
    List<Map<String, String>> orders;
    /**
     * Shown when "type" is neither "free" nor "reserve".
     */
    String[] placeholderItems = new String[] {"one", "two", "three"};

    private TypedValue textMainValue, textSubscribeValue, bgMainValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        driver = ((WorkShiftActivity)getActivity()).getDriver();
        service = ((WorkShiftActivity)getActivity()).getService();
        workDay = ((WorkShiftActivity)getActivity()).getWorkDay();
        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();
        bgMainValue = new TypedValue();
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
        swipeRefresh = new ReserveListSwipeRefreshLayout(getActivity().getApplicationContext());
        swipeRefresh.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeRefresh.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeRefresh.setColorSchemeColors(Color.parseColor(AppConstants.getOrangeColorHex(getActivity().getApplicationContext())));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When offline, the spinner stops and a toast is shown. No request is sent.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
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
        getListView().setBackgroundColor(bgMainValue.data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads on every resume without checking loading.
        loadOrders();
    }

    private void loadOrders() {
        loading = true;
        // Unlike the free list, no position is sent.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());
        // In this fragment, "free" sends nothing.
        if (!getArguments().getString("type").equals("free")) {
            if (getArguments().getString("type").equals("reserve")) {
                // A failure in execute is only printed, and no event follows.
                try {
                    ((WorkShiftActivity) getActivity()).getSpiceManager().execute(new GetOrdersListRequest(getActivity(), params, driver.getSecretCode(), getArguments().getString("type")), new PreListListener(getArguments().getString("type"), getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Any other type shows the placeholder list and clears both loading and the
                // spinner at once.
                setListAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, placeholderItems));
                loading = false;
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop. Registering twice throws in EventBus.
        EventBus.getDefault().register(this);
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
        // Redraws the current rows every second until onStop removes the callback.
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
                // Repeats every 30000 ms (30 seconds), skipping the request while one is pending.
                reloadHandler.postDelayed(reloadRunnable, 30000);
            }
        };
        reloadHandler.post(reloadRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Unregisters the receiver instance made in the matching onStart.
        getActivity().unregisterReceiver(receiver);
        try {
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
        Intent intent = new Intent(getActivity().getApplicationContext(), OrderOfferActivity.class);
        intent.putExtra("order_id", view.getTag(R.id.tag_order_id).toString());
        intent.putExtra("service_id", service.getId());
        intent.putExtra("workday_id", workDay.getId());
        // This list sends 3, while the free list sends 2.
        intent.putExtra("free_order", 3);
        intent.putExtra("type_order", view.getTag(R.id.tag_order_type).toString());
        intent.putExtra("source", "activity");
        intent.putExtra("time", new Date().getTime());
        intent.putExtra("server_time", ((WorkShiftActivity)getActivity()).getServerTime());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Sends type_source 3 when the driver has an order stage and the row is not "reserve". For
        // example, stage 2 with type "free" gives 3, while stage 2 with type "reserve" gives 0.
        if (((WorkShiftActivity)getActivity()).getStageOrder() != 0 && !view.getTag(R.id.tag_order_type).toString().equals("reserve")) {
            intent.putExtra("type_source", 3);
        } else {
            intent.putExtra("type_source", 0);
        }
        intent.putExtra("delete", false);
        // Both codes are fixed to the pre-order refused and confirmed statuses.
        intent.putExtra("code_cancel", AppConstants.STATUS_PRE_ORDER_REFUSED);
        intent.putExtra("code_next", AppConstants.STATUS_PRE_ORDER_CONFIRMED);
        intent.putExtra("music", false);
        // Started from the activity with the same request code 132 as the free list, so the
        // activity receives the result.
        getActivity().startActivityForResult(intent, 132);
    }

    @Subscribe
    public void onEvent(MapListEvent event) {
        // Only "reserve" events replace the rows; any other title just stops the spinner.
        if (event.getTitle().equals("reserve")) {
            try {
                // Empties the list the old adapter holds, then takes the event's rows unsorted.
                orders.clear();
                orders = event.getRows();
                adapter = new OrderListAdapter(getActivity(), orders, textMainValue.data, textSubscribeValue.data, bgMainValue.data);
                setListAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even if building the adapter threw, so reloads can resume.
            loading = false;
        }
        // Runs for every event, whatever its title.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * From API 15, asks the view whether it can scroll up. Earlier versions compare the first
     * row's position and top edge against the padding.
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
    private class ReserveListSwipeRefreshLayout extends SwipeRefreshLayout {
        public ReserveListSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            // A hidden list reports that it cannot scroll, so the gesture may still start.
            ListView listView = getListView();
            if (listView.getVisibility() == View.VISIBLE) {
                return canListScrollUp(listView);
            } else {
                return false;
            }
        }
    }
}
