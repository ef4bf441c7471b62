/*
 * Shows one week's income tab: summary totals (money, hours and minutes, completed orders) and a
 * paged list of order records. When the tab becomes visible while resumed, it shows its spinners
 * and reads "date_end" and "date_start" from its arguments. It then sends a statistics request and
 * a report request for that range. The results come back as IncomeEvent and WorkerReportEvent
 * through EventBus. Each handler ignores events unless this tab is the visible one, because
 * neighbouring tabs kept alive by the pager are registered too. The report handler rebuilds the
 * adapter on each response and appends a null placeholder when more pages exist.
 */
package com.jalralin.driver.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalralin.driver.App;
import com.jalralin.driver.R;
import com.jalralin.driver.adapters.IncomeWeekTabAdapter;
import com.jalralin.driver.events.WorkerReportEvent;
import com.jalralin.driver.events.IncomeEvent;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.OrderRecord;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.network.callbacks.ReportListener;
import com.jalralin.driver.network.callbacks.StatsListener;
import com.jalralin.driver.network.request.WorkerReportRequest;
import com.jalralin.driver.network.request.WorkerStatisticRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IncomeWeekTabFragment extends BaseFragment {

    private View view;
    private TypedValue mainTextValue, subscribeTextValue;
    private LinearLayout statsLayout;
    private TextView moneyText, timeText, ordersText;
    Service service;
    Driver driver;
    private String dateStart, dateEnd;
    private RecyclerView recyclerView;
    private Context context;
    private ProgressBar progressBar1, progressBar2;
    /**
     * This is the page requested when the tab becomes visible. No shown code changes it from 1.
     */
    private int page = 1;
    private List<OrderRecord> items;
    private IncomeWeekTabAdapter adapter;
    /**
     * Holds the page count from the latest report, and the page-change listener checks requested
     * pages against it.
     */
    private int lastPage;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_incomeweektab, container, false);
        mainTextValue = new TypedValue();
        subscribeTextValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.text_main, mainTextValue, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, subscribeTextValue, true);

        // Unlike the parent screens, service and driver come from the Application object, so they
        // must already be set there.
        service = ((App)getActivity().getApplication()).getService();
        driver = ((App)getActivity().getApplication()).getDriver();
        context = getActivity().getApplicationContext();
        moneyText = view.findViewById(R.id.income_money_summ);
        timeText = view.findViewById(R.id.income_timesum_value);
        ordersText = view.findViewById(R.id.income_orderssum_value);
        progressBar1 = view.findViewById(R.id.p_bar_income1);
        progressBar1.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green_btn), PorterDuff.Mode.SRC_IN);
        progressBar2 = view.findViewById(R.id.p_bar_income2);
        progressBar2.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green_btn), PorterDuff.Mode.SRC_IN);
        statsLayout = view.findViewById(R.id.ll_stats);

        recyclerView = view.findViewById(R.id.rv_income);
        // The decoration is added once, when the view is created. Adding it again would draw the
        // dividers twice.
        recyclerView.addItemDecoration(new IncomeWeekTabAdapter.DividerItemDecoration(getActivity().getApplicationContext()));
        items = new ArrayList<>();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager calls this when the tab is selected. Calling onResume here reloads the data
        // only if the fragment is already resumed. Otherwise the real onResume will load it.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the tab becomes visible, hiding the old stats and list until the new
        // events arrive.
        if (getUserVisibleHint() == true) {
            progressBar2.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressBar1.setVisibility(View.VISIBLE);
            statsLayout.setVisibility(View.GONE);
            loadFromArguments();
        }
    }

    private void loadFromArguments(){
        try {
            Bundle bundle = getArguments();
            // Without arguments nothing is requested, so the spinners stay visible.
            if (bundle != null) {
                dateEnd = bundle.getString("date_end");
                dateStart = bundle.getString("date_start");
                loadIncomeSummary(dateEnd, dateStart);
                // The summary and the first page are requested at the same time and are filled in
                // by separate handlers.
                loadOrdersPage(dateEnd, page, dateStart);
            }
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }

    }

    /**
     * The parameters are added in a fixed order through LinkedHashMap. The result is expected back
     * as an IncomeEvent.
     */
    public void loadIncomeSummary(final String dateEnd, final String dateStart){
        Map<String, String> hashMap = new LinkedHashMap<>();
        hashMap.put("end_date", dateEnd);
        hashMap.put("start_date", dateStart);
        hashMap.put("tenant_login", service.getUri());
        hashMap.put("worker_login", driver.getCallsign());
        getSpiceManager().execute(new WorkerStatisticRequest(context, hashMap,
                driver.getSecretCode()), new StatsListener());

    }

    /**
     * Same as the summary request with a "page" parameter added. The result is expected back as a
     * WorkerReportEvent.
     */
    public void loadOrdersPage(final String dateEnd, final int page, final String dateStart){
        Map<String, String> hashMap = new LinkedHashMap<>();
        hashMap.put("end_date", dateEnd);
        hashMap.put("page", String.valueOf(page));
        hashMap.put("start_date", dateStart);
        hashMap.put("tenant_login", service.getUri());
        hashMap.put("worker_login", driver.getCallsign());

        getSpiceManager().execute(new WorkerReportRequest(context, hashMap,
                driver.getSecretCode()), new ReportListener());

    }

    @Subscribe
    public void onEvent(IncomeEvent incomeEvent) {
        // Every tab registered on the bus receives the same event, so only the visible tab applies
        // it. Otherwise a hidden tab would show another week's totals.
        if (!getUserVisibleHint()) {
            return;
        }
        try{

            moneyText.setText(RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(),
                    String.format("%s", String.format(new Locale("ru"), "%.2f", incomeEvent.getSum()))));
            // Splits the total seconds into whole hours and leftover minutes, dropping the
            // remaining seconds: 3725 s becomes 1 hour and 2 minutes.
            int timeHours = incomeEvent.getTotalSeconds() / 3600;
            int timeMins = (incomeEvent.getTotalSeconds() % 3600) / 60;
            String formattedTime = String.format("%1$s %2$s %3$s %4$s", timeHours, getString(R.string.text_time_hour),
                    timeMins, getString(R.string.text_time_min_small));
            timeText.setText(formattedTime);

            ordersText.setText(String.format(getString(R.string.income_completed), String.valueOf(incomeEvent.getOrdersCount())));
            // Unlike IncomeFragment, the spinner is hidden only when all the text was set without
            // an exception.
            progressBar1.setVisibility(View.GONE);
            statsLayout.setVisibility(View.VISIBLE);


        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    @Subscribe
    public void onEvent(WorkerReportEvent addressHistoryEvent) {
        if (!getUserVisibleHint()) {
            return;
        }
        try{
            // Each response replaces the list, so the list holds only the records of the most
            // recently received page.
            items.clear();
            items.addAll(addressHistoryEvent.getRecords());

            adapter = new IncomeWeekTabAdapter(getActivity().getApplicationContext(),
                    items, addressHistoryEvent.getPage(), addressHistoryEvent.getPageCount());
            // The adapter calls this listener with the page it wants next. lastPage is read when
            // the call happens, so it already holds the count set below.
            adapter.setWeekChangeListener(new IncomeWeekTabAdapter.OnWeekChangeListener() {
                @Override
                public void onWeekChanged(final int page) {
                    // Pages beyond the last known page count are ignored.
                    if (page <= lastPage) {
                        // The load is posted so it runs after the current RecyclerView pass
                        // instead of changing the adapter during a callback.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {

                                adapter.notifyItemInserted(items.size() - 1);
                                loadOrdersPage(dateEnd, page, dateStart);
                            }
                        });
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            // A page count of 0 or 1 means no later page passes the check in the listener.
            lastPage = addressHistoryEvent.getPageCount();


            // A null item is the adapter's placeholder for further pages
            if (addressHistoryEvent.getPage() < addressHistoryEvent.getPageCount() ||
                    addressHistoryEvent.getPageCount() > 1) {
                // The placeholder is appended for page 1 of 3, and in fact whenever the count is
                // above 1, even on the last page. It is posted so it is inserted after the adapter
                // has been attached.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        items.add(null);
                        adapter.notifyItemInserted(items.size() - 1);

                    }
                });
            }

            // A new layout manager and adapter are attached on every report event, which replaces
            // the previous list state.
            recyclerView.setLayoutManager(
                    new IncomeWeekTabAdapter.WrapContentLinearLayoutManager(
                            getActivity(), LinearLayoutManager.VERTICAL, false));


            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Like the stats spinner, this one is hidden only when the whole update finished
            // without an exception.
            progressBar2.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so events for this tab are missed while it is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
