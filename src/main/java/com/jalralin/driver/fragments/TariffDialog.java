/*
 * Builds a view that shows the day or night tariff for city and track trips from a JSON response.
 * createView reads result[0].tariffInfo, and the integer isDay chooses which titles to use and
 * which _day or _night fields to read. buildTariffItems turns one tariff object into an ordered
 * list of label and cost pairs, and createView inflates one row per pair into the city or track
 * container. buildTariffItems reads the activity field, which only createView sets, so createView
 * must run before any item list is built. JSON errors are printed and not rethrown, so a bad
 * payload leaves titles at their layout defaults or leaves sections empty or cut short.
 */
package com.jalralin.driver.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.RubleSpan;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity across calls so that the item builder can resolve string resources without
 * taking the activity as a parameter.
 */
public class TariffDialog {

    /**
     * Set at the start of createView and read throughout buildTariffItems for labels and unit
     * strings.
     */
    Activity activity;
    Context context;

    /**
     * Создаём диалог
     */
    public View createView(Activity mActivity, final JSONObject data) {
        // Assigned before anything else because the inflation below and the later buildTariffItems
        // calls both read this field.
        activity = mActivity;
        final View view = activity.getLayoutInflater().inflate(R.layout.fragment_dialog_tariff, null);
        // The two containers that receive one inflated row per tariff item, city rows here and
        // track rows in the next.
        LinearLayout _ll_city = view.findViewById(R.id.linearlayout_dialog_city);
        LinearLayout _ll_track = view.findViewById(R.id.linearlayout_dialog_track);
        context = activity;

        // Each title has its own try, so a missing tariffInfo or isDay skips only that title, and
        // the other title and the rows are still attempted. An isDay of 1 gives the day string
        // followed by the city string; 0 or any other integer gives the night string.
        try {
            TextView _tv_city = view.findViewById(R.id.textview_titledialog_city);
            _tv_city.setText(String.format("%s %s",
                    (data.getJSONArray("result").getJSONObject(0).getJSONObject("tariffInfo").getInt("isDay") == 1 ? activity.getString(R.string.day) : activity.getString(R.string.night)),
                    activity.getString(R.string.city)));
        } catch (JSONException e1) {
            // On failure the title keeps whatever text the layout defines.
            e1.printStackTrace();
        }

        try {
            TextView _tv_track = view.findViewById(R.id.textview_titledialog_track);
            // Same day or night choice as the city title, but with the track string as the second
            // word.
            _tv_track.setText(String.format("%s %s",
                    (data.getJSONArray("result").getJSONObject(0).getJSONObject("tariffInfo").getInt("isDay") == 1 ? activity.getString(R.string.day) : activity.getString(R.string.night)),
                    activity.getString(R.string.track)));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // One try covers both lists and both loops, and both lists are built before either loop
        // runs. If tariffDataTrack is missing, the exception is thrown before any city row is
        // added, so both sections stay empty. Missing fields inside a tariff object do not reach
        // this catch, because buildTariffItems catches them itself and returns the rows built so
        // far.
        try {
            //City
            List<TariffItem> _city = buildTariffItems(
                    data.getJSONArray("result").getJSONObject(0).getJSONObject("tariffInfo").getJSONObject("tariffDataCity"),
                    data.getJSONArray("result").getJSONObject(0).getJSONObject("tariffInfo").getInt("isDay"),
                    activity.getApplicationContext());

            //Track
            List<TariffItem> _track = buildTariffItems(
                    data.getJSONArray("result").getJSONObject(0).getJSONObject("tariffInfo").getJSONObject("tariffDataTrack"),
                    data.getJSONArray("result").getJSONObject(0).getJSONObject("tariffInfo").getInt("isDay"),
                    activity.getApplicationContext());

            // Rows are added in list order, so the on-screen order is the order in which
            // buildTariffItems appends items.
            for(TariffItem item : _city) {
                // A fresh row view is inflated for each item, because one view cannot be added to
                // a parent twice. City and track share the same row layout.
                View _v = activity.getLayoutInflater().inflate(R.layout.detail_dialog_tariffs, null);
                TextView _label_city = _v.findViewById(R.id.textview_clienttariff_label);
                _label_city.setText(item.getLabel());
                TextView _cost_city = _v.findViewById(R.id.textview_clienttariff_cost);
                _cost_city.setText(item.getCost());
                _ll_city.addView(_v);
            }

            // Same row building as the city loop, but rows go into the track container.
            for(TariffItem item : _track) {
                View _v = activity.getLayoutInflater().inflate(R.layout.detail_dialog_tariffs, null);
                TextView _label_track = _v.findViewById(R.id.textview_clienttariff_label);
                _label_track.setText(item.getLabel());
                TextView _cost_track = _v.findViewById(R.id.textview_clienttariff_cost);
                _cost_track.setText(item.getCost());
                _ll_track.addView(_v);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returned in every case, even when some or all of the content above failed to load.
        return view;
    }

    /**
     * Any isDay other than 1 reads the _night keys. Rows come in this order: boarding price, then
     * the included amount(s) and next-unit price(s) chosen by accrual, then six fixed rows. A
     * single try wraps each branch, so the first missing key or non-string-convertible value stops
     * the list there and keeps the earlier rows. The context argument is used only for the
     * currency symbol; all other strings come from the activity field.
     */
    private List<TariffItem> buildTariffItems(JSONObject tariffData, int isDay, Context context) {
        List<TariffItem> _result = new ArrayList<TariffItem>();

        if(isDay == 1) {
            //Если тариф дневной
            try {
                // The first row is always the boarding price with the currency symbol appended
                // after a space. For example, planting_price_day "150" becomes "150 " followed by
                // the symbol.
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff1), tariffData.getString("planting_price_day") + " " + RubleSpan.getCurrencySymbol(context)));

                // accrual chooses the middle rows. A value other than TIME, DISTANCE or MIXED adds
                // no middle rows and goes straight to the six fixed rows. A missing accrual key
                // throws and ends the list after the boarding row.
                if(tariffData.getString("accrual").equals("TIME")) {
                    _result.add(new TariffItem(activity.getApplicationContext().getString(R.string.text_client_tariff2), tariffData.getString("planting_include_day") + " " +
                            activity.getString(R.string.text_time_min)));

                    // next_cost_unit_day picks the unit suffix for the next-unit price. For
                    // example, price "20" with "15_minute" gives "20 ", the symbol, "/15" and the
                    // minute string, with no space between 15 and the minute string.
                    if(tariffData.getString("next_cost_unit_day").equals("5_minute")) {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_day") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/5" + activity.getString(R.string.text_time_min)));
                    } else if(tariffData.getString("next_cost_unit_day").equals("15_minute")) {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_day") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/15" + activity.getString(R.string.text_time_min)));
                    } else if(tariffData.getString("next_cost_unit_day").equals("30_minute")) {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_day") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/30" + activity.getString(R.string.text_time_min)));
                    } else if(tariffData.getString("next_cost_unit_day").equals("1_hour")) {
                        // "1_hour" uses the hour string with no leading count, giving price,
                        // symbol, "/" and the hour string.
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_day") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/" + activity.getString(R.string.text_time_hour)));
                    } else {
                        // Any unrecognised unit falls back to a per-minute suffix, so the row is
                        // still shown rather than dropped.
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_day") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/" + activity.getString(R.string.text_time_min)));
                    }

                } else if(tariffData.getString("accrual").equals("DISTANCE")) {
                    // DISTANCE mode does not read next_cost_unit_day. Both the included amount and
                    // the price use the distance string as their unit.
                    _result.add(new TariffItem(activity.getString(R.string.text_client_tariff2), tariffData.getString("planting_include_day") + " " +
                            activity.getString(R.string.text_dis)));
                    _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_day") + " " +
                            (RubleSpan.getCurrencySymbol(context)) + "/" + activity.getString(R.string.text_dis)));
                } else if(tariffData.getString("accrual").equals("MIXED")) {
                    // MIXED adds two rows under the same tariff2 label: first the included time
                    // from planting_include_day_time, then the included distance from
                    // planting_include_day.
                    _result.add(new TariffItem(activity.getString(R.string.text_client_tariff2), tariffData.getString("planting_include_day_time") + " " +
                            activity.getString(R.string.text_time_min)));
                    _result.add(new TariffItem(activity.getString(R.string.text_client_tariff2), tariffData.getString("planting_include_day") + " " +
                            activity.getString(R.string.text_dis)));

                    if(tariffData.getString("next_cost_unit_day").equals("5_minute")) {
                        // In MIXED mode the time price comes from next_km_price_day_time, not
                        // next_km_price_day. The unit mapping is the same as in TIME mode.
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_day_time") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/5" + activity.getString(R.string.text_time_min)));
                    } else if(tariffData.getString("next_cost_unit_day").equals("15_minute")) {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_day_time") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/15" + activity.getString(R.string.text_time_min)));
                    } else if(tariffData.getString("next_cost_unit_day").equals("30_minute")) {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_day_time") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/30" + activity.getString(R.string.text_time_min)));
                    } else if(tariffData.getString("next_cost_unit_day").equals("1_hour")) {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_day_time") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/" + activity.getString(R.string.text_time_hour)));
                    } else {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_day_time") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/" + activity.getString(R.string.text_time_min)));
                    }

                    // After the time-based price, MIXED adds a second tariff3 row with the
                    // per-distance price from next_km_price_day. MIXED therefore yields two
                    // tariff2 rows and two tariff3 rows.
                    _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_day") + " " +
                            (RubleSpan.getCurrencySymbol(context)) + "/" + activity.getString(R.string.text_dis)));
                }

                // These six rows are appended for every accrual value: minimum price, wait time in
                // minutes, supply price, waiting-while-driving time in seconds, wait price, and
                // downtime speed in distance per hour.
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff4), tariffData.getString("min_price_day") + " " + RubleSpan.getCurrencySymbol(context)));
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff9), tariffData.getString("wait_time_day") + " " + activity.getString(R.string.text_time_min)));
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff5), tariffData.getString("supply_price_day") + " " + RubleSpan.getCurrencySymbol(context)));
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff6), tariffData.getString("wait_driving_time_day") + " " + activity.getString(R.string.text_time_sec)));
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff7), tariffData.getString("wait_price_day") + " " + RubleSpan.getCurrencySymbol(context)));
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff8), tariffData.getString("speed_downtime_day") + " " + activity.getString(R.string.text_dis) + "/" + activity.getString(R.string.text_time_hour)));

            } catch (JSONException e) {
                // Any rows added before the failing field stay in the list that is returned.
                e.printStackTrace();
            }
        } else {
            //Ночной
            try {
                // The night branch mirrors the day branch with _night keys, so the day and night
                // lists have the same row order for a given accrual.
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff1), tariffData.getString("planting_price_night") + " " + RubleSpan.getCurrencySymbol(context)));

                if(tariffData.getString("accrual").equals("TIME")) {
                    _result.add(new TariffItem(activity.getString(R.string.text_client_tariff2), tariffData.getString("planting_include_night") + " " +
                            activity.getString(R.string.text_time_min)));

                    // Same unit suffix mapping as the day branch, but read from
                    // next_cost_unit_night. For example, "30_minute" gives "/30" followed by the
                    // minute string.
                    if(tariffData.getString("next_cost_unit_night").equals("5_minute")) {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_night") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/5" + activity.getString(R.string.text_time_min)));
                    } else if(tariffData.getString("next_cost_unit_night").equals("15_minute")) {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_night") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/15" + activity.getString(R.string.text_time_min)));
                    } else if(tariffData.getString("next_cost_unit_night").equals("30_minute")) {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_night") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/30" + activity.getString(R.string.text_time_min)));
                    } else if(tariffData.getString("next_cost_unit_night").equals("1_hour")) {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_night") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/" + activity.getString(R.string.text_time_hour)));
                    } else {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_night") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/" + activity.getString(R.string.text_time_min)));
                    }
                } else if(tariffData.getString("accrual").equals("DISTANCE")) {
                    // Night DISTANCE mode shows the included distance and the per-distance price,
                    // and does not read the unit key.
                    _result.add(new TariffItem(activity.getString(R.string.text_client_tariff2), tariffData.getString("planting_include_night") + " " +
                            activity.getString(R.string.text_dis)));
                    _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_night") + " " +
                            (RubleSpan.getCurrencySymbol(context)) + "/" + activity.getString(R.string.text_dis)));
                } else if(tariffData.getString("accrual").equals("MIXED")) {
                    // Night MIXED reads planting_include_night_time for the included time row and
                    // planting_include_night for the included distance row.
                    _result.add(new TariffItem(activity.getString(R.string.text_client_tariff2), tariffData.getString("planting_include_night_time") + " " +
                            activity.getString(R.string.text_time_min)));
                    _result.add(new TariffItem(activity.getString(R.string.text_client_tariff2), tariffData.getString("planting_include_night") + " " +
                            activity.getString(R.string.text_dis)));

                    if(tariffData.getString("next_cost_unit_night").equals("5_minute")) {
                        // The time price reads next_km_price_night_time. The per-distance price
                        // row appended after this if-chain reads next_km_price_night.
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_night_time") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/5" + activity.getString(R.string.text_time_min)));
                    } else if(tariffData.getString("next_cost_unit_night").equals("15_minute")) {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_night_time") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/15" + activity.getString(R.string.text_time_min)));
                    } else if(tariffData.getString("next_cost_unit_night").equals("30_minute")) {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_night_time") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/30" + activity.getString(R.string.text_time_min)));
                    } else if(tariffData.getString("next_cost_unit_night").equals("1_hour")) {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_night_time") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/" + activity.getString(R.string.text_time_hour)));
                    } else {
                        _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_night_time") + " " +
                                (RubleSpan.getCurrencySymbol(context)) + "/" + activity.getString(R.string.text_time_min)));
                    }

                    _result.add(new TariffItem(activity.getString(R.string.text_client_tariff3), tariffData.getString("next_km_price_night") + " " +
                            (RubleSpan.getCurrencySymbol(context)) + "/" + activity.getString(R.string.text_dis)));
                }

                // The same six fixed rows as the day branch, built from the _night keys and in the
                // same order.
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff4), tariffData.getString("min_price_night") + " " + RubleSpan.getCurrencySymbol(context)));
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff9), tariffData.getString("wait_time_night") + " " + activity.getString(R.string.text_time_min)));
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff5), tariffData.getString("supply_price_night") + " " + RubleSpan.getCurrencySymbol(context)));
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff6), tariffData.getString("wait_driving_time_night") + " " + activity.getString(R.string.text_time_sec)));
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff7), tariffData.getString("wait_price_night") + " " + RubleSpan.getCurrencySymbol(context)));
                _result.add(new TariffItem(activity.getString(R.string.text_client_tariff8), tariffData.getString("speed_downtime_night") + " " + activity.getString(R.string.text_dis) + "/" + activity.getString(R.string.text_time_hour)));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The list can be empty if the very first field lookup throws. createView then adds no
        // rows for that section.
        return _result;
    }

    /**
     * An immutable pair of the two strings shown in one row. The cost string is already fully
     * formatted with its number and unit.
     */
    private class TariffItem {
        private String label;
        private String cost;

        /**
         * Stores both strings as given. Any number or unit formatting happens in buildTariffItems
         * before construction.
         */
        TariffItem(String label, String cost) {
            this.label = label;
            this.cost = cost;
        }

        public String getLabel() {
            return label;
        }

        public String getCost() {
            return cost;
        }
    }
}
