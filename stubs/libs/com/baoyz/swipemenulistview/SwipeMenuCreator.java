package com.baoyz.swipemenulistview;

/** Part of the swipemenulistview stand-in: fills the menu of each row. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
