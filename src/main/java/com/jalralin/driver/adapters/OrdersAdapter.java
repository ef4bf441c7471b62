package com.jalralin.driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.models.OwnOrderItem;

import java.util.List;

/**
 * Rows of the driver's own orders: a "title" row heads each group, then the OwnOrderItem
 * entries as OwnOrdersListener fills them (the list name in listType, plus order id, order time,
 * payment, deny_refuse, street, house, city and the distance in km). Each order row carries the
 * order id, the list name and deny_refuse in its tags, which OrdersFragment's click reads.
 */
public class OrdersAdapter extends BaseAdapter {

    private List<OwnOrderItem> orders;
    private LayoutInflater inflater;
    private Context context;
    private int textMain;
    private int textSubscribe;
    private int background;

    public OrdersAdapter(Context context, List<OwnOrderItem> orders, int textMain, int textSubscribe, int background) {
        this.context = context;
        this.orders = orders;
        this.textMain = textMain;
        this.textSubscribe = textSubscribe;
        this.background = background;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return !orders.get(position).getListType().equals("title");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.detail_list_order, parent, false);
        OwnOrderItem order = orders.get(position);
        boolean title = order.getListType().equals("title");
        row.setBackgroundColor(background);
        TextView titleText = row.findViewById(R.id.textview_detail_list_order_title);
        TextView address = row.findViewById(R.id.textview_detail_list_order_address);
        TextView info = row.findViewById(R.id.textview_detail_list_order_info);
        titleText.setVisibility(title ? View.VISIBLE : View.GONE);
        address.setVisibility(title ? View.GONE : View.VISIBLE);
        info.setVisibility(title ? View.GONE : View.VISIBLE);
        titleText.setTextColor(textSubscribe);
        address.setTextColor(textMain);
        info.setTextColor(textSubscribe);
        row.setTag(R.id.tag_order_type, order.getListType());
        if (title) {
            titleText.setText(order.getTitleText());
        } else {
            address.setText(address(order.getStreet(), order.getHouse(), null, null, order.getCity()));
            info.setText(info(context, order.getOrderTime(), order.getDistanceKm(), order.getPayment()));
            row.setTag(R.id.tag_order_id, order.getOrderId());
            row.setTag(R.id.tag_order_delete, String.valueOf(order.isDenyRefuse()));
        }
        return row;
    }

    /** "street, house/housing (porch), city", leaving out the parts that are empty. */
    static String address(String street, String house, String housing, String porch, String city) {
        StringBuilder text = new StringBuilder(street == null ? "" : street);
        if (house != null && house.length() > 0)
            text.append(", ").append(house);
        if (housing != null && housing.length() > 0)
            text.append("/").append(housing);
        if (porch != null && porch.length() > 0)
            text.append(" (").append(porch).append(")");
        if (city != null && city.length() > 0)
            text.append(", ").append(city);
        return text.toString();
    }

    /** "time · distance km · payment"; a distance that could not be measured ("ex") is left out. */
    static String info(Context context, String time, String distance, String payment) {
        StringBuilder text = new StringBuilder(time);
        if (distance != null && !distance.equals("ex"))
            text.append(" · ").append(context.getString(R.string.orderlist_distance, distance));
        return text.append(" · ").append(payment).toString();
    }
}
