/*
 * Lists work days, one row each, showing the day's date, its start and end times, the number of
 * orders and their summed final cost. Each getView call inflates a fresh row and tags it with the
 * work day's id. It then gets the day's orders from Order.findByWorkDay, so that lookup runs again
 * every time a row is bound.
 */
package com.jalralin.driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.WorkDay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WorkDayAdapter extends BaseAdapter{
    Context ctx;
    LayoutInflater lInflater;
    List<WorkDay> workDays;
    private int dateTextColor;
    private int secondaryTextColor;

    public WorkDayAdapter(Context context, List<WorkDay> items, int dateTextColor, int secondaryTextColor) {
        ctx = context;
        workDays = items;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dateTextColor = dateTextColor;
        this.secondaryTextColor = secondaryTextColor;
    }

    @Override
    public int getCount() {
        return workDays.size();
    }

    @Override
    public Object getItem(int position) {
        return workDays.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = lInflater.inflate(R.layout.detail_list_workday, parent, false);
        ((TextView) view.findViewById(R.id.textview_detail_list_workday_date)).setTextColor(dateTextColor);
        // Start and end are passed to Date(long), which takes milliseconds since the epoch.
        final Date startdate = new Date(workDays.get(position).getStartWorkDay());
        Date enddate = new Date(workDays.get(position).getEndWorkDay());
        // Both formats use the default locale and time zone. "dd MMMM" gives a two-digit day and
        // the full month name, such as "05 March", and "HH:mm" gives a 24-hour time, so the span
        // reads like "08:00-17:30".
        SimpleDateFormat formatDate = new SimpleDateFormat("dd MMMM");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
        view.setTag(workDays.get(position).getId());
        ((TextView) view.findViewById(R.id.textview_detail_list_workday_date)).setText(formatDate.format(startdate));
        ((TextView) view.findViewById(R.id.textview_detail_list_workday_betweentime)).setText(formatTime.format(startdate) + "-" + formatTime.format(enddate));
        List<Order> listOrders = Order.findByWorkDay(workDays.get(position));
        // Costs are converted and summed as doubles, so an empty day shows 0 orders and "0.0".
        // String.valueOf keeps a trailing ".0", so 100 plus 200 shows as "300.0".
        Double cost = 0.0;
        for (Order eachOrder : listOrders) {
            cost += Double.valueOf(eachOrder.getFinalOrderCost());
        }
        ((TextView) view.findViewById(R.id.textview_detail_list_workday_size)).setText(String.valueOf(listOrders.size()));
        ((TextView) view.findViewById(R.id.textview_detail_list_workday_cost)).setText(RubleSpan.formatPriceWithCurrency(ctx, parent, String.valueOf(cost)));
        return view;
    }
}
