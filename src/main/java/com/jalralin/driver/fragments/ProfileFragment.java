/*
 * Shows the driver's profile screen as themed HTML rows for the driver, service, car, income,
 * balance and settings, and each row opens an activity or dialog when tapped. onCreateView takes
 * the driver and service from the host activity, resolves two theme text colours and calls
 * updateViews. updateViews fills every row and starts a weekly income request through the spice
 * manager. The income row itself is filled later by onEvent when an IncomeEvent arrives on the
 * EventBus. Between onStart and onStop the fragment also listens for the local language broadcast,
 * which reruns updateViews so all labels are rebuilt.
 */
package com.jalralin.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalralin.driver.CardActivity;
import com.jalralin.driver.IncomeActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.RouteListActivity;
import com.jalralin.driver.WorkActivity;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.activity.ConfidentialPageActivity;
import com.jalralin.driver.activity.DeviceListActivity;
import com.jalralin.driver.activity.PrefMap;
import com.jalralin.driver.activity.PrefPush;
import com.jalralin.driver.events.IncomeEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.models.Car;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.network.callbacks.StatsListener;
import com.jalralin.driver.network.request.WorkerStatisticRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ProfileFragment extends BaseFragment {

    /**
     * Driver and service are taken from the host activity once in onCreateView. updateViews, the
     * click handlers and loadWeeklyIncome all read them afterwards.
     */
    Driver driver;
    Service service;
    PrefsStore prefs;
    TextView incomeView;
    View rootView;
    /**
     * A new receiver is created in each onStart and unregistered in onStop, so at most one is
     * registered at a time.
     */
    private BroadcastReceiver profileReceiver;
    /**
     * These theme colours are resolved in onCreateView. updateViews and onEvent read their data
     * field, so both must be set before either method runs.
     */
    private TypedValue mainTextValue;
    private TypedValue subscribeTextValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        prefs = new PrefsStore(getActivity().getApplicationContext());

        this.mainTextValue = new TypedValue();
        this.subscribeTextValue = new TypedValue();
        // Passing true makes resolveAttribute follow resource references, so data ends up holding
        // the value the attribute finally points to.
        getActivity().getTheme().resolveAttribute(R.attr.text_main, this.mainTextValue, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, this.subscribeTextValue, true);

        incomeView = rootView.findViewById(R.id.textview_profile_res);

        // The "autorize" flag decides the host type: true expects a WorkShiftActivity and false a
        // WorkActivity. A mismatched host fails the cast, and a missing arguments bundle throws
        // before that. With the flag set, the GPS source row and its divider are hidden.
        if (getArguments().getBoolean("autorize")) {
            this.driver = ((WorkShiftActivity) getActivity()).getDriver();
            this.service = ((WorkShiftActivity) getActivity()).getService();
            rootView.findViewById(R.id.ff_profile_gps).setVisibility(View.GONE);
            rootView.findViewById(R.id.divider_gps).setVisibility(View.GONE);
        } else {
            this.driver = ((WorkActivity) getActivity()).getDriver();
            this.service = ((WorkActivity) getActivity()).getService();
        }
        // This has to run after the colours, driver and service are assigned, because updateViews
        // reads all of them.
        updateViews();

        rootView.findViewById(R.id.textview_profile_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity().getApplicationContext(), PrefMap.class));
            }
        });

        rootView.findViewById(R.id.textview_profile_nav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity().getApplicationContext(), PrefPush.class));
            }
        });

        rootView.findViewById(R.id.textview_profile_lang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The language dialog gets the same autorize flag this fragment was created with.
                android.support.v4.app.DialogFragment dialogFragment = new LanguageDialog();
                Bundle bundle = new Bundle();
                bundle.putBoolean("autorize", getArguments().getBoolean("autorize"));
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getActivity().getSupportFragmentManager(), "dialogFragmentLang");
            }
        });

        rootView.findViewById(R.id.textview_profile_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v4.app.DialogFragment dialogFragment = new ThemeDialogFragment();
                dialogFragment.show(getActivity().getSupportFragmentManager(), "dialogFragmentTheme");
            }
        });

        rootView.findViewById(R.id.textview_profile_gps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v4.app.DialogFragment dialogFragment = new GeodataSourceDialog();
                dialogFragment.show(getActivity().getSupportFragmentManager(), "dialogFragmentGeodata");
            }
        });

        incomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), IncomeActivity.class);
                intent.putExtra("type", "1");
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.textview_profile_balance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a stored value of exactly "1" lets the tap open the card top-up screen with
                // the service id. For any other value the tap does nothing.
                if (prefs.getString("allow_refill_balance_by_bank_card").equals("1")) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), CardActivity.class);
                    intent.putExtra("service_id", service.getId());
                    startActivity(intent);
                }
            }
        });

        rootView.findViewById(R.id.textview_profile_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), RouteListActivity.class);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.textview_profile_printer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is started from the activity, not the fragment, so the result for request
                // code 1234 is delivered to the host activity's onActivityResult.
                getActivity().startActivityForResult(new Intent(getActivity().getApplicationContext(), DeviceListActivity.class), 1234);
            }
        });

        rootView.findViewById(R.id.textview_profile_conf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), ConfidentialPageActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * Requests the driver's statistics for the current Monday-to-Sunday week. StatsListener
     * handles the response, and this method updates no view itself.
     */
    private void loadWeeklyIncome() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        // With Monday as the first day, setting DAY_OF_WEEK moves to the Monday of the current
        // week, and adding six days gives the Sunday of that week. On a Wednesday, for example,
        // both dates enclose it. On a Sunday the start moves back six days to the preceding
        // Monday.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        String dateFrom = df.format(cal.getTime());
        cal.add(Calendar.DATE, 6);
        String dateTo = df.format(cal.getTime());

        // LinkedHashMap keeps the keys in the order they are put here whenever the request
        // iterates the map.
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("end_date", dateTo);
        data.put("start_date", dateFrom);
        data.put("tenant_login", service.getUri());
        data.put("worker_login", driver.getCallsign());
        // The driver's secret code is handed to the request alongside the parameters.
        WorkerStatisticRequest workerStatisticRequest = new WorkerStatisticRequest(getActivity().getApplicationContext(), data, driver.getSecretCode());
        getSpiceManager().execute(workerStatisticRequest, new StatsListener());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here pairs with the unregister in onStop, so IncomeEvents are delivered only
        // while the fragment is started.
        EventBus.getDefault().register(this);

        profileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateViews();
            }
        };
        // Only local broadcasts with AppConstants.actionLang reach this receiver. Each one
        // rebuilds every row, which also sends a new income request.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(profileReceiver, new IntentFilter(AppConstants.actionLang));
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Both registrations made in onStart are undone here. Without this, a stopped fragment
        // would keep receiving events and broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileReceiver);
    }

    /**
     * Rebuilds every row's HTML from the driver, the service and stored preferences, then requests
     * the weekly income. It can run many times, so each row is rewritten whole rather than
     * appended to. Colours become hex strings by masking off the alpha byte, so a data value of
     * 0xFF212121 formats as #212121.
     */
    private void updateViews() {
        StringBuilder stringBuilder = new StringBuilder();
        // The subtitle under the name always shows the callsign. The promo code and phone are
        // added on their own lines only when non-null and non-empty.
        stringBuilder.append(getString(R.string.text_hint_nickname) + ": " + driver.getCallsign());

        if (driver.getPromoCode() != null && driver.getPromoCode().length() > 0)
            stringBuilder.append("<br>" + getString(R.string.your_promocode) + ": " + driver.getPromoCode());

        if (driver.getPhone() != null && driver.getPhone().length() > 0)
            stringBuilder.append("<br>" + getString(R.string.text_profile_phone) + ": " + driver.getPhone());

        // The photo is set only when present, so a null leaves the image view as it was.
        if (driver.getPhoto() != null )
            ((SimpleDraweeView) rootView.findViewById(R.id.imageview_profile)).setImageURI(Uri.parse(driver.getPhoto()));

        ((TextView) rootView.findViewById(R.id.textview_profile_name)).setText(Html.fromHtml("<big><font color='" +
                String.format("#%06X", (0xFFFFFF & mainTextValue.data)) + "'>" + driver.getName() + "</font></big><br />" +
                "<small><font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextValue.data)) + "'>" + stringBuilder.toString() + "</font></small>"));

        ((TextView) rootView.findViewById(R.id.textview_profile_service)).setText(Html.fromHtml("<big><font color='" +
                String.format("#%06X", (0xFFFFFF & mainTextValue.data)) + "'>" + getString(R.string.text_profile_service) + "</font></big><br />" +
                "<small><font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextValue.data)) + "'>" + service.getServiceName() + "</font></small>"));

        // The car row looks up the Car whose carId matches the stored car_id. Any exception thrown
        // while building this row is printed, and the row keeps its earlier text.
        try {
            ((TextView) rootView.findViewById(R.id.textview_profile_auto)).setText(Html.fromHtml("<big><font color='" +
                    String.format("#%06X", (0xFFFFFF & mainTextValue.data))
                    + "'>" + getString(R.string.text_profile_auto) + "</font></big><br />"
                    + "<small><font color='" + String.format("#%06X", (0xFFFFFF & subscribeTextValue.data)) + "'>"
                    + Car.findByField("carId", prefs.getString("car_id")).getDescription() + "</font></small>"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((TextView) rootView.findViewById(R.id.textview_profile_nav)).setText(Html.fromHtml("<big><font color='" +
                String.format("#%06X", (0xFFFFFF & mainTextValue.data)) + "'>" + getString(R.string.text_profile_push) + "</font></big>"));

        ((TextView) rootView.findViewById(R.id.textview_profile_lang)).setText(Html.fromHtml("<big><font color='" +
                String.format("#%06X", (0xFFFFFF & mainTextValue.data)) + "'>" + getString(R.string.language) + "</font></big>"));

        // This is called on every refresh, so each language change also triggers a new statistics
        // request.
        loadWeeklyIncome();

        ((TextView) rootView.findViewById(R.id.textview_profile_balance)).setText(Html.fromHtml("<big><font color='" +
                String.format("#%06X", (0xFFFFFF & mainTextValue.data)) + "'>"
                + getString(R.string.text_profile_balance) + "</font></big><br />"
                + "<small><font color='" + AppConstants.getGreenColorHex(getActivity().getApplicationContext()) + "'> "
                + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), service.getBalance()) + "</font></small>"));

        ((TextView) rootView.findViewById(R.id.textview_profile_map)).setText(Html.fromHtml("<big><font color='" +
                String.format("#%06X", (0xFFFFFF & mainTextValue.data)) + "'>" +
                getString(R.string.text_profile_map) + "</font></big>"));

        ((TextView) rootView.findViewById(R.id.textview_profile_gps)).setText(Html.fromHtml("<big><font color='" +
                String.format("#%06X", (0xFFFFFF & mainTextValue.data)) + "'>" + getString(R.string.text_profile_gps) + "</font></big>"));

        ((TextView) rootView.findViewById(R.id.textview_profile_theme)).setText(Html.fromHtml("<big><font color='" +
                String.format("#%06X", (0xFFFFFF & mainTextValue.data)) + "'>" + getString(R.string.text_profile_theme) + "</font></big>"));

        ((TextView) rootView.findViewById(R.id.textview_profile_route)).setText(Html.fromHtml("<big><font color='" +
                String.format("#%06X", (0xFFFFFF & mainTextValue.data)) + "'>" + getString(R.string.btn_route) + "</font></big>"));

        ((TextView) rootView.findViewById(R.id.textview_profile_printer)).setText(Html.fromHtml("<big><font color='" +
                        String.format("#%06X", 0xFFFFFF & mainTextValue.data) + "'>" +
                        getString(R.string.profile_printer) +
                        (prefs.getString("device_printer").length() > 0 ? "<br>" + prefs.getString("device_printer") : "") +
                        "</font></big>"));

        // The privacy row and its divider are shown only when the stored setting equals "1".
        // Because this runs on every refresh, they are hidden again when the setting changes.
        if (prefs.getString("show_driver_privacy_policy").equals("1")) {
            rootView.findViewById(R.id.textview_profile_conf).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.divider_conf).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.textview_profile_conf))
                    .setText(Html.fromHtml("<big><font color='"
                            + String.format("#%06X", (0xFFFFFF & mainTextValue.data)) + "'>"
                            + getString(R.string.confidential_title) + "</font></big>"));
        } else {
            rootView.findViewById(R.id.textview_profile_conf).setVisibility(View.GONE);
            rootView.findViewById(R.id.divider_conf).setVisibility(View.GONE);
        }
    }

    /**
     * Sets the income row from the event's income, formatted to two decimals in the Russian
     * locale, so 1234.5 becomes 1234,50 before RubleSpan adds the currency. A NullPointerException
     * while building the text is printed, and the row keeps its earlier text.
     */
    @Subscribe
    public void onEvent(IncomeEvent event) {
        try {
            incomeView.setText(Html.fromHtml("<big><font color='" +
                    String.format("#%06X", (0xFFFFFF & mainTextValue.data)) + "'>" +
                    getString(R.string.title_toolbar_income) + "</font></big><br />"
                    + "<small><font color='" + AppConstants.getGreenColorHex(getActivity().getApplicationContext()) +
                    "'> " + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(),
                    String.format("%s", String.format(new Locale("ru"), "%.2f", event.getIncome()))) + "</font></small>"));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
