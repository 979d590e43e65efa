/*
 * Adapts a ListView to the IView interface, and most calls pass straight through to the list. The
 * only logic is in refresh, which finds the adapter that actually holds the data, and in
 * stopScroll, which cancels touch handling.
 */
package com.dortefen.wchat.logic;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.common.gmacs.parse.message.Message;

public class ListViewBridge implements IView {

    private ListView listView;

    public ListViewBridge(ListView listView) {
        this.listView = listView;
    }

    @Override
    public int getHeaderViewsCount() {
        return listView.getHeaderViewsCount();
    }

    @Override
    public int getFooterViewsCount() {
        return listView.getFooterViewsCount();
    }

    @Override
    public int getLastVisiblePosition() {
        return listView.getLastVisiblePosition();
    }

    @Override
    public int getFirstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }

    @Override
    public void setSelectionFromTop(int position, int offset) {
        listView.setSelectionFromTop(position, offset);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        listView.smoothScrollToPosition(position);
    }

    @Override
    public void smoothScrollToPositionFromTop(int position, int offset) {
        listView.smoothScrollToPositionFromTop(position, offset);
    }

    @Override
    public ViewGroup getRealView() {
        return listView;
    }

    @Override
    public void refresh() {
        Adapter adapter = listView.getAdapter();
        // Once header or footer views are added, getAdapter returns a HeaderViewListAdapter
        // wrapper, so the notification must go to the wrapped BaseAdapter. Adapters that are not a
        // BaseAdapter are not notified.
        if (adapter instanceof HeaderViewListAdapter) {
            Adapter wrappedAdapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            if (wrappedAdapter instanceof BaseAdapter) {
                ((BaseAdapter) wrappedAdapter).notifyDataSetChanged();
            }
        } else if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void stopScroll() {
        // A synthetic ACTION_CANCEL at (0,0), stamped with the current time, is dispatched so the
        // list treats any touch gesture in progress as cancelled.
        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
        listView.dispatchTouchEvent(motionEvent);
    }

    /**
     * Does nothing for a ListView.
     */
    @Override
    public void setMoreOptionVisibility(Message message, boolean show) {
    }
}
