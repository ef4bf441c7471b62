/*
 * Shows a dialog for choosing the location source, GPS or network, and saves the choice to the
 * "gps" preference as "0" or "1". Two radio buttons are created in code, styled with the theme's
 * main text colour, and added to a radio group from an inflated layout. The button whose position
 * matches the saved value is checked before the dialog opens. Only the OK button writes the
 * preference; cancel leaves it unchanged.
 */
package com.jalralin.driver.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.PrefsStore;

public class GeodataSourceDialog extends DialogFragment {

    View dialogView;
    private TypedValue textValue;
    RadioGroup sourceGroup;
    PrefsStore settings;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_theme, null);
        settings = new PrefsStore(getActivity().getApplicationContext());
        sourceGroup = dialogView.findViewById(R.id.radiogroup_theme);

        textValue = new TypedValue();
        // With resolveRefs set to true, the final colour ends up in textValue.data, which both
        // buttons use as their text colour.
        getActivity().getTheme().resolveAttribute(R.attr.text_main, textValue, true);

        RadioButton gpsButton = new RadioButton(getActivity());
        gpsButton.setText("GPS");
        gpsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_domain_link));
        gpsButton.setTextColor(textValue.data);
        // The tag is the value OK stores, and it also equals the button's position in the group,
        // which the pre-check relies on.
        gpsButton.setTag("0");
        sourceGroup.addView(gpsButton);

        RadioButton netButton = new RadioButton(getActivity());
        netButton.setText("NETWORK");
        netButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_domain_link));
        netButton.setTextColor(textValue.data);
        netButton.setTag("1");
        // Right after this, the saved "gps" string is parsed as a child index, so it must be "0"
        // or "1"; any other value makes the parse or the cast fail.
        sourceGroup.addView(netButton);

        ((RadioButton) sourceGroup.getChildAt(Integer.valueOf(settings.getString("gps")))).setChecked(true);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.work_geodata))
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the tag of the checked button. A button is always checked here
                        // because the saved choice is checked when the dialog is built.
                        settings.putString("gps", sourceGroup.findViewById(sourceGroup.getCheckedRadioButtonId())
                                .getTag().toString());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setView(dialogView)
                .create();


    }
}
