package com.jalralin.driver.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalralin.driver.R;
import com.jalralin.driver.events.AddressSelectedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The screen of EditAddressesSecondActivity: the driver looks up a new route point as in
 * AddressDialogFragment, and the tapped suggestion is appended to the route on the taximeter's
 * order tab (AddressSelectedEvent), after which the screen closes.
 */
public class EditAddressFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address_search, container, false);
        AddressDialogFragment.bindSearch(getActivity(), view, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                EventBus.getDefault().post(new AddressSelectedEvent(AddressDialogFragment.picked(parent, row, position)));
                getActivity().finish();
            }
        });
        return view;
    }
}
