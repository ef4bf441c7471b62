package com.jalralin.driver.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import com.jalralin.driver.App;
import com.jalralin.driver.R;
import com.jalralin.driver.adapters.AddressAutoCompleteAdapter;
import com.jalralin.driver.events.AddressSelectedEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks for one more address of the route. The driver types it, the geo service's suggestions
 * (AddressAutoCompleteAdapter) are listed under the field, and a tapped suggestion is handed on
 * both as a local actionDialog broadcast of type "address" (read by OrderBorderFragment) and as an
 * AddressSelectedEvent (read by EditAddressesActivity); then the dialog closes.
 */
public class AddressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_address_search, null);
        bindSearch(getActivity(), view, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                HashMap<String, String> address = picked(parent, row, position);
                Intent intent = new Intent(AppConstants.actionDialog);
                intent.putExtra("type", "address");
                for (Map.Entry<String, String> entry : address.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                EventBus.getDefault().post(new AddressSelectedEvent(address));
                dismiss();
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.label_fab_add_address))
                .setView(view)
                .setNegativeButton(getString(R.string.button_cancel), null)
                .create();
    }

    /**
     * Lists under the view's address field the suggestions for the text typed there, for the city
     * stored in "city_id", and hands a tapped row to pick.
     */
    static void bindSearch(Activity activity, View view, AdapterView.OnItemClickListener pick) {
        App app = (App) activity.getApplication();
        final AddressAutoCompleteAdapter adapter = new AddressAutoCompleteAdapter(activity, app.getDriver(), app.getService(),
                new DefaultHttpClient(), "", new PrefsStore(activity).getString("city_id"));
        final Filter filter = adapter.getFilter();
        ListView list = view.findViewById(R.id.listview_address);
        list.setAdapter(adapter);
        list.setOnItemClickListener(pick);
        ((EditText) view.findViewById(R.id.edittext_address)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter's filter reads the query it was given, not the constraint.
                adapter.setQuery(s.toString());
                filter.filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The tapped suggestion as the adapter tagged its row ("label", "lat", "lon", "cityid",
     * "house", "housing", "porch"), with its city name as "citylabel".
     */
    static HashMap<String, String> picked(AdapterView<?> parent, View row, int position) {
        HashMap<String, String> address = new HashMap<>();
        address.put("label", (String) row.getTag(R.id.tag_label));
        address.put("lat", (String) row.getTag(R.id.tag_lat));
        address.put("lon", (String) row.getTag(R.id.tag_lon));
        address.put("cityid", (String) row.getTag(R.id.tag_cityid));
        address.put("citylabel", ((Map<?, ?>) parent.getItemAtPosition(position)).get("city").toString());
        address.put("house", (String) row.getTag(R.id.tag_house));
        address.put("housing", (String) row.getTag(R.id.tag_housing));
        address.put("porch", (String) row.getTag(R.id.tag_porch));
        return address;
    }
}
