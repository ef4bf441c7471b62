/*
 * Shows the driver's income and completed-order count for the current Monday-to-Sunday week, plus
 * the current balance. When the view is created, two requests go out through the fragment's spice
 * manager, one for statistics and one for the balance. Their results arrive as IncomeEvent and
 * BalanceEvent through EventBus, and each handler hides its spinner and shows its value. The
 * fragment receives these events only between onStart and onStop. Tapping the week row swaps in
 * the weekly breakdown, and tapping the balance opens card top-up only when a preference allows
 * it.
 */
package com.jalralin.driver.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalralin.driver.CardActivity;
import com.jalralin.driver.IncomeActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.events.BalanceEvent;
import com.jalralin.driver.events.IncomeEvent;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.network.callbacks.StatsListener;
import com.jalralin.driver.network.callbacks.WorkerBalanceListener;
import com.jalralin.driver.network.request.GetWorkerBalanceRequest;
import com.jalralin.driver.network.request.WorkerStatisticRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class IncomeFragment extends BaseFragment {
    private View view;
    private LinearLayout weekLayout;
    private TextView incomeValueText, ordersCountText, balanceText;
    private ProgressBar progressBar1, progressBar2;
    private PrefsStore settings;
    private Service service;
    private Driver driver;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private LinearLayout balanceLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_income, container, false);

        settings = new PrefsStore(getActivity().getApplicationContext());

        balanceText = view.findViewById(R.id.tv_balance);
        // The values stay hidden and the spinners stay visible until the matching event arrives,
        // so stale or empty text is never shown.
        balanceText.setVisibility(View.GONE);
        incomeValueText = view.findViewById(R.id.tv_income_value);
        incomeValueText.setVisibility(View.GONE);
        ordersCountText = view.findViewById(R.id.tv_orders_count);
        ordersCountText.setVisibility(View.GONE);

        progressBar1 = view.findViewById(R.id.p_bar_income1);
        // The colour filter only tints the indeterminate drawable. It does not change the bar's
        // state.
        progressBar1.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green_btn), PorterDuff.Mode.SRC_IN);
        progressBar1.setVisibility(View.VISIBLE);

        progressBar2 = view.findViewById(R.id.p_bar_income2);
        progressBar2.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green_btn), PorterDuff.Mode.SRC_IN);
        progressBar2.setVisibility(View.VISIBLE);


        // The hosting activity must be an IncomeActivity; any other host makes this cast throw.
        driver = ((IncomeActivity) getActivity()).getDriver();
        service = ((IncomeActivity) getActivity()).getService();

        // Current week, Monday to Sunday
        final SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // Because the week is set to start on Monday, this moves to the Monday of the current
        // week. On a Sunday it goes back six days, not forward one. Adding six days then gives
        // that week's Sunday, so on a Wednesday the range runs from the previous Monday to the
        // coming Sunday.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        String firstDate = shortDateFormat.format(calendar.getTime());
        calendar.add(Calendar.DATE, 6);
        String lastDate = shortDateFormat.format(calendar.getTime());

        // LinkedHashMap keeps the keys in insertion order, so the parameters reach the request in
        // exactly this order.
        Map<String, String> statsHashMap = new LinkedHashMap<>();
        statsHashMap.put("end_date", lastDate);
        statsHashMap.put("start_date", firstDate);
        statsHashMap.put("tenant_login", service.getUri());
        statsHashMap.put("worker_login", driver.getCallsign());

        getSpiceManager().execute(new WorkerStatisticRequest(getActivity().getApplicationContext(),
                statsHashMap, driver.getSecretCode()), new StatsListener());

        Map<String, String> balanceHashMap = new LinkedHashMap<>();
        balanceHashMap.put("tenant_login", service.getUri());
        // The city id comes from stored preferences rather than from the driver model, so it must
        // already be saved before this screen opens.
        balanceHashMap.put("worker_city_id", settings.getString("city_id"));
        balanceHashMap.put("worker_login", driver.getCallsign());

        // Both requests run at the same time, and each one finishes independently through its own
        // event handler below.
        getSpiceManager().execute(new GetWorkerBalanceRequest(getActivity().getApplicationContext(),
                balanceHashMap, driver.getSecretCode()), new WorkerBalanceListener());


        weekLayout = view.findViewById(R.id.income_week);
        weekLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment manager is read on each click, so it is always the current
                // activity's.
                fragmentManager = getActivity().getSupportFragmentManager();
                IncomeWeekFragment incomeWeekFragment = new IncomeWeekFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                // Replaces whatever is shown in income_container with a new weekly fragment. The
                // transaction is not added to the back stack.
                fragmentTransaction.replace(R.id.income_container, incomeWeekFragment);
                fragmentTransaction.commit();
            }
        });

        balanceLayout = view.findViewById(R.id.current_balance);
        balanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Card top-up is offered only when the stored flag is exactly "1". Any other value
                // makes the tap do nothing.
                if (settings.getString("allow_refill_balance_by_bank_card").equals("1")){
                    Intent intent = new Intent(getActivity().getApplicationContext(), CardActivity.class);
                    intent.putExtra("service_id", service.getId());
                    startActivity(intent);
                }
            }
        });

        return view;
    }

    @Subscribe
    public void onEvent(IncomeEvent incomeEvent) {
        try {
            // The Russian locale formats the sum to two decimals with a comma separator, so 1234.5
            // is shown as "1234,50".
            incomeValueText.setText(String.format("%s", String.format(new Locale("ru"), "%.2f", incomeEvent.getSum())));
            ordersCountText.setText(String.format(getString(R.string.income_completed), String.valueOf(incomeEvent.getOrdersCount())));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // These lines run even if setting the text threw, so the spinner always goes away once the
        // event arrives.
        progressBar1.setVisibility(View.GONE);
        ordersCountText.setVisibility(View.VISIBLE);
        incomeValueText.setVisibility(View.VISIBLE);

    }

    @Subscribe
    public void onEvent(BalanceEvent balanceEvent) {
        try{

            // Joins the balance and the currency with a space, for example 150 and a currency code
            // give "150 <code>".
            balanceText.setText(String.format("%s %s", balanceEvent.getBalance(), balanceEvent.getCurrency()));
        }
        catch (Exception e){
            e.printStackTrace();
        }
        progressBar2.setVisibility(View.GONE);
        balanceText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events posted while the
        // fragment is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}
