/*
 * Lists SOS signals as freshly inflated rows, with text that depends on whether the signal is the
 * current driver's own. Each row's tags carry the car's coordinates and description as strings.
 */
package com.jalralin.driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.GeoDistance;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.SosSignal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lists SosSignal items with car data, either order text or distance, and a time.
 */
public class HelpListAdapter extends BaseAdapter {

    Context context;
    List<SosSignal> items;
    LayoutInflater inflater;
    PrefsStore preferences;

    public HelpListAdapter(Context c, List<SosSignal> objects) {
        context = c;
        items = objects;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = new PrefsStore(c);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View theView;
        // convertView is ignored and each call inflates a new row.
        theView = inflater.inflate(R.layout.detail_list_help, parent, false);
        // For signals from other drivers, the saved lat and lon preferences must parse as doubles,
        // or Double.valueOf throws out of getView.
        TextView tv_info = ((TextView) theView.findViewById(R.id.textview_detail_list_help));
        tv_info.setText(items.get(position).getCarData());

        // Если позывной совпал, показываем текст заказа, иначе расстояние до машины
        if (items.get(position).getDriver().getCallsign().equals(items.get(position).getDriverCallsign())) {
            ((TextView) theView.findViewById(R.id.textview_detail_list_helpop)).setText(context.getString(R.string.text_help_order));
        } else {
            ((TextView) theView.findViewById(R.id.textview_detail_list_helpop)).setText(String.valueOf(GeoDistance.haversineKmRounded(Double.valueOf(preferences.getString("lat")), Double.valueOf(preferences.getString("lon")), items.get(position).getLat(), items.get(position).getLon())) + " " + context.getString(R.string.text_dis));

        }
        ((TextView) theView.findViewById(R.id.textview_detail_list_helptime)).setText(formatDate(items.get(position).getReceivedAt()));
        // Coordinates are stored through String.valueOf, so 55.75 becomes "55.75" and readers of
        // these tags must parse them back.
        theView.setTag(R.id.tag_car_lat, String.valueOf(items.get(position).getLat()));
        theView.setTag(R.id.tag_car_lon, String.valueOf(items.get(position).getLon()));
        theView.setTag(R.id.tag_car_desc, items.get(position).getCarData());
        return theView;
    }

    /**
     * The timestamp is milliseconds since the epoch, shown as day.month.year hour:minute in the
     * device's default time zone.
     */
    private String formatDate(long timestamp) {
        return (new SimpleDateFormat("dd.MM.yyyy HH:mm")).format(new Date(timestamp));
    }
}
