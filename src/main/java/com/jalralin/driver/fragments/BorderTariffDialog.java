/*
 * Shows a single-choice dialog of tariff names from the "tariffs" argument array, with the name
 * saved under the "border_tariff" preference checked. Each name becomes a themed RadioButton in
 * the layout's radio group. Confirming writes the checked name back to that preference and informs
 * the host three ways: its tariff label, the event bus and a local broadcast.
 */
package com.jalralin.driver.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.events.StreetTariffChangedEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;

import org.greenrobot.eventbus.EventBus;

public class BorderTariffDialog extends DialogFragment{

	View rootView;
	PrefsStore prefs;
	RadioGroup tariffGroup;
	/**
	 * Holds the theme's text_main attribute, resolved with references followed; its data field is
	 * used directly as the text color for every button and for the title.
	 */
	private TypedValue colorValue;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_border_tariff, null);
		
		prefs = new PrefsStore(getActivity().getApplicationContext());
		tariffGroup = rootView.findViewById(R.id.radiogroup_border_tariff);
		
		colorValue = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.text_main, colorValue, true);
		
		// i is each button's position and tag. selected starts at 0, so when no name matches the
		// saved tariff the first button is checked, and with duplicate names the last match wins.
		int i = 0;
		int selected = 0;
		String[] mTariffs = getArguments().getStringArray("tariffs");
		for (String tariff : mTariffs){
			RadioButton rb = new RadioButton(getActivity().getApplicationContext());
		    rb.setText(tariff);
		    rb.setTextColor(colorValue.data);
		    rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_domain_link));
		    rb.setTag(i);
		    tariffGroup.addView(rb);
		    if (tariff.equals(prefs.getString("border_tariff"))){
		    	selected = i;
		    }
		    i++;
		}
		((RadioButton) tariffGroup.getChildAt(selected)).setChecked(true);
		
		TextView title = new TextView(getActivity().getApplicationContext());
		title.setText(getString(R.string.title_toolbar_abonement));
		// Padding here is in raw pixels and the text size in scaled pixels, while the buttons take
		// their size in pixels from a dimension resource.
		title.setPadding(24, 16, 16, 16);
		title.setGravity(Gravity.START);
		title.setTextColor(colorValue.data);
		title.setTextSize(22);
		
		// OK saves the checked tariff, updates the host's tariff label, posts StreetTariffChangedEvent and
		// sends a local actionDialog broadcast with type "tariff". Cancel only dismisses.
		return new AlertDialog.Builder(getActivity())
		.setCustomTitle(title)
		.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the text of whichever button is checked when OK is pressed, not the
				// preselected index, and stores it as the new saved tariff.
				prefs.putString("border_tariff", ((RadioButton) tariffGroup.findViewById(tariffGroup.getCheckedRadioButtonId())).getText().toString());
				
				((TextView) getActivity().findViewById(R.id.textview_orderborder_tariff)).setText(((RadioButton) tariffGroup.findViewById(tariffGroup.getCheckedRadioButtonId())).getText());
				EventBus.getDefault().post(new StreetTariffChangedEvent());
				
				Intent responseIntent = new Intent(AppConstants.actionDialog);
				responseIntent.putExtra("type", "tariff");
				
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(responseIntent);
				
				dialog.dismiss();
			}
		})
		.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setView(rootView)
		.create();
	}
}
