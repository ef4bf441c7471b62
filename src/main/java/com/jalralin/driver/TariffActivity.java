/*
 * Lists the driver's tariffs in three sections: active, one-time and subscription. onCreate
 * applies the stored theme and resolves two theme colours for the HTML text. It loads the driver
 * named by the driver_id extra and sorts each of its tariffs into one list. Each non-empty list
 * inflates one detail row per tariff into the second child of its section layout, tags the row
 * with the tariff id and makes the section visible. setTariff stores a tapped row's tag as
 * drivertariff_id and opens WorkActivity for the service_id extra.
 */
package com.jalralin.driver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.models.Car;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.DriverTariff;

import java.util.ArrayList;
import java.util.List;

public class TariffActivity extends BaseActivity {
	// ----------------------------FIELDS--------------------------------------------------

	PrefsStore prefs;
	Driver driver;
	Car car;
	List<DriverTariff> activeTariffs;
	List<DriverTariff> allTariffs;
	List<DriverTariff> onceTariffs;
	List<DriverTariff> subscriptionTariffs;
	/**
	 * Section containers. Rows are added to each one's child at index 1, so the layout must place
	 * an inner LinearLayout there.
	 */
	LinearLayout onceLayout;
	LinearLayout subscriptionLayout;
	LinearLayout activeLayout;
	LayoutInflater inflater;
	/**
	 * Theme attribute values resolved in onCreate; their data field is read as an ARGB colour for
	 * the HTML font tags.
	 */
	private TypedValue textMainValue;
	private TypedValue textSubscribeValue;
	private ViewGroup rootView;

	// ----------------------------ACTIVITY-LIFECYCLE--------------------------------------------------

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new PrefsStore(getApplicationContext());

		// The theme must be set before setContentView so the layout inflates with it. The
		// preference must hold a style resource id as a decimal string, as SplashActivity writes
		// it; an empty value makes Integer.valueOf throw.
		setTheme(Integer.valueOf(prefs.getString("theme")));

		setContentView(R.layout.activity_tariff);

