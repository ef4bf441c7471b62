package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** Part of the swipemenulistview stand-in: the buttons shown behind one row. */
public class SwipeMenu {

    final List<SwipeMenuItem> items = new ArrayList<>();

    SwipeMenu() {
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
