/*
 * Shows the driver's map settings read from PrefsStore: the chosen map provider, the navigation
 * value and the bearing_map flag. onCreate applies the stored theme and resolves two theme text
 * colours. It then renders each setting as a two-line HTML label, with the title in the main
 * colour and the current value in smaller subscribe-coloured text. Tapping the map label, the
 * navigation label or the fl_far_navi view opens a dialog fragment, and the bearing checkbox
 * writes its state straight back to the store.
 */
package com.jalralin.driver.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.fragments.FarNaviDialog;
import com.jalralin.driver.fragments.MapAppDialog;
import com.jalralin.driver.fragments.NavigationDialog;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;

import java.util.Locale;

/**
 * Configuring map
 * map selection
 * Bearing map
 * navigation selection
 *
 * @see NavigationDialog
 */

public class PrefMap extends AppCompatActivity
{

	TextView mapTextView;
	TextView navTextView;
	CheckBox bearingCheckBox;

	PrefsStore prefs;

	/**
	 * Resolved once in onCreate; the data field holds the packed ARGB colour used to build both
	 * labels' HTML.
	 */
	private TypedValue textMainValue;
	private TypedValue textSubscribeValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new PrefsStore(this);
		// The theme is stored as the string form of a style resource id, so it must be parsed and
		// applied before setContentView for the layout to use it; a non-numeric value throws
		// NumberFormatException.
		setTheme(Integer.valueOf(prefs.getString("theme")));
		setContentView(R.layout.activity_prefmap);

		textMainValue = new TypedValue();
		textSubscribeValue = new TypedValue();

		getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
		getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("  " + getString(R.string.title_toolbar_prefmap));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mapTextView = findViewById(R.id.textview_profile_prefmap_map);
		navTextView = findViewById(R.id.textview_profile_prefmap_nav);
		bearingCheckBox = findViewById(R.id.checkbox_profile_prefmap_bearing);

		// Only the exact string "1" checks the box; "0", an empty value or anything else leaves it
		// unchecked.
		if (prefs.getString("bearing_map").equals("1"))
			bearingCheckBox.setChecked(true);
		else
			bearingCheckBox.setChecked(false);

		// favorite_map holds a numeric provider index, which AppConstants turns into a display
		// name that is shown as-is unless the device language is Persian.
		String value = AppConstants.getMapProviderName(getApplicationContext(), Integer.valueOf(prefs.getString("favorite_map")));

		// With a Persian locale, only the names "Google" and "Open Street Map" are replaced with
		// localized strings; any other provider name hits the default case and keeps its
		// untranslated value.
		if (Locale.getDefault().getLanguage().equals("fa")) {
			switch (AppConstants.getMapProviderName(getApplicationContext(), Integer.valueOf(prefs.getString("favorite_map")))) {

				case "Google":
					value = getString(R.string.dialog_nav_google);
					break;

				case "Open Street Map":
					value = getString(R.string.dialog_nav_osm);
					break;

				default:

					break;
			}
		}

		// The mask drops the alpha byte so %06X yields a six-digit HTML colour: a data value of
		// 0xFF212121 becomes "#212121".
		mapTextView.setText(Html.fromHtml(
				"<font color='"+String.format("#%06X", (0xFFFFFF & textMainValue.data))+"'>"+getString(R.string.text_profile_map)+"</font>"+
				"<br /><small><font color='"+String.format("#%06X", (0xFFFFFF & textSubscribeValue.data))+"'>"+ value +"</font></small>"
		));

		// The navigation value is printed straight from the store with no translation.
		navTextView.setText(Html.fromHtml(
				"<font color='"+String.format("#%06X", (0xFFFFFF & textMainValue.data))+"'>"+getString(R.string.text_profile_prefmap_nav)+"</font>"+
				"<br /><small><font color='"+String.format("#%06X", (0xFFFFFF & textSubscribeValue.data))+"'>"+prefs.getString("navigation")+"</font></small>"
		));

		mapTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MapAppDialog newFragment = new MapAppDialog();
				newFragment.show(getSupportFragmentManager(), "dialogFragmentMap");
			}
		});

		navTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NavigationDialog newFragment = new NavigationDialog();
				newFragment.show(getSupportFragmentManager(), "dialogFragmentNav");
			}
		});

		bearingCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// A tap toggles the box before this listener runs, so isChecked already gives the
				// new state.
				if (bearingCheckBox.isChecked())
					prefs.putString("bearing_map", "1");
				else
					prefs.putString("bearing_map", "0");
			}
		});

		findViewById(R.id.fl_far_navi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FarNaviDialog farNaviDialog = new FarNaviDialog();
				farNaviDialog.show(getSupportFragmentManager(), "dialogFragment_navi");
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {

			// The toolbar's up arrow acts like Back; returning true marks the item as handled.
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}
}