		// The first child of the content frame is the root of activity_tariff; RubleSpan receives
		// it when formatting prices.
		rootView  = (ViewGroup) ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);

		textMainValue = new TypedValue();
		textSubscribeValue = new TypedValue();

		// With resolveRefs true, a colour attribute lands in data as ARGB. Masking with 0xFFFFFF
		// later drops the alpha, so 0xFF212121 is formatted as "#212121".
		getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
		getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("  " + getString(R.string.title_toolbar_abonement));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		activeLayout = findViewById(R.id.linearlayout_tariff1);
		onceLayout = findViewById(R.id.linearlayout_tariff2);
		subscriptionLayout = findViewById(R.id.linearlayout_tariff3);

		inflater = getLayoutInflater();

		// The launching intent must carry driver_id as a long.
		driver = Driver.findById(getIntent().getExtras().getLong("driver_id"));
		Log.d("ITEM_CAR", "IT: " + prefs.getString("car_id"));
		car = Car.findByField("carId", prefs.getString("car_id"));

		allTariffs = Driver.findTariffsByDriver(driver);
		onceTariffs = new ArrayList<>();
		subscriptionTariffs = new ArrayList<>();
		activeTariffs = new ArrayList<>();

		Log.d("TARIFFS", "" + allTariffs.size());

		// A tariff whose getTariff is "active" goes only to the active section, whatever its type.
		// Other tariffs are placed by type, and a type other than ONCE or SUBSCRIPTION is not
		// shown at all.
		for(DriverTariff dt : allTariffs) {
			if(dt.getTariff().equals("active"))
				activeTariffs.add(dt);
			else if(dt.getTariffType().equals("ONCE"))
				onceTariffs.add(dt);
			else if(dt.getTariffType().equals("SUBSCRIPTION"))
				subscriptionTariffs.add(dt);
		}

		if(activeTariffs.size() > 0) {
			inflater.inflate(R.layout.divider, null, false);
			int i = 0;
			for(DriverTariff tmpActiveTariff : activeTariffs) {
				View detailView = inflater.inflate(R.layout.detail_layout_tariff, null, false);

				String size = "";
				String time_text = "";

				// The shift line appears only when the count is neither empty nor the literal text
				// "null". In this section it shows used and total shifts: an active count of 2 and
				// a total of 10 give "2/10".
				if(!tmpActiveTariff.getCountShift().equals("null") && tmpActiveTariff.getCountShift().length() > 0)
					size = "<br>" + getString(R.string.text_tariff_countshift) + ": " + tmpActiveTariff.getCountActiveShift() + "/" + tmpActiveTariff.getCountShift();

				// Only HOURS periods get a unit label; any other period type shows the period info
				// alone.
				if(tmpActiveTariff.getTariffPeriodType().equals("HOURS"))
					time_text = getString(R.string.text_time_hour);

				((TextView) detailView.findViewById(R.id.textview_tariff_detail)).setText(Html.fromHtml("<big><font color=\'" + String.format("#%06X", ((textMainValue.data) & 0xFFFFFF)) + "\'>" + tmpActiveTariff.getTariffName() + "</font></big>" + "<br>" + "<font color=\'" + String.format("#%06X", ((textSubscribeValue.data) & 0xFFFFFF)) + "\'>"
						+ getString(R.string.text_tariff_period) + ": " + tmpActiveTariff.getTariffPeriodInfo() + " " + time_text + size + "</font>"));

				// For a PERCENT commission of 15 the text reads "15% " plus the label. Any other
				// type is formatted as money through RubleSpan, like the tariff cost shown above
				// it.
				String costText;

				if(tmpActiveTariff.getOrderComissionType().equals("PERCENT")) {
					costText = tmpActiveTariff.getOrderComission() + "% " + getString(R.string.text_tariff_commision);
				} else {
					costText = RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, tmpActiveTariff.getOrderComission()) + " " + getString(R.string.text_tariff_commision);
				}

				((TextView) detailView.findViewById(R.id.textview_tariff_detail_green)).setText(Html.fromHtml(RubleSpan.formatPriceWithCurrency(this, rootView, tmpActiveTariff.getTariffCost()) + "<br>" + costText));

				// setTariff reads this tag back and stores its string form as drivertariff_id.
				detailView.setTag(tmpActiveTariff.getTariffId());

				((LinearLayout) activeLayout.getChildAt(1)).addView(detailView);
				// A section becomes visible only once it has a row, so an empty list keeps the
				// visibility set in the layout.
				activeLayout.setVisibility(View.VISIBLE);
				i++;
			}
		}

		// Rows are built as in the active section, except that the shift line shows only the total
		// count.
		if(onceTariffs.size() > 0) {
			inflater.inflate(R.layout.divider, null, false);
			int i = 0;
			for(DriverTariff tmpOnceTariff : onceTariffs) {
				View detailView = inflater.inflate(R.layout.detail_layout_tariff, null, false);

				String size = "";
				String time_text = "";

				if(!tmpOnceTariff.getCountShift().equals("null") && tmpOnceTariff.getCountShift().length() > 0)
					size = "<br>" + getString(R.string.text_tariff_countshift) + ": " + tmpOnceTariff.getCountShift();

				if(tmpOnceTariff.getTariffPeriodType().equals("HOURS"))
					time_text = getString(R.string.text_time_hour);

				((TextView) detailView.findViewById(R.id.textview_tariff_detail)).setText(Html.fromHtml("<big><font color=\'" + String.format("#%06X", ((textMainValue.data) & 0xFFFFFF)) + "\'>" + tmpOnceTariff.getTariffName() + "</font></big>" + "<br>" + "<font color=\'" + String.format("#%06X", ((textSubscribeValue.data) & 0xFFFFFF)) + "\'>"
						+ getString(R.string.text_tariff_period) + ": " + tmpOnceTariff.getTariffPeriodInfo() + " " + time_text + size + "</font>"));

				String costText = "";

				if(tmpOnceTariff.getOrderComissionType().equals("PERCENT")) {
					costText = tmpOnceTariff.getOrderComission() + "% " + getString(R.string.text_tariff_commision);
				} else {
					costText = RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, tmpOnceTariff.getOrderComission()) + " " + getString(R.string.text_tariff_commision);
				}

				((TextView) detailView.findViewById(R.id.textview_tariff_detail_green)).setText(Html.fromHtml(RubleSpan.formatPriceWithCurrency(this, rootView, tmpOnceTariff.getTariffCost()) + "<br>" + costText));

				detailView.setTag(tmpOnceTariff.getTariffId());

				((LinearLayout) onceLayout.getChildAt(1)).addView(detailView);
				onceLayout.setVisibility(View.VISIBLE);
				i++;
			}
		}

		// Same row building as the one-time section, for subscription tariffs.
		if(subscriptionTariffs.size() > 0) {
			inflater.inflate(R.layout.divider, null, false);
			int i = 0;
			for(DriverTariff tmpSubscriptionTariff : subscriptionTariffs) {
				View detailView = inflater.inflate(R.layout.detail_layout_tariff, null, false);

				String size = "";
				String time_text = "";

				if(!tmpSubscriptionTariff.getCountShift().equals("null") && tmpSubscriptionTariff.getCountShift().length() > 0)
					size = "<br>" + getString(R.string.text_tariff_countshift) + ": " + tmpSubscriptionTariff.getCountShift();

				if(tmpSubscriptionTariff.getTariffPeriodType().equals("HOURS"))
					time_text = getString(R.string.text_time_hour);

				((TextView) detailView.findViewById(R.id.textview_tariff_detail)).setText(Html.fromHtml("<big><font color=\'" + String.format("#%06X", ((textMainValue.data) & 0xFFFFFF)) + "\'>" + tmpSubscriptionTariff.getTariffName() + "</font></big>" + "<br>" + "<font color=\'" + String.format("#%06X", ((textSubscribeValue.data) & 0xFFFFFF)) + "\'>"
						+ getString(R.string.text_tariff_period) + ": " + tmpSubscriptionTariff.getTariffPeriodInfo() + " " + time_text + size + "</font>"));

				String costText = "";

				if(tmpSubscriptionTariff.getOrderComissionType().equals("PERCENT")) {
					costText = tmpSubscriptionTariff.getOrderComission() + "% " + getString(R.string.text_tariff_commision);
				} else {
					costText = RubleSpan.formatPriceWithCurrency(getApplicationContext(), rootView, tmpSubscriptionTariff.getOrderComission()) + " " + getString(R.string.text_tariff_commision);
				}

				((TextView) detailView.findViewById(R.id.textview_tariff_detail_green)).setText(Html.fromHtml(RubleSpan.formatPriceWithCurrency(this, rootView, tmpSubscriptionTariff.getTariffCost()) + "<br>" + costText));

				detailView.setTag(tmpSubscriptionTariff.getTariffId());

				((LinearLayout) subscriptionLayout.getChildAt(1)).addView(detailView);
				subscriptionLayout.setVisibility(View.VISIBLE);
				i++;
			}
		}
	}

	// ----------------------------PUBLIC-METHODS--------------------------------------------------

	public void setTariff(View view) {
		prefs.putString("drivertariff_id", view.getTag().toString());

		Intent intent = new Intent(this, WorkActivity.class);
		// service_id comes from this activity's own extras and must be a long. This activity is
		// not finished, so going back from WorkActivity returns here.
		intent.putExtra("service_id", getIntent().getExtras().getLong("service_id"));
		intent.putExtra("end_workshift", false);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		switch(item.getItemId()) {
			// The toolbar's up arrow behaves like the back button.
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				bRet = super.onOptionsItemSelected(item);
				break;
		}

		return bRet;
	}
}
