/*
 * Lists the recorded route points of one order, whose id arrives as the long extra "order_id".
 * Each Route is formatted into a two-line string with position, speed, parking area and timestamp.
 * The strings are shown through a plain ArrayAdapter.
 */
package com.jalralin.driver;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Route;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InfoOrderRouteActivity extends ListActivity {

    Order order;
    List<Route> routes;
    List<String> lines;
    SimpleDateFormat dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Day, month, year, then hours, minutes and seconds separated by dots rather than colons.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH.mm.ss");
        order = Order.findById(this.getIntent().getExtras().getLong("order_id"));
        routes = Order.findRoutes(order);
        lines = new ArrayList<>();
        // The list rows follow the order of the routes list that findRoutes returns, one row per
        // point.
        for (Route route: routes)
            lines.add("lat " + String.valueOf(route.getLatitude()) + ", lon " + String.valueOf(route.getLongitude()) + "\n" +
                    "speed " + String.valueOf(route.getSpeed()) + ", area " + route.getParking() + ", time " + dateFormat.format(new Date(route.getDatetime())));

        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));

    }
}
