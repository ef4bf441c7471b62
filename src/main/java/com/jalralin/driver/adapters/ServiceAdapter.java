/*
 * Backs a swipeable list of services, where each item is a map pairing a Service with its Driver.
 * The swipe library calls generateView to inflate a row and fillValues to bind it. fillValues
 * shows the service logo through a Fresco view and a colored three-line label, and it wires a
 * delete button. Deleting is not done here: the button posts a ServiceDeleteEvent with the service
 * id and position on the default EventBus.
 */
package com.jalralin.driver.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.Model;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jalralin.driver.R;
import com.jalralin.driver.events.ServiceDeleteEvent;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Map;

public class ServiceAdapter extends BaseSwipeAdapter {

    private Context context;
    /**
     * Each map must hold a Service under "service" and a Driver under "driver". A missing key
     * yields null, which fails on first use in fillValues.
     */
    private List<Map<String, Model>> items;
    private SimpleDraweeView imageView;
    private int serviceTextColor;
    private int driverTextColor;
    /**
     * Each generateView call overwrites this field, so it and imageView refer to the row created
     * most recently.
     */
    private SwipeLayout swipeLayout;

    public ServiceAdapter(Context context, List<Map<String, Model>> items, int serviceTextColor, int driverTextColor) {
        this.context = context;
        this.items = items;
        this.serviceTextColor = serviceTextColor;
        this.driverTextColor = driverTextColor;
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
    public int getSwipeLayoutResourceId(int i) {
        // Every row uses the same swipe layout id inside detail_list_service.
        return R.id.swipe;
    }

    @Override
    public View generateView(int i, ViewGroup viewGroup) {
        View v = LayoutInflater.from(context).inflate(R.layout.detail_list_service, null);
        swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(i));

        imageView = v.findViewById(R.id.imageview_detail_list_service);
        return v;
    }

    @Override
    public void fillValues(final int i, View v) {

        final Service service = (Service) items.get(i).get("service");
        final Driver driver = (Driver) items.get(i).get("driver");
        Uri uri = Uri.parse(service.getLogo());
        ((SimpleDraweeView) v.findViewById(R.id.imageview_detail_list_service)).setImageURI(uri);
        v.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new ServiceDeleteEvent(service.getId(), i));
            }
        });
        TextView textView = v.findViewById(R.id.textview_detail_list_service);
        textView.setText(
                Html.fromHtml(
                        "<font color='" + String.format("#%06X", (0xFFFFFF & serviceTextColor)) + "'>" + service.getServiceName() + "</font>" +
                                "<br>" + "<small><font color='" + String.format("#%06X", (0xFFFFFF & driverTextColor)) + "'>" + driver.getCallsign() + ", " + driver.getName() + "</font></small>" +
                                "<br>" + "<small><font color='" + String.format("#%06X", (0xFFFFFF & driverTextColor)) + "'>" + service.getComment() + "</font></small>"
                )
        );
        // The service id is stored under its own tag key, which leaves the plain tag free.
        textView.setTag(R.id.tag_service_id, service.getId());
        return;
    }

}
