/*
 * Lets the user pick a work position from a list passed in the arguments, then sends the chosen
 * position id back to the target fragment. onCreateDialog adds one radio button per Position to
 * the radio group of the reused theme layout. It preselects the button matching the stored
 * position_id and wraps the view in an AlertDialog. On OK, the host activity's position row is
 * relabelled and the id is delivered through the target fragment's onActivityResult with
 * RESULT_OK. A target fragment must therefore be set before the dialog is shown.
 */
package com.jalralin.driver.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Position;

public class WorkPositionDialog extends android.support.v4.app.DialogFragment {

    View dialogView;
    PrefsStore prefs;
    RadioGroup radioGroup;
    private TypedValue mainTextValue;
    private TypedValue subscribeTextValue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_theme, null);
        prefs = new PrefsStore(getActivity().getApplicationContext());
        radioGroup = dialogView.findViewById(R.id.radiogroup_theme);

        this.mainTextValue = new TypedValue();
        this.subscribeTextValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.text_main, this.mainTextValue, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, this.subscribeTextValue, true);

        getArguments().getParcelableArrayList("positions");
        int i = 0;
        // The "positions" argument must hold a list, or the loop throws. Each button carries the
        // position name and id as keyed tags, which are read back on OK. The buttons get no
        // explicit id; RadioGroup assigns a generated id to children added without one, and
        // getCheckedRadioButtonId relies on that.
        for (Position position : getArguments().<Position>getParcelableArrayList("positions")) {
            Log.d("POSITIONS_DIALOG", position.getName());
            RadioButton rb = new RadioButton(getActivity().getApplicationContext());
            rb.setText(position.getName());
            // setTextColor takes the raw ARGB value, so the alpha byte is kept here, unlike in the
            // HTML colour strings.
            rb.setTextColor(mainTextValue.data);
            rb.setTag(i);
            rb.setTag(R.id.tag_label, position.getName());
            rb.setTag(R.id.tag_car_class, position.getPositionId());
            radioGroup.addView(rb);
            i++;
        }

        // Checks the button whose stored id string equals the saved position_id. If none match,
        // nothing is preselected, and the group never keeps more than one button checked.
        for (int j = 0, count = radioGroup.getChildCount(); j < count; j++) {
            if (((RadioButton) radioGroup.getChildAt(j)).getTag(R.id.tag_car_class).toString().equals(prefs.getString("position_id")))
                ((RadioButton) radioGroup.getChildAt(j)).setChecked(true);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.diolog_title_mstr))
                .setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // nothing selected: nothing to apply
                                if (radioGroup.getCheckedRadioButtonId() == -1) {
                                    dialog.dismiss();
                                    return;
                                }
                                // The host activity must contain a textview_work_position view.
                                // Its label comes from the checked button's name tag.
                                TextView tv = getActivity().findViewById(R.id.textview_work_position);
                                tv.setText(Html.fromHtml("<big><font color='" + String.format("#%06X", (0xFFFFFF & mainTextValue.data)) + "'>" + getString(R.string.text_prof) + "</font></big><br>"
                                        + "<small><font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextValue.data)) + "'>" + radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_label).toString() + "</font></small>"));
                                Intent i = new Intent();
                                i.putExtra("position_id", radioGroup.findViewById(
                                        radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_car_class).toString());
                                // The caller must have set the target fragment and request code.
                                // The result intent carries the position id as a string.
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                )
                .setView(dialogView)
                .create();
    }
}
