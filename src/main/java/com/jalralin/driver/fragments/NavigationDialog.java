/*
 * Offers two fixed navigation choices as radio buttons, checks the one matching the "navigation"
 * value in PrefsStore, and on OK saves the checked button's label. It then shows that label under
 * a title in the hosting activity's textview_profile_prefmap_nav. Unlike the index-based dialogs,
 * the stored value is the label text itself, taken from the string resources dialog_nav_google and
 * dialog_nav_osm. Cancel closes without saving.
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
import com.jalralin.driver.helper.PrefsStore;

public class NavigationDialog extends android.support.v4.app.DialogFragment {

    PrefsStore prefs;
    View contentView;
    RadioGroup radioGroup;
    private TypedValue mainTextColor, subscribeTextColor;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        contentView = inflater.inflate(R.layout.fragment_theme, null);
        prefs = new PrefsStore(getActivity().getApplicationContext());
        radioGroup = contentView.findViewById(R.id.radiogroup_theme);
        mainTextColor = new TypedValue();
        subscribeTextColor = new TypedValue();

        // The main color styles the buttons and the summary title, and the subscribe color styles
        // the chosen label printed beneath it.
        getActivity().getTheme().resolveAttribute(R.attr.text_main, mainTextColor, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, subscribeTextColor, true);

        RadioButton rbGoogle = new RadioButton(getActivity().getApplicationContext());
        rbGoogle.setText(getString(R.string.dialog_nav_google));
        rbGoogle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_domain_link));
        rbGoogle.setTextColor(mainTextColor.data);
        // Each tag equals the button's own text, so the stored value is whatever that string
        // resource holds when OK is pressed.
        rbGoogle.setTag(getString(R.string.dialog_nav_google));
        radioGroup.addView(rbGoogle);
        RadioButton rbOsmand = new RadioButton(getActivity().getApplicationContext());
        rbOsmand.setText(getString(R.string.dialog_nav_osm));
        rbOsmand.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_domain_link));
        rbOsmand.setTextColor(mainTextColor.data);
        rbOsmand.setTag(getString(R.string.dialog_nav_osm));
        // The first option sits at child index 0 and the second at index 1, and the preselection
        // relies on this add order.
        radioGroup.addView(rbOsmand);

        ((RadioButton) radioGroup.getChildAt((prefs.getString("navigation").equals(getString(R.string.dialog_nav_google)) ? 0 : 1))).setChecked(true);

        // Before this, the first button is checked only when the stored value equals the
        // dialog_nav_google text; any other value checks the second, including text saved under a
        // different resource string.
        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_nav))
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes the label and then rebuilds the summary as HTML. Masking with
                        // 0xFFFFFF keeps only the RGB bits, so a color such as 0xFF424242 prints
                        // as #424242.
                        prefs.putString("navigation", radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag().toString());
                        ((TextView) getActivity().findViewById(R.id.textview_profile_prefmap_nav)).setText(
                                Html.fromHtml(
                                        "<big><font color='" + String.format("#%06X", (0xFFFFFF & mainTextColor.data)) + "'>" +
                                                getString(R.string.text_profile_prefmap_nav) +
                                                "</font></big>" +
                                                "<br /><small><font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextColor.data)) + "'>" +
                                                radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag().toString() +
                                                "</font></small>"
                                )
                        );
                        // The summary is updated before dismissing, while the hosting activity is
                        // still reachable through getActivity.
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
