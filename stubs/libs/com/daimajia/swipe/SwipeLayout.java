package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * Stand-in for daimajia's SwipeLayout (the library is not served): a list row whose last child
 * (the surface) slides left under the finger to show the first child (the bottom view, laid out
 * at the end, e.g. a delete button). Released past half the bottom view's width it stays open,
 * else it closes. The bottom view is hidden while closed, so it can't be touched through the
 * surface. A tap on a closed row clicks the row in its list; on an open row it closes it. When a
 * swipe layout sits inside another, the inner one takes the swipe.
 */
public class SwipeLayout extends FrameLayout {

    private final int touchSlop;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean dragging;
    private boolean innerTakesSwipe;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private View bottom() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (bottom() != null) {
            bottom().setVisibility(surface().getTranslationX() < 0 ? VISIBLE : INVISIBLE);
        }
    }

    /** Slides the surface back over the bottom view. */
    public void close() {
        setOffset(0);
    }

    private void setOffset(float offset) {
        View bottom = bottom();
        if (bottom == null) {
            return;
        }
        float max = bottom.getWidth();
        float clamped = Math.max(-max, Math.min(0, offset));
        surface().setTranslationX(clamped);
        bottom.setVisibility(clamped < 0 ? VISIBLE : INVISIBLE);
    }

    private boolean startsDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (!innerTakesSwipe && bottom() != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            startOffset = surface().getTranslationX() - dx;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        innerTakesSwipe = hasSwipeLayoutAt(this, (int) ev.getX(), (int) ev.getY());
    }

    private static boolean hasSwipeLayoutAt(ViewGroup group, int x, int y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE || x < child.getLeft() || x >= child.getRight()
                    || y < child.getTop() || y >= child.getBottom()) {
                continue;
            }
            if (child instanceof SwipeLayout) {
                return true;
            }
            if (child instanceof ViewGroup && hasSwipeLayoutAt((ViewGroup) child,
                    x - child.getLeft() - (int) child.getTranslationX(), y - child.getTop() - (int) child.getTranslationY())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging || startsDrag(ev);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startsDrag(ev)) {
                    setOffset(startOffset + ev.getX() - downX);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    settle();
                } else if (surface().getTranslationX() < 0) {
                    close();
                } else {
                    clickRow();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settle();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void settle() {
        View bottom = bottom();
        setOffset(bottom != null && -surface().getTranslationX() > bottom.getWidth() / 2f ? -bottom.getWidth() : 0);
    }

    /** Hands the tap to the list that holds this row, as a tap on an unswiped row would go. */
    private void clickRow() {
        View row = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        performClick();
    }
}
