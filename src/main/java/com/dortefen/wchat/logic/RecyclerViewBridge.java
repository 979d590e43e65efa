/*
 * Adapts a RecyclerView to the IView interface by turning ListView-style calls into
 * LinearLayoutManager and adapter calls. It is abstract: header and footer counts and
 * setMoreOptionVisibility are left to subclasses. Visible positions are read from the attached
 * child views, and scroll requests go through the layout manager.
 */
package com.dortefen.wchat.logic;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewBridge implements IView {

    private RecyclerView recyclerView;

    public RecyclerViewBridge(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public int getLastVisiblePosition() {
        int lastVisibleItemPosition;
        // The layout manager is cast to LinearLayoutManager. The result is the adapter position of
        // the last attached child, or 0 when there is no layout manager or no child.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (linearLayoutManager != null && recyclerView.getChildCount() > 0) {
            View lastChildView = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
            if (lastChildView != null) {
                lastVisibleItemPosition = linearLayoutManager.getPosition(lastChildView);
                return lastVisibleItemPosition;
            }
        }
        return 0;
    }

    @Override
    public int getFirstVisiblePosition() {
        int firstItemPosition;
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (linearLayoutManager != null && recyclerView.getChildCount() > 0) {
            // Child 0 is the first attached view; its adapter position is the result, and 0 is
            // returned otherwise.
            View firstChildView = recyclerView.getChildAt(0);
            if (firstChildView != null) {
                firstItemPosition = linearLayoutManager.getPosition(firstChildView);
                return firstItemPosition;
            }
        }
        return 0;
    }

    @Override
    public void setSelectionFromTop(int position, int offset) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (linearLayoutManager != null) {
            // Jumps without animation, placing the item offset pixels from the top edge; nothing
            // happens without a layout manager.
            linearLayoutManager.scrollToPositionWithOffset(position, offset);
        }
    }

    @Override
    public void smoothScrollToPosition(int position) {
        recyclerView.smoothScrollToPosition(position);
    }

    @Override
    public void smoothScrollToPositionFromTop(int position, int offset) {
        // SNAP_TO_START makes the smooth scroll finish with the target item aligned to the top,
        // rather than only bringing it into view.
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        linearSmoothScroller.setTargetPosition(position);
        recyclerView.getLayoutManager().startSmoothScroll(linearSmoothScroller);
    }

    @Override
    public ViewGroup getRealView() {
        return recyclerView;
    }

    @Override
    public void refresh() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // When an adapter is set, notifyDataSetChanged marks every item as changed; without an
        // adapter nothing happens.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void stopScroll() {
        // The same synthetic ACTION_CANCEL as the ListView bridge, sent to the RecyclerView.
        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
        recyclerView.dispatchTouchEvent(motionEvent);
    }
}
