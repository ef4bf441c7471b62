/*
 * Shows a swipeable list of addresses, each held as a string map, as single text lines built from
 * street, house, housing and porch. The swipe library calls generateView to inflate
 * detail_list_sourceborder rows and fillValues to bind them. A row's delete button only posts a
 * CountEvent carrying the row position on the default EventBus.
 */
package com.jalralin.driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jalralin.driver.R;
import com.jalralin.driver.events.CountEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;

public class SourceBorderAdapter extends BaseSwipeAdapter {

    private Context context;
    private List<HashMap<String, String>> addresses;
    private SimpleDraweeView imageView;
    private SwipeLayout swipeLayout;

    public SourceBorderAdapter(Context context, List<HashMap<String, String>> addresses) {
        this.context = context;
        this.addresses = addresses;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.swipe;
    }

    @Override
    public View generateView(int i, ViewGroup viewGroup) {
        View v = LayoutInflater.from(context).inflate(R.layout.detail_list_sourceborder, null);
        // These fields are replaced on every call and end up referring to the last row created.
        swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(i));

        imageView = v.findViewById(R.id.imageview_detail_list_service);
        return v;
    }

    @Override
    public void fillValues(final int i, View v) {
        StringBuilder address = new StringBuilder();
        // Street always comes first and has no label, and the other parts follow only when
        // present.
        address.append(addresses.get(i).get("street"));

        v.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries only the position captured at bind time, not the address
                // itself.
                EventBus.getDefault().post(new CountEvent(i));
            }
        });
        // A missing key makes get return null, so length() throws. The NullPointerException is
        // printed, that part is skipped, and later parts are still tried. For example, street
        // "Main", house "5", housing missing and porch "" give "Main, " followed by the house
        // label, a space and "5".
        try {
            if (addresses.get(i).get("house").length() > 0) {
                address.append(", " + context.getString(R.string.text_house) + " " + addresses.get(i).get("house"));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            if (addresses.get(i).get("housing").length() > 0) {
                address.append(", " + context.getString(R.string.text_housing) + " " + addresses.get(i).get("housing"));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            if (addresses.get(i).get("porch").length() > 0) {
                address.append(", " + context.getString(R.string.text_porch) + " " + addresses.get(i).get("porch"));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        TextView textView = v.findViewById(R.id.textview_detail_list_sourceborder);
        textView.setText(address.toString());
        return;
    }

}
