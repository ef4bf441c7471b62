/*
 * Binds a list of Order objects to report rows, one row per order and in list order. Each getView
 * call inflates a new row and tags it with the order's id. It then fills four texts: a pickup
 * address read from the order's JSON address, an order number, the formatted final cost and the
 * order time. The source color goes to the address text, and the time color goes to both the
 * number and time texts.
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

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportOrderAdapter extends BaseAdapter{
    Context ctx;
    LayoutInflater lInflater;
    List<Order> orders;
    int sourceTextColor;
    int timeTextColor;

    public ReportOrderAdapter(Context context, List<Order> items, int sourceTextColor, int timeTextColor) {
        ctx = context;
        orders = items;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sourceTextColor = sourceTextColor;
        this.timeTextColor = timeTextColor;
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

        View view = lInflater.inflate(R.layout.detail_list_reportorder, parent, false);
        // The tag holds the order's own id, while getItemId returns only the position.
        view.setTag(orders.get(position).getId());
        ((TextView) view.findViewById(R.id.textview_detail_list_reportorder_source)).setTextColor(sourceTextColor);
        ((TextView) view.findViewById(R.id.textview_detail_list_alltime)).setTextColor(timeTextColor);
        ((TextView) view.findViewById(R.id.textview_detail_list_startdate)).setTextColor(timeTextColor);

        try {
            // The address must be a JSON object whose "A" member holds city, street and house. If
            // the string is not valid JSON or "A" is absent, the exception is printed and the
            // address text keeps whatever the layout set.
            JSONObject Object = new JSONObject(orders.get(position).getAddress());
            String city, street, house;
            // A part is dropped when it is null or empty, and its separator goes with it: city
            // "Kazan", street "Main" and house "12" give "Kazan, Main, 12", while only street
            // "Main" gives "Main".
            if (Object.getJSONObject("A").isNull("city") || (Object.getJSONObject("A").getString("city").length() == 0))
                city = "";
            else
                city = Object.getJSONObject("A").getString("city") + ", ";
            if (Object.getJSONObject("A").isNull("street") || (Object.getJSONObject("A").getString("street").length() == 0))
                street = "";
            else
                street = Object.getJSONObject("A").getString("street");
            if (Object.getJSONObject("A").isNull("house") || (Object.getJSONObject("A").getString("house").length() == 0))
                house = "";
            else
                house = ", " + Object.getJSONObject("A").getString("house");
            ((TextView) view.findViewById(R.id.textview_detail_list_reportorder_source)).setText(String.format("%s%s%s", city, street, house));
        } catch(JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The service's order id is preferred, and the local order id is shown only when it is
        // null; either one follows a № sign.
        if (orders.get(position).getOrderIdService() != null)
            ((TextView) view.findViewById(R.id.textview_detail_list_alltime)).setText(String.format("№%s", String.valueOf(orders.get(position).getOrderIdService())));
        else
            ((TextView) view.findViewById(R.id.textview_detail_list_alltime)).setText(String.format("№%s", String.valueOf(orders.get(position).getOrderId())));
        // The pattern keeps at most two fraction digits and drops trailing zeros, so 150.0 shows
        // as "150" and 99.456 as "99.46". The decimal separator follows the default locale, and
        // the text is then handed to RubleSpan together with the parent view.
        DecimalFormat df = new DecimalFormat("#.##");
        ((TextView) view.findViewById(R.id.textview_detail_list_ordercost)).setText(RubleSpan.formatPriceWithCurrency(ctx, parent, df.format(Double.valueOf(orders.get(position).getFinalOrderCost()))));
        ((TextView) view.findViewById(R.id.textview_detail_list_startdate)).setText(orders.get(position).getOrderTime());
        return view;
    }
}
