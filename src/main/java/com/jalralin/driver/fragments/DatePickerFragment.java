/*
 * Shows a date picker and reports the chosen date as a local broadcast. onCreateView inflates the
 * layout under a Holo Light theme. OK sends an Intent with action "driver.datepicker" that carries
 * the caller's "num" argument and the date. Cancel closes the dialog and sends nothing. Receivers
 * have to register with LocalBroadcastManager for that action.
 */
package com.jalralin.driver.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.jalralin.driver.R;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
    View rootView;
    DatePicker datePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflater is cloned under a Holo Light theme, so the picker in the layout is styled
        // by that theme rather than the activity's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ContextThemeWrapper contextThemeWrapper =
                    new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
            // clone the inflater using the ContextThemeWrapper
            inflater = inflater.cloneInContext(contextThemeWrapper);
        }

        rootView = inflater.inflate(R.layout.fragment_datepicker, container, false);
        datePicker = rootView.findViewById(R.id.datepicker_dialog);

        Button buttonPickerOk = rootView.findViewById(R.id.button_picker_ok);
        buttonPickerOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Calendar starts at the current moment and only day, month and year are
                // replaced. The broadcast value therefore keeps the hour and minute at which OK
                // was pressed. DatePicker.getMonth is zero-based like Calendar.MONTH, so it is
                // passed unchanged.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DATE, datePicker.getDayOfMonth());
                calendar.set(Calendar.MONTH, datePicker.getMonth());
                calendar.set(Calendar.YEAR, datePicker.getYear());
                Intent intent = new Intent("driver.datepicker");
                // "num" is sent back as given, so a receiver listening for several pickers can
                // tell which one answered. Bundle.getInt gives 0 when the argument is missing.
                intent.putExtra("num", getArguments().getInt("num"));
                // The date travels as epoch milliseconds from Date.getTime.
                intent.putExtra("date", calendar.getTime().getTime());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                getDialog().dismiss();
            }
        });

        Button buttonPickerCancel = rootView.findViewById(R.id.button_picker_cancel);
        buttonPickerCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return rootView;
    }
}
