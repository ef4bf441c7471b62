/*
 * Lets the driver pick a navigator app. One radio button is built for each entry of
 * AppConstants.naviAppPackages, the button at the index stored under "far_navi" is checked, and OK
 * writes the checked button's index back as a string. Each tag is the button's Integer position,
 * so tag, child index and stored value are the same number. RouteAppDialog reads this key to
 * decide which app to launch, and Cancel closes without writing.
 */
package com.jalralin.driver.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;

public class FarNaviDialog extends android.support.v4.app.DialogFragment {

    /**
     * Set in onCreateDialog and read later by the OK listener, which saves the choice through it.
     */
    PrefsStore prefs;
    View contentView;
    /**
     * Holds only the buttons added in code, and their add order gives the indices that are stored.
     */
    RadioGroup radioGroup;
    private TypedValue mainTextColor;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        contentView = inflater.inflate(R.layout.fragment_theme, null);
        prefs = new PrefsStore(getActivity().getApplicationContext());
        radioGroup = contentView.findViewById(R.id.radiogroup_theme);
        mainTextColor = new TypedValue();

        // The theme's text_main color is resolved once and set on every button; data holds the
        // packed ARGB value.
        getActivity().getTheme().resolveAttribute(R.attr.text_main, mainTextColor, true);

        int i = 0;
        for (String naviApp : AppConstants.naviAppPackages) {
            RadioButton rb = new RadioButton(getActivity().getApplicationContext());
            rb.setText(AppConstants.getNaviAppName(getActivity().getApplicationContext(), i));
            // getDimension already returns pixels, so the size is applied in PX units to keep it
            // from being scaled a second time.
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_domain_link));
            rb.setTextColor(mainTextColor.data);
            // The tag is the Integer position, so the third app gets 2, which OK later stores as
            // "2".
            rb.setTag(i);
            radioGroup.addView(rb);
            i++;
        }

        // Only the values "0" to "4" check a button, and any other stored value leaves the group
        // with nothing checked.
        switch (prefs.getString("far_navi")) {
            case "0":
                ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
                break;
            case "1":
                ((RadioButton) radioGroup.getChildAt(1)).setChecked(true);
                break;
            case "2":
                ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
                break;
            case "3":
                ((RadioButton) radioGroup.getChildAt(3)).setChecked(true);
                break;
            case "4":
                ((RadioButton) radioGroup.getChildAt(4)).setChecked(true);
                break;
        }

        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_navi))
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With nothing checked the id is -1 and findViewById gives null, which is
                        // mapped to "" so it falls to the default branch.
                        View checked = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                        switch (checked == null ? "" : checked.getTag().toString()) {
                            case "1":
                                prefs.putString("far_navi", "1");
                                break;
                            case "2":
                                prefs.putString("far_navi", "2");
                                break;
                            case "3":
                                prefs.putString("far_navi", "3");
                                break;
                            case "4":
                                prefs.putString("far_navi", "4");
                                break;
                            // Both "0" and an empty selection land here, so the key always ends up
                            // holding one of "0" to "4"; a tag above 4 is also stored as "0".
                            default:
                                prefs.putString("far_navi", "0");
                        }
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
