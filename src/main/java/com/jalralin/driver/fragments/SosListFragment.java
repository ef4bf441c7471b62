/*
 * Lists the SOS signals stored for a driver, keeping only those received in the last three hours
 * and deleting the rest from storage. The list is rebuilt when the view is created and again on
 * every push SOS broadcast while the fragment is started. Tapping a row opens a map screen for
 * that signal's position.
 */
package com.jalralin.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.jalralin.driver.HelpMapActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.adapters.HelpListAdapter;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.models.SosSignal;
import com.jalralin.driver.models.Driver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SosListFragment extends ListFragment{
	
	Driver driver;
	HelpListAdapter adapter;
	BroadcastReceiver dataChangeReceiver;
	
	@Override
	public void onViewCreated(View view,
			Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		driver = Driver.findById(getArguments().getLong("driver_id"));
		
		loadSosList();
	}
	
	private void loadSosList() {
		List<SosSignal> workingList = SosSignal.findByDriver(driver);
		List<SosSignal> helpList = new ArrayList<SosSignal>();
		long time = Calendar.getInstance().getTime().getTime();
		// signals older than three hours are removed
		for (SosSignal sos : workingList) {
			// Three hours is 10,800,000 ms; a signal received at time T is shown while T plus that
			// exceeds now, and deleted otherwise.
			if (sos.getReceivedAt() + 3 * 60 * 60 * 1000 > time) {
				helpList.add(sos);
			} else {
				sos.delete();
			}
		}
		setEmptyText(getString(R.string.text_listsos_empty));
		// A new adapter is built on each load, replacing the previous list.
		adapter = new HelpListAdapter(getActivity().getApplicationContext(), helpList);
		setListAdapter(adapter);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		dataChangeReceiver = new BroadcastReceiver() {
			@Override
		    public void onReceive(Context context, Intent intent) {
				try {
					loadSosList();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		};
		IntentFilter filter = new IntentFilter(AppConstants.actionPushSos);
		// Registered on the activity for global broadcasts rather than through a local manager,
		// and paired with the unregister in onStop.
		getActivity().registerReceiver(dataChangeReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(dataChangeReceiver);
	}
	
	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		
		Intent intent = new Intent(getActivity().getApplicationContext(), HelpMapActivity.class);
		// Position and car description come from tags on the tapped row view; lat and lon must be
		// present, while a missing description falls back to a fixed text.
		intent.putExtra("lat", view.getTag(R.id.tag_car_lat).toString());
		intent.putExtra("lon", view.getTag(R.id.tag_car_lon).toString());
		if (view.getTag(R.id.tag_car_desc) != null) {
			intent.putExtra("car_data", view.getTag(R.id.tag_car_desc).toString());
		} else {
			intent.putExtra("car_data", "unknow car");
		}
		startActivity(intent);
	}
}
