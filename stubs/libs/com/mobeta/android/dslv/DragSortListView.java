package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Stand-in for drag-sort-listview (the library is not served): a ListView whose rows can be
 * picked up by a long press and dragged. Dropped on another row, the drop listener gets
 * drop(from, to); dragged sideways past half the list's width, the remove listener gets
 * remove(which). Held near the top or bottom edge the list scrolls, by the speed that the scroll
 * profile gives for how deep into the edge band the finger is (0 to 1) and for how long the drag
 * has run, in pixels per second. A tap still clicks its row.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragScrollProfile {
        float getSpeed(float w, long t);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragScrollProfile scrollProfile;

    private final int touchSlop;
    private float downX;
    private float downY;
    private int from = INVALID_POSITION;
    private View dragged;
    private boolean dragging;
    private long dragStart;
    private long lastMove;

    private final Runnable pickUp = new Runnable() {
        @Override
        public void run() {
            dragged = getChildAt(from - getFirstVisiblePosition());
            if (dragged != null) {
                dragging = true;
                dragStart = lastMove = System.currentTimeMillis();
                dragged.setAlpha(0.6f);
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    };

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragScrollProfile(DragScrollProfile profile) {
        scrollProfile = profile;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!track(ev)) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            // The list's own tap and press handling ends here, without a click
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        return true;
    }

    /** Follows the gesture; true while a row is being dragged. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                from = pointToPosition((int) downX, (int) downY);
                removeCallbacks(pickUp);
                if (from != INVALID_POSITION) {
                    postDelayed(pickUp, ViewConfiguration.getLongPressTimeout());
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    if (Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
                        removeCallbacks(pickUp);
                    }
                    return false;
                }
                dragged.setTranslationX(ev.getX() - downX);
                dragged.setTranslationY(ev.getY() - downY);
                scrollNearEdge(ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(pickUp);
                if (!dragging) {
                    return false;
                }
                finish(ev, ev.getActionMasked() == MotionEvent.ACTION_UP);
                return true;
            default:
                return dragging;
        }
    }

    private void scrollNearEdge(float y) {
        long now = System.currentTimeMillis();
        float band = getHeight() / 4f;
        float w = y < band ? (band - y) / band : y > getHeight() - band ? (y - (getHeight() - band)) / band : 0;
        if (scrollProfile != null && w > 0 && band > 0) {
            float speed = scrollProfile.getSpeed(Math.min(w, 1f), now - dragStart);
            int dy = (int) (speed * (now - lastMove) / 1000f);
            scrollListBy(y < band ? -dy : dy);
        }
        lastMove = now;
    }

    private void finish(MotionEvent ev, boolean released) {
        dragged.setTranslationX(0);
        dragged.setTranslationY(0);
        dragged.setAlpha(1f);
        dragging = false;
        dragged = null;
        if (!released) {
            return;
        }
        if (Math.abs(ev.getX() - downX) > getWidth() / 2f) {
            if (removeListener != null) {
                removeListener.remove(from);
            }
            return;
        }
        int to = pointToPosition(getWidth() / 2, (int) ev.getY());
        if (to == INVALID_POSITION) {
            to = getChildCount() > 0 && ev.getY() < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        if (to != from && dropListener != null) {
            dropListener.drop(from, to);
        }
    }
}
