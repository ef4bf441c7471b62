package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;

/**
 * Stand-in for baoyz's SwipeMenuListView (the library is not served): a ListView whose rows slide
 * left to show a menu that the creator fills, each item a coloured box with its icon. The slide
 * is the one of the daimajia SwipeLayout stand-in: a row that swipes by itself keeps its own
 * swipe. Taps on the menu items do nothing, as no item listener is set.
 */
public class SwipeMenuListView extends ListView {

    private SwipeMenuCreator creator;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.creator = creator;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    private View menuView() {
        SwipeMenu menu = new SwipeMenu();
        if (creator != null) {
            creator.create(menu);
        }
        LinearLayout layout = new LinearLayout(getContext());
        for (SwipeMenuItem item : menu.items) {
            ImageView icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.CENTER);
            if (item.backgroundResource != 0) {
                icon.setBackgroundResource(item.backgroundResource);
            }
            if (item.iconResource != 0) {
                icon.setImageResource(item.iconResource);
            }
            layout.addView(icon, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return layout;
    }

    /** Puts each row of the app's adapter in a swipe layout over its menu. */
    private class MenuAdapter implements ListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeLayout row = (SwipeLayout) convertView;
            View old = row == null ? null : row.getChildAt(1);
            View content = adapter.getView(position, old, parent);
            if (row == null) {
                row = new SwipeLayout(getContext());
                row.addView(menuView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
            } else {
                row.close();
            }
            if (content != old) {
                if (old != null) {
                    row.removeView(old);
                }
                row.addView(content);
            }
            return row;
        }

        /**
         * This stub always reports one view type, whereas the library's adapter passes on the
         * wrapped adapter's view type count and types.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
