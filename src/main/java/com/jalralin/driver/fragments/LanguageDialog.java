/*
 * Lets the user pick the app language from AppConstants.languageCodes. It creates one radio button
 * per code, with the code's index as its tag, and checks the index saved in the "favorite_lang"
 * preference. On OK it turns the selected code into a Locale, applies it to the app's resources
 * and the JVM default, and saves the index. It then sends a local broadcast with
 * AppConstants.actionLang so listeners can react. Cancel changes nothing.
 */
package com.jalralin.driver.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;

import java.util.Locale;

public class LanguageDialog extends DialogFragment {

    View dialogView;
    private TypedValue textValue;
    RadioGroup languageGroup;
    PrefsStore settings;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_lang, null);
        settings = new PrefsStore(getActivity().getApplicationContext());
        languageGroup = dialogView.findViewById(R.id.radiogroup_theme);

        textValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.text_main, textValue, true);


        int i = 0;
        // Only the loop's position is used. The visible name comes from getLanguageName for that
        // index, so names and codes must stay in the same order.
        for (String ignored : AppConstants.languageCodes) {
            RadioButton lBtn = new RadioButton(getActivity().getApplicationContext());
            lBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_domain_link));
            lBtn.setText(AppConstants.getLanguageName(getActivity().getApplicationContext(), i));
            lBtn.setTextColor(textValue.data);
            // The tag is an Integer index into languageCodes. It is saved as text and parsed back
            // with Integer.valueOf when the dialog opens.
            lBtn.setTag(i);
            languageGroup.addView(lBtn);
            i++;
        }

        ((RadioButton) languageGroup.getChildAt(Integer.valueOf(settings.getString("favorite_lang")))).setChecked(true);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_lang))
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Resources resources = getActivity().getResources();
                        DisplayMetrics metrics = resources.getDisplayMetrics();
                        Configuration config = resources.getConfiguration();

                        // Codes longer than two characters carry a region after "_"
                        if (AppConstants.languageCodes[(Integer) languageGroup.findViewById(
                                languageGroup.getCheckedRadioButtonId()).getTag()].length() > 2){
                            try {
                                // A code like "ab_CD" splits into language "ab" and region "CD".
                                String[] langValues = AppConstants.languageCodes[(Integer) languageGroup.findViewById(
                                        languageGroup.getCheckedRadioButtonId()).getTag()].split("_");
                                config.locale = new Locale(langValues[0], langValues[1]);
                            }
                            catch (Exception e){
                                // If a longer code has no "_", reading the second part throws. The
                                // exception is caught, so the previous locale is kept while the
                                // new index is still saved below.
                                e.printStackTrace();
                            }

                        } else {
                            // Codes of two characters or fewer are used as a bare language with no
                            // region.
                            config.locale = new Locale(AppConstants.languageCodes[(Integer) languageGroup.findViewById(
                                    languageGroup.getCheckedRadioButtonId()).getTag()]);
                        }

                        // Applies the locale to the activity's resources right away, so strings
                        // loaded after this use the new language.
                        resources.updateConfiguration(config, metrics);

                        // Sets the JVM default locale as well, so code that formats with
                        // Locale.getDefault() follows the choice.
                        Locale.setDefault(config.locale);




                        // The index is stored as a string, the same form the pre-check reads back
                        // when the dialog is built.
                        settings.putString("favorite_lang", languageGroup.findViewById(languageGroup.getCheckedRadioButtonId())
                                .getTag().toString());

                        // The index is saved before the broadcast is sent, so a receiver that
                        // reads the preference sees the new value.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(AppConstants.actionLang));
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
