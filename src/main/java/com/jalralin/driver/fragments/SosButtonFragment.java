/*
 * Toggles the driver's SOS signal on the server with one button. A click, when the network is up
 * and no request is pending, posts the tenant, callsign and last stored coordinates. It goes to
 * the set or the unset endpoint, depending on the driver's current help flag. An "OK" reply flips
 * and saves that flag and swaps the button label.
 */
package com.jalralin.driver.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.util.ApiClient;
import com.jalralin.driver.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SosButtonFragment extends Fragment implements View.OnClickListener, ApiClient.ResponseCallback{
	
	View rootView;
	Driver driver;
	com.loopj.android.http.RequestParams requestParams;
	Service service;
	Button sosButton;
	PrefsStore prefs;
	/**
	 * True from the moment a request is sent until onResponse runs; while it is set, clicks are
	 * ignored.
	 */
	boolean requestInProgress;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_sosbutton, container, false);
		requestInProgress = false;
		
		driver = Driver.findById(getArguments().getLong("driver_id"));
		service = Driver.findServiceByDriver(driver);

		sosButton = rootView.findViewById(R.id.imagebtn_sos);
		sosButton.setOnClickListener(this);
		
		// The label follows the stored help flag, so a driver who is already signalling sees the
		// cancel text.
		if (driver.isHelp()) {
			sosButton.setText(getString(R.string.text_btnsos_cancel));
		} else {
			sosButton.setText(getString(R.string.text_btnsos));
		}
		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		if (NetworkUtils.isNetworkAvailable(getActivity())){
			if (!requestInProgress) {
				requestInProgress = true;
				prefs = new PrefsStore(getActivity().getApplicationContext());
				
				requestParams = new com.loopj.android.http.RequestParams();
				// The coordinates are whatever strings were last saved under "lat" and "lon" in
				// preferences, not a fresh location fix.
				requestParams.add("tenant_login", service.getUri());
				requestParams.add("worker_lat", prefs.getString("lat"));
				requestParams.add("worker_login", driver.getCallsign());
				requestParams.add("worker_lon", prefs.getString("lon"));
												
				if (driver.isHelp()) {
					new ApiClient(this, getActivity()).postForm("unset_signal_sos", requestParams, driver.getSecretCode());
				} else {
					new ApiClient(this, getActivity()).postForm("set_signal_sos", requestParams, driver.getSecretCode());
				}
			}
		} else {
			ToastUtils.show(getActivity(), getString(R.string.text_internet_access));
		}
	}
	
	@Override
	public void onResponse(JSONObject response, String requestName) {
		try {
			// A null response, a missing "info" key or any value other than "OK" leaves the flag
			// and label unchanged.
			if (response != null && response.getString("info").equals("OK")) {
				if (requestName.equals("unset_signal_sos")){
					try{
						driver.setHelp(false);
						driver.save();
						sosButton.setText(getString(R.string.text_btnsos));
						requestInProgress = false;
					}
					catch (Exception e){
						e.printStackTrace();
					}	
				} else if (requestName.equals("set_signal_sos")){
					try{
						driver.setHelp(true);
						driver.save();
						sosButton.setText(getString(R.string.text_btnsos_cancel));
						requestInProgress = false;
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Cleared on every reply, success or not, so the user can press again after a failure.
		requestInProgress = false;
	}
}
