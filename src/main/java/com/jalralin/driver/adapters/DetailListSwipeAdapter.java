/*
 * Shows each string as a swipe-to-reveal row whose text is drawn large in one fixed color.
 */
package com.jalralin.driver.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.jalralin.driver.R;
import com.jalralin.driver.events.DeleteCardEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Swipeable list of strings. Delete posts a DeleteCardEvent with the row's text to the default EventBus
 * and does not remove the row here.
 */
public class DetailListSwipeAdapter extends BaseSwipeAdapter {

    private Context context;
    private List<String> items;
    private int color;
    private int extraValue;

    public DetailListSwipeAdapter(Context ctx, List<String> objects, int color, int extraValue) {
        context = ctx;
        items = objects;
        this.color = color;
        this.extraValue = extraValue;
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

    /**
     * Holds only the swipe layout of the most recently generated row, because each generateView
     * call overwrites it.
     */
    private SwipeLayout swipeLayout;
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public View generateView(final int position, ViewGroup parent) {
        // The row is inflated without a parent, so the parent's layout parameters are not applied
        // to its root.
        View view = LayoutInflater.from(context).inflate(R.layout.detail_list_card, null);
        swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
        return view;
    }

    @Override
    public void fillValues(final int position, View convertView) {
        // The listener is set again on every fill, so it captures the current position and posts
        // the string found there when clicked.
        convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new DeleteCardEvent(items.get(position)));
            }
        });
        TextView tv_info = ((TextView) convertView.findViewById(R.id.textview_detail_list_card));
        // The color's alpha byte is masked off and the rest printed as six hex digits, so
        // 0xFF3366CC becomes #3366CC. The item text goes into the HTML as is.
        tv_info.setText(Html.fromHtml("<big><font color='" + String.format("#%06X", (0xFFFFFF & color)) +"'>" + items.get(position) + "</font></big>"));
    }
}
