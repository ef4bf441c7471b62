/*
 * Builds an AlertDialog with one radio button per pause reason, and the first reason is checked by
 * default. OK passes the checked reason's text, as extra "title_pause", straight to the target
 * fragment's onActivityResult with result code 1; Cancel only dismisses. The caller must set a
 * target fragment, and the host must be a WorkShiftActivity.
 */
package com.jalralin.driver.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.models.Driver;

import java.util.ArrayList;
import java.util.List;

public class PauseReasonDialogFragment extends DialogFragment {
    View dialogView;
    RadioGroup radioGroup;
    Driver driver;
    /**
     * The displayed text of each reason, in the order the buttons appear.
     */
    List<String> pauseReasons;

    private TypedValue textMainValue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing a null parent is fine here, because the dialog attaches the view through
        // setView.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_theme, null);
        radioGroup = dialogView.findViewById(R.id.radiogroup_theme);
        textMainValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        driver = ((WorkShiftActivity)getActivity()).getDriver();
        pauseReasons = new ArrayList<>();
        pauseReasons.add(getString(R.string.status_dialog_pause));
        pauseReasons.add(getString(R.string.status_dialog_break));
        pauseReasons.add(getString(R.string.status_dialog_dtp));
        pauseReasons.add(getString(R.string.status_dialog_gb2d));
        pauseReasons.add(getString(R.string.status_dialog_other));

        for (String reason : pauseReasons) {
            RadioButton radioButton = new RadioButton(getActivity().getApplicationContext());
            radioButton.setText(reason);
            radioButton.setTextColor(textMainValue.data);
            // getDimension already returns pixels, so the size is set in PX to avoid scaling it a
            // second time.
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_domain_link));
            // The tag holds the reason text, which OK reads back.
            radioButton.setTag(reason);
            radioGroup.addView(radioButton);
        }
        ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.status_dialog))
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the chosen reason back to the target fragment
                        Intent intent = new Intent();
                        // A reason is checked from the start and the user can't clear it, so a
                        // checked button exists. RadioGroup gives id-less children generated ids,
                        // so this lookup works.
                        intent.putExtra("title_pause", radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag().toString());
                        // Called directly on the target rather than through the framework, with 1
                        // as the result code the target sees.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 1, intent);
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
