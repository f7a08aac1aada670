// Stand-in: replaces the drag-sort list view library (long-press drag to reorder, edge scrolling).
package com.nordelor.coolsms.ui.store.draglistview;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered: a long press picks a row up, moving the finger drags it
 * (the list scrolls near its edges at the ScrollProfile's speed) and lifting it drops it, which
 * calls DropListener.drop(from, to). The RemoveListener is kept for
 * callers that remove rows.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /** Scroll speed in pixels per millisecond for a depth w (0..1) into the edge region. */
    public interface ScrollProfile {
        float getSpeed(float w, long t);
    }

    public interface FloatViewProvider {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point position, Point touch);

        void onDestroyFloatView(View floatView);
    }

    private static final float EDGE_FRACTION = 0.25f;
    private static final float MAX_SCROLL_PER_FRAME = 60f;

    private DropListener dropListener;
    private RemoveListener removeListener;
    private ScrollProfile scrollProfile;
    private int dragFrom = INVALID_POSITION;
    private long lastMoveTime;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int itemPosition = position - getHeaderViewsCount();
                if (itemPosition < 0 || dropListener == null) {
                    return false;
                }
                dragFrom = itemPosition;
                lastMoveTime = SystemClock.uptimeMillis();
                // The row only fades to half alpha and stays in place; the library floats a copy
                // of it under the finger, and FloatViewProvider is never asked here.
                view.setAlpha(0.5f);
                return true;
            }
        });
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    /**
     * Stored but never called here, whereas the library calls remove(which) when a row is removed.
     */
    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragScrollProfile(ScrollProfile profile) {
        scrollProfile = profile;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                scrollNearEdges(ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                int from = dragFrom;
                endDrag();
                int count = getAdapter() == null ? 0 : getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
                if (to == INVALID_POSITION) {
                    to = ev.getY() < 0 ? 0 : count - 1;
                } else {
                    to = Math.max(0, Math.min(count - 1, to - getHeaderViewsCount()));
                }
                if (to >= 0 && to != from) {
                    dropListener.drop(from, to);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                return true;
        }
    }

    private void scrollNearEdges(float y) {
        long now = SystemClock.uptimeMillis();
        long dt = Math.max(1, now - lastMoveTime);
        lastMoveTime = now;
        if (scrollProfile == null || getHeight() == 0) {
            return;
        }
        float edge = getHeight() * EDGE_FRACTION;
        float w = 0;
        int direction = 0;
        if (y < edge) {
            w = (edge - y) / edge;
            direction = -1;
        } else if (y > getHeight() - edge) {
            w = (y - (getHeight() - edge)) / edge;
            direction = 1;
        }
        if (direction != 0) {
            float distance = Math.min(MAX_SCROLL_PER_FRAME, scrollProfile.getSpeed(Math.min(1f, w), dt) * dt);
            scrollListBy((int) (direction * distance));
        }
    }

    private void endDrag() {
        int childIndex = dragFrom + getHeaderViewsCount() - getFirstVisiblePosition();
        View child = getChildAt(childIndex);
        if (child != null) {
            child.setAlpha(1f);
        }
        dragFrom = INVALID_POSITION;
    }
}
