package com.baoyz.swipemenulistview;

import android.content.Context;

/** Part of the swipemenulistview stand-in: one button of a row's menu. */
public class SwipeMenuItem {

    final Context context;
    int backgroundResource;
    int width;
    int iconResource;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /** A drawable or colour resource behind the item. */
    public void setBackground(int resource) {
        backgroundResource = resource;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int resource) {
        iconResource = resource;
    }
}
