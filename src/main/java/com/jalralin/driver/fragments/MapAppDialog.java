/*
 * Lets the driver pick a map provider. A radio button is built for each entry of
 * AppConstants.mapProviderNames, the one at the index stored under "favorite_map" is checked, and
 * OK saves the checked index and rewrites the map summary TextView on the hosting activity. Tags,
 * child indices and stored values share one numbering, so the stored string "3" means the fourth
 * provider. The summary is rebuilt as HTML, with a large title in the theme's main text color and
 * the provider name below it in the subscribe color.
 */
package com.jalralin.driver.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;

public class MapAppDialog extends android.support.v4.app.DialogFragment {

    PrefsStore prefs;
    View contentView;
    RadioGroup radioGroup;
    /**
     * The main color styles the buttons and the summary title, and the subscribe color styles the
     * provider line under it.
     */
    private TypedValue mainTextColor, subscribeTextColor;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        contentView = inflater.inflate(R.layout.fragment_theme, null);
        prefs = new PrefsStore(getActivity().getApplicationContext());
        radioGroup = contentView.findViewById(R.id.radiogroup_theme);
        mainTextColor = new TypedValue();
        subscribeTextColor = new TypedValue();

        getActivity().getTheme().resolveAttribute(R.attr.text_main, mainTextColor, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, subscribeTextColor, true);

        int i = 0;
        for (String mapProvider : AppConstants.mapProviderNames) {
            RadioButton rb = new RadioButton(getActivity().getApplicationContext());
            rb.setText(AppConstants.getMapProviderName(getActivity().getApplicationContext(), i));
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_domain_link));
            rb.setTextColor(mainTextColor.data);
            // The Integer position is the value later saved, and it is passed back to
            // getMapProviderName to print the chosen name.
            rb.setTag(i);
            // the first two map providers are not offered
            if (i == 0 || i == 1) {
                // The hidden buttons are GONE but still added, so they keep child indices 0 and 1
                // and every later button's index still equals its provider position.
                rb.setVisibility(View.GONE);
            }
            radioGroup.addView(rb);
            i++;
        }

        ((RadioButton) radioGroup.getChildAt(Integer.valueOf(prefs.getString("favorite_map")))).setChecked(true);

        // By now the stored provider is already checked, so OK can save a value without the driver
        // touching the list.
        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_map))
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the tag as a string, so Integer 2 becomes "2", and expects the
                        // hosting activity to contain textview_profile_prefmap_map. The colors
                        // lose their alpha byte through 0xFFFFFF, so 0xFF212121 is written as
                        // #212121.
                        prefs.putString("favorite_map", radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag().toString());
                        ((TextView) getActivity().findViewById(R.id.textview_profile_prefmap_map)).setText(
                                Html.fromHtml(
                                        "<big><font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>" +
                                                getString(R.string.text_profile_map) +
                                                "</font></big>" +
                                                "<br /><small><font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>" +
                                                AppConstants.getMapProviderName(getActivity().getApplicationContext(), Integer.valueOf(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag().toString())) +
                                                "</font></small>"
                                )
                        );
                        // The summary text is set before the dialog closes, while getActivity
                        // still refers to the host.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setView(contentView).create();
    }
}
