/*
 * Shows parkings in a ListView together with their queue length and order count. getView reuses or
 * inflates a row, looks up the parking's counts by its id, fills the name and both count texts
 * with the colours passed in, and tags the row with the parking id. getItemId also returns the
 * parking id rather than the position.
 */
package com.jalralin.driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.models.Parking;

import java.util.List;
import java.util.Map;

/**
 * Lists parkings with their queue length and order count (queueCounts: parking id -> {queue,
 * orders}; a parking missing there shows 0 and 0). Each row's tag is the parking id, which
 * ParkingActivity stores when the row is tapped.
 */
public class ParkingAdapter extends BaseAdapter {

    Context context;
    List<Parking> items;
    Map<Long, Integer[]> counts;
    int textMainColor;
    int textSubscribeColor;
    LayoutInflater inflater;

    public ParkingAdapter(Context c, List<Parking> objects, Map<Long, Integer[]> queueCounts, int textMain, int textSubscribe) {
        context = c;
        items = objects;
        counts = queueCounts;
        textMainColor = textMain;
        textSubscribeColor = textSubscribe;
        // The inflater comes from the context's system service, so rows inflate with that
        // context's resources.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Returning the parking id here means the id passed to a list click is the parking's id,
        // not the row position.
        return items.get(position).getParkingId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every field is set again below, so no value from its
        // previous parking remains.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.detail_list_parking, parent, false);
        Parking parking = items.get(position);
        // The array holds [queue, orders]. For example, counts {7 → [3, 1]} makes parking 7 show a
        // queue of 3 and 1 order, and a missing entry makes count null, which shows 0 for both.
        Integer[] count = counts.get(parking.getParkingId());
        TextView name = view.findViewById(R.id.textview_parking_name);
        TextView queue = view.findViewById(R.id.textview_parking_queue);
        TextView orders = view.findViewById(R.id.textview_parking_orders);
        name.setText(parking.getParkingName());
        name.setTextColor(textMainColor);
        queue.setText(context.getString(R.string.text_parking_queue, count != null ? count[0] : 0));
        queue.setTextColor(textSubscribeColor);
        orders.setText(context.getString(R.string.text_parking_orders, count != null ? count[1] : 0));
        orders.setTextColor(textSubscribeColor);
        view.setTag(parking.getParkingId());
        return view;
    }
}
