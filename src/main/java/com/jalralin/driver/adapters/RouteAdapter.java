/*
 * Shows one route row per order, labelled with the service's order number. Tapping the number
 * opens ReportOrderDetailActivity for that order. The send button posts a RouteUploadEvent on the
 * default EventBus and leaves the upload to whichever subscriber handles it. A new row is inflated
 * on every getView call.
 */
package com.jalralin.driver.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.ReportOrderDetailActivity;
import com.jalralin.driver.events.RouteUploadEvent;
import com.jalralin.driver.models.Order;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class RouteAdapter extends BaseAdapter{
    Context ctx;
    LayoutInflater lInflater;
    List<Order> orders;
    int routeColor;
    int buttonColor;

    public RouteAdapter(Context context, List<Order> items, int routeColor, int buttonColor) {
        ctx = context;
        orders = items;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.routeColor = routeColor;
        this.buttonColor = buttonColor;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = lInflater.inflate(R.layout.detail_list_route, parent, false);
        TextView routeTitle = view.findViewById(R.id.tv_routeinfo);
        routeTitle.setText("№ " + orders.get(position).getOrderIdService());
        // Both listeners read orders.get(position) when clicked, not when bound, so the list must
        // still hold the same order at that index.
        routeTitle.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              Intent intent = new Intent(ctx, ReportOrderDetailActivity.class);
                                              // The activity receives the order's getId() value
                                              // under "order_id", not the service number displayed
                                              // in the row.
                                              intent.putExtra("order_id", orders.get(position).getId());
                                              ctx.startActivity(intent);
                                          }
                                      }
        );
        ImageButton imageButton = view.findViewById(R.id.ib_sendroute);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting returns at once, and the event carries both the order id and the row
                // position for the subscriber.
                EventBus.getDefault().post(new RouteUploadEvent(orders.get(position).getId(), position));
            }
        });
        return view;
    }
}
