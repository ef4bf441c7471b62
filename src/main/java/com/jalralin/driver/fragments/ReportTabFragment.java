/*
 * Builds one report page of a driver's work days and orders, choosing the period from the
 * "number_page" argument: 1 starts at the driver's current work day, 2 at Monday of this week, and
 * 3 and 4 at the first of this month, all ending now. For that period it loads work days, sums the
 * final cost of their orders and shows the order count, the rounded total and the period bounds.
 * Page 4 also lets the user pick either bound through a date picker. The picked date returns as a
 * local broadcast to the receiver set up in onStart, which recomputes the same totals. The
 * collected work day ids feed the detail list screen.
 */
package com.jalralin.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.ReportWorkDayListActivity;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.WorkDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportTabFragment extends Fragment{
	
	View rootView;
	SimpleDateFormat dateTimeFormat;
	SimpleDateFormat dateFormat;
	List<WorkDay> workDays;
	List<Order> orders;
	/**
	 * Ids of the work days in the current period, as strings; the detail button passes them on,
	 * and the receiver rebuilds them whenever a bound changes.
	 */
	ArrayList<String> workDayIds;
	long startTime;
	long endTime;
	double totalCost;
	Driver driver;
	DialogFragment datePicker;
	/**
	 * Shared by both bound buttons; its "num" value, 1 for start and 2 for end, is what the
	 * receiver matches to decide which bound a picked date replaces.
	 */
	Bundle pickerArgs;
	
	BroadcastReceiver dateReceiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_report_tab_month, container, false);
		
		driver = Driver.findById(getArguments().getLong("driver_id"));
		dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		workDayIds = new ArrayList<String>();
		orders = new ArrayList<Order>();
		totalCost = 0;
		
		datePicker = new DatePickerFragment();
		pickerArgs = new Bundle();
		
		Calendar calendar = Calendar.getInstance();
		if (getArguments().getInt("number_page") == 3) {
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		} else if (getArguments().getInt("number_page") == 2) {
			// shift back to Monday of the current week
			int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and each case maps it to the
			// offset back to Monday, e.g. Wednesday (4) becomes -2 and Sunday (1) becomes -6.
			switch (currentDay) {
				case 1: currentDay = -6; break;
				case 2: currentDay = 0; break;
				case 3: currentDay = -1; break;
				case 4: currentDay = -2; break;
				case 5: currentDay = -3; break;
				case 6: currentDay = -4; break;
				case 7: currentDay = -5; break;
			}
			calendar.add(Calendar.DATE, currentDay);
		} else if (getArguments().getInt("number_page") == 1) {
			WorkDay workday = WorkDay.findByColumn("driverID", String.valueOf(driver.getId()));
			if (workday != null) {
				calendar.setTime(new Date(workday.getStartWorkDay()));
			}
		} else if (getArguments().getInt("number_page") == 4) {
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		}

		// These three amounts are the time of day on the chosen date; subtracting them below moves
		// the start to midnight, e.g. 14:30:15 gives 50,400,000 + 1,800,000 + 15,000 ms.
		long hours = calendar.getTime().getHours() * 60 * 60 * 1000;
		long minutes = calendar.getTime().getMinutes() * 60 * 1000;
		long seconds = calendar.getTime().getSeconds() * 1000;

		endTime = Calendar.getInstance().getTime().getTime();
		// Page 1 keeps the exact start time of the work day and shows date and time; the other
		// pages start at midnight and show dates only.
		if (getArguments().getInt("number_page") == 1) {
			startTime = calendar.getTimeInMillis();
			workDays = WorkDay.findByDriverFrom(driver, startTime);
			Date date = new Date (startTime);
			((TextView) rootView.findViewById(R.id.textview_reporttab_timestart)).setText(dateTimeFormat.format(date));
			((TextView) rootView.findViewById(R.id.textview_reporttab_timeend)).setText(dateTimeFormat.format(new Date()));
		} else {
			startTime = calendar.getTimeInMillis() - hours - minutes - seconds;
			workDays = WorkDay.findByDriverAndPeriod(driver, startTime, endTime);
			Date date = new Date (startTime);
			((TextView) rootView.findViewById(R.id.textview_reporttab_timestart)).setText(dateFormat.format(date));
			((TextView) rootView.findViewById(R.id.textview_reporttab_timeend)).setText(dateFormat.format(new Date()));
		}
		for (WorkDay workday : workDays) {
			workDayIds.add(String.valueOf(workday.getId()));
			List<Order> workdayOrders = Order.findByWorkDay(workday);
			for (Order order : workdayOrders) {
				try {
					// An order whose final cost cannot be parsed throws before it is added, so it
					// is left out of both the count and the total.
					totalCost = totalCost + Double.valueOf(order.getFinalOrderCost());
					orders.add(order);
				} catch (Exception e) {
		            e.printStackTrace();
				}
			}
		}
		((TextView) rootView.findViewById(R.id.textview_reporttab_countorder)).setText(String.valueOf(orders.size()));
		((TextView) rootView.findViewById(R.id.textview_reporttab_allcost)).setText(RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), String.valueOf(Math.round(totalCost))));
		
		((LinearLayout) rootView.findViewById(R.id.relativelayout_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// With no work days in the period the button does nothing.
				if (workDayIds.size() > 0) {
					Intent orderIntent = new Intent(getActivity().getApplicationContext(), ReportWorkDayListActivity.class);
					orderIntent.putStringArrayListExtra("workday_ids", workDayIds);
					startActivity(orderIntent);
				}
			}
		});

		if (getArguments().getInt("number_page") == 4) {

			((LinearLayout) rootView.findViewById(R.id.relativelayout_btn_start)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					pickerArgs.putInt("num", 1);
					datePicker.setArguments(pickerArgs);
					datePicker.show(getFragmentManager(), "picker");
				}
			});

			((LinearLayout) rootView.findViewById(R.id.relativelayout_btn_end)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					pickerArgs.putInt("num", 2);
					datePicker.setArguments(pickerArgs);
					datePicker.show(getFragmentManager(), "picker");
				}
			});
		}
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		dateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Every page registers this receiver, but only page 4 has picker buttons, so the
				// other pages ignore the broadcast.
				if (getArguments().getInt("number_page") != 4) {
					return;
				}
				if (intent.getExtras().getInt("num") == 1) {
					startTime = intent.getExtras().getLong("date");
					((TextView) rootView.findViewById(R.id.textview_reporttab_timestart)).setText(dateFormat.format(new Date(startTime)));
				} else if (intent.getExtras().getInt("num") == 2) {
					endTime = intent.getExtras().getLong("date");
					((TextView) rootView.findViewById(R.id.textview_reporttab_timeend)).setText(dateFormat.format(new Date(endTime)));
				}
				// A start picked after the current end pulls the end forward to it, so the queried
				// period is never reversed.
				if (endTime < startTime) {
					endTime = startTime;
					((TextView) rootView.findViewById(R.id.textview_reporttab_timeend)).setText(dateFormat.format(new Date(endTime)));
				}
				// The same lists and sum are reused for the new period, so they are cleared before
				// recounting.
				orders.clear();
				totalCost = 0;
				workDayIds.clear();
				workDays = WorkDay.findByDriverAndPeriod(driver, startTime, endTime);
				for (WorkDay workday : workDays) {
					workDayIds.add(String.valueOf(workday.getId()));
					List<Order> workdayOrders = Order.findByWorkDay(workday);
					for (Order order : workdayOrders) {
						try {
							totalCost = totalCost + Double.valueOf(order.getFinalOrderCost());
							orders.add(order);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				((TextView) rootView.findViewById(R.id.textview_reporttab_countorder)).setText(String.valueOf(orders.size()));
				((TextView) rootView.findViewById(R.id.textview_reporttab_allcost)).setText(RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), String.valueOf(Math.round(totalCost))));
			}
		};
		
	    // Registered in onStart and removed in onStop, so picks arrive only while the fragment is
	    // started.
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dateReceiver, new IntentFilter("driver.datepicker"));
	}

	@Override
	public void onStop() {
		super.onStop();
	    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dateReceiver);	
	}
}
