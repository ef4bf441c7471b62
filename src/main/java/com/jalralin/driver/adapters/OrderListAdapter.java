package com.jalralin.driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalralin.driver.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the free and the reserved order lists, one map per order as FreeListListener and
 * PreListListener make them (order_id, type, street, house, housing, porch, city, dis, cash,
 * order_time). Each row carries the order id and type in its tags, which the lists' clicks read.
 */
public class OrderListAdapter extends BaseAdapter {

    private List<Map<String, String>> orders;
    private LayoutInflater inflater;
    private Context context;
    private int textMain;
    private int textSubscribe;
    private int background;

    public OrderListAdapter(Context context, List<Map<String, String>> orders, int textMain, int textSubscribe, int background) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.detail_list_order, parent, false);
        Map<String, String> order = orders.get(position);
        row.setBackgroundColor(background);
        TextView address = row.findViewById(R.id.textview_detail_list_order_address);
        address.setTextColor(textMain);
        address.setText(OrdersAdapter.address(order.get("street"), order.get("house"), order.get("housing"), order.get("porch"), order.get("city")));
        TextView info = row.findViewById(R.id.textview_detail_list_order_info);
        info.setTextColor(textSubscribe);
        info.setText(OrdersAdapter.info(context, order.get("order_time"), order.get("dis"), order.get("cash")));
        row.setTag(R.id.tag_order_id, order.get("order_id"));
        row.setTag(R.id.tag_order_type, order.get("type"));
        return row;
    }
}
