/*
 * Builds a single-choice city dialog and sends the picked city back to the fragment that opened
 * it. onCreateDialog turns the "cities" Parcelable list into radio buttons, checks the button
 * whose stored id matches the "city_id" value in PrefsStore, and puts the group into an
 * AlertDialog. The OK listener reads the checked button's tag and calls the target fragment's
 * onActivityResult directly. The caller therefore has to set a target fragment and request code
 * before it shows the dialog.
 */
package com.jalralin.driver.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.City;

import java.util.List;

/**
 * Lists the cities from the "cities" argument as radio buttons. OK returns the selected city's
 * city id as "city_id" to the target fragment with RESULT_OK. Cancel returns nothing.
 */
public class CityDialogFragment extends DialogFragment {
    RadioGroup cityGroup;
    View rootView;
    PrefsStore settings;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with a null parent because the AlertDialog provides its container
        // through setView.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_theme, null);
        settings = new PrefsStore(getActivity().getApplicationContext());
        RadioButton cityItem;
        // The position of each city in the argument list is stored on its button under
        // tag_car_index, next to the city id.
        int index = 0;
        cityGroup = rootView.findViewById(R.id.radiogroup_theme);
        List<City> cities = getArguments().getParcelableArrayList("cities");

        for (City city : cities) {
            // These buttons are created without ids. RadioGroup gives each child that lacks an id
            // a generated one when it is added, and getCheckedRadioButtonId later depends on that
            // id.
            cityItem = new RadioButton(getActivity().getApplicationContext());
            // The city id stored under this tag is what OK returns and what the current-city search
            // compares.
            cityItem.setTag(R.id.tag_car_id, city.getCityId());
            cityItem.setTag(R.id.tag_car_index, index);
            cityItem.setText(city.getName());
            cityItem.setTextColor(getResources().getColor(R.color.black));
            cityGroup.addView(cityItem);
            index++;
        }

        // Finding current city
        for (int i = 0; i < cityGroup.getChildCount(); i++) {
            // Checks the first button whose city id equals the stored "city_id" setting. If none
            // matches, nothing starts checked.
            if (cityGroup.getChildAt(i).getTag(R.id.tag_car_id).toString().equals(settings.getString("city_id"))) {
                ((RadioButton) cityGroup.getChildAt(i)).setChecked(true);
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.text_workactivity_dialogtitle_cities))
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        // getCheckedRadioButtonId returns -1 when no button is selected, and
                        // findViewById then returns null. That case is handled just below.
                        View checked = cityGroup.findViewById(cityGroup.getCheckedRadioButtonId());
                        if (checked == null) {
                            dialog.dismiss();
                            return;
                        }
                        // The tag is converted with toString, so the caller always receives the id
                        // as a String whatever type it was stored as. This is the same form the
                        // current-city search compares against the setting.
                        data.putExtra("city_id", checked.getTag(R.id.tag_car_id).toString());
                        // The request code is the one the caller supplied with setTargetFragment,
                        // so the target can tell this result apart from its other requests.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog, so the target fragment receives no
                        // onActivityResult call at all.
                        dialog.dismiss();
                    }
                })
                .setView(rootView);
        Dialog dialog = builder.create();
        return dialog;
    }
}
