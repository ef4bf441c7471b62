/*
 * Lets the user pick a day or night theme in a dialog with two radio buttons, each tagged with its
 * style resource id. On opening, the button matching the stored "theme" preference is checked.
 * Pressing OK stores the checked button's tag as that preference and posts a ThemeChangedEvent. It
 * then dismisses the dialog and recreates the host activity. Cancel only dismisses.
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
import com.jalralin.driver.events.ThemeChangedEvent;
import com.jalralin.driver.helper.PrefsStore;

import org.greenrobot.eventbus.EventBus;

public class ThemeDialogFragment extends DialogFragment {

    View dialogView;

    PrefsStore preferenceHelper;
    RadioGroup themeRadioGroup;

    private TypedValue themeTypedValue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        themeTypedValue = new TypedValue();
        // Passing true resolves attribute references, so the data field holds the final color
        // applied to both buttons' text.
        getActivity().getTheme().resolveAttribute(R.attr.text_main, themeTypedValue, true);

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_theme, null);

        preferenceHelper = new PrefsStore(getActivity().getApplicationContext());

        themeRadioGroup = dialogView.findViewById(R.id.radiogroup_theme);

        RadioButton radioButtonDay = new RadioButton(getActivity().getApplicationContext());
        radioButtonDay.setText(getString(R.string.text_day));
        radioButtonDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_domain_link));
        radioButtonDay.setTextColor(themeTypedValue.data);
        // The tag holds the style id as an Integer; on OK it is stored through toString, so the
        // preference holds the id as a decimal string that the check below parses back.
        radioButtonDay.setTag(R.style.AppThemeLight);

        RadioButton radioButtonNight = new RadioButton(getActivity().getApplicationContext());
        radioButtonNight.setText(getString(R.string.text_night));
        radioButtonNight.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_domain_link));
        radioButtonNight.setTextColor(themeTypedValue.data);
        radioButtonNight.setTag(R.style.AppThemeDark);

        themeRadioGroup.addView(radioButtonDay);
        themeRadioGroup.addView(radioButtonNight);

        // The stored string is parsed as an integer. Only an exact match with the dark style id
        // checks Night, and every other value falls back to Day, so exactly one button starts
        // checked.
        if(Integer.valueOf(preferenceHelper.getString("theme")) == R.style.AppThemeDark)
            radioButtonNight.setChecked(true);
        else
            radioButtonDay.setChecked(true);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_theme))
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The checked button's tag holds the selected theme style id
                        preferenceHelper.putString("theme", themeRadioGroup.findViewById(themeRadioGroup.getCheckedRadioButtonId()).getTag().toString());

                        // The event is posted before the activity is recreated, so subscribers see
                        // the change while the current activity still exists.
                        EventBus.getDefault().post(new ThemeChangedEvent());

                        dialog.dismiss();

                        // Recreating rebuilds the activity after the new preference value is
                        // already stored.
                        getActivity().recreate();
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setView(dialogView)
                .create();
    }
}
