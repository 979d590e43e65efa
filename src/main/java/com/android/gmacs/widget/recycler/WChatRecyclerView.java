/*
 * A RecyclerView that wraps any plain adapter it is given in a HeaderAndFooterAdapter, while
 * getAdapter still returns the caller's adapter. For a plain adapter it registers an observer that
 * replays each change on the wrapper, with positions shifted past the headers. Header and footer
 * calls go to the wrapper, so setAdapter must come first. Local arrays also record each view added
 * through this class, for lookups such as isHeaderViewExist.
 */
package com.android.gmacs.widget.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.RecyclerView;

public class WChatRecyclerView extends RecyclerView {

    /**
     * These hold only views added through this class, keyed from 1 upward. The keys are local and
     * are not the view types the wrapper uses.
     */
    protected SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();
    protected SparseArrayCompat<View> footerViews = new SparseArrayCompat<>();
    private RecyclerView.Adapter originalAdapter;
    private HeaderAndFooterAdapter headerFooterAdapter;
    private AdapterDataObserver innerObserver;

    public WChatRecyclerView(Context context) {
        super(context);
    }

    public WChatRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WChatRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addFooterView(View v) {
        // Without an adapter there is no wrapper, so the view is dropped and is not kept for a
        // later setAdapter.
        if (v == null || headerFooterAdapter == null) {
            return;
        }
        footerViews.append(footerViews.size() + 1, v);
        headerFooterAdapter.addFooterView(v);
    }

    public void addHeaderView(View v) {
        if (v == null || headerFooterAdapter == null) {
            return;
        }
        // The next key is one past the last key, so keys keep increasing after removals. For
        // example, with keys 1, 2, 3 and key 2 removed, the next key is 4, where size()+1 would
        // give 3 again.
        headerViews.append(headerViews.size() == 0 ? 1
                : headerViews.keyAt(headerViews.size() - 1) + 1, v);
        headerFooterAdapter.addHeaderView(v);
    }

    @Override
    public Adapter getAdapter() {
        // Returns the caller's adapter, not the wrapper that the base class actually holds.
        return originalAdapter;
    }

    public int getFooterViewsCount() {
        return headerFooterAdapter == null ? 0 : headerFooterAdapter.getFootersCount();
    }

    public int getHeaderViewsCount() {
        return headerFooterAdapter == null ? 0 : headerFooterAdapter.getHeadersCount();
    }

    public boolean isHeaderViewExist(View v) {
        int index = headerViews.indexOfValue(v);
        return index >= 0;
    }

    public void removeHeaderView(View v) {
        if (v == null) {
            throw new IllegalArgumentException("the view to remove must not be null !");
        }
        // Unlike addHeaderView, which ignores calls made before setAdapter, removal fails with an
        // exception.
        if (headerFooterAdapter == null) {
            throw new IllegalStateException("u must set a adapter first !");
        }
        int index = headerViews.indexOfValue(v);
        if (index < 0) {
            return;
        }
        headerViews.removeAt(index);
        headerFooterAdapter.removeHeaderView(v);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer must be detached from the previous adapter before originalAdapter is
        // reassigned below. Otherwise the old adapter would keep pushing changes to a wrapper that
        // is no longer shown.
        if (innerObserver != null) {
            originalAdapter.unregisterAdapterDataObserver(innerObserver);
            innerObserver = null;
        }
        // An adapter that is already a wrapper is used as is and gets no observer.
        if (adapter instanceof HeaderAndFooterAdapter) {
            originalAdapter = adapter;
            headerFooterAdapter = (HeaderAndFooterAdapter) adapter;
        } else if (adapter == null) {
            originalAdapter = null;
            headerFooterAdapter = null;
        } else {
            headerFooterAdapter = new HeaderAndFooterAdapter(getContext(), adapter);
            this.originalAdapter = adapter;
            // Item position 0 sits after the headers, so each relayed position adds the header
            // count. For example, with 2 headers an insert of 2 items at 3 becomes an insert of 2
            // items at 5.
            innerObserver = new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    headerFooterAdapter.notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    super.onItemRangeChanged(positionStart, itemCount);
                    headerFooterAdapter.notifyItemRangeChanged(
                            positionStart + headerFooterAdapter.getHeadersCount(),
                            itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    headerFooterAdapter.notifyItemRangeInserted(
                            positionStart + headerFooterAdapter.getHeadersCount(),
                            itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                    headerFooterAdapter
                            .notifyItemMoved(fromPosition + headerFooterAdapter.getHeadersCount(),
                                    toPosition + headerFooterAdapter.getHeadersCount());
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    headerFooterAdapter.notifyItemRangeRemoved(
                            positionStart + headerFooterAdapter.getHeadersCount(),
                            itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount,
                        @Nullable Object payload) {
                    super.onItemRangeChanged(positionStart, itemCount, payload);
                    headerFooterAdapter.notifyItemRangeChanged(
                            positionStart + headerFooterAdapter.getHeadersCount(),
                            itemCount,
                            payload);
                }
            };
            adapter.registerAdapterDataObserver(innerObserver);
        }
        // The base view always receives the wrapper, or null when no adapter was given.
        super.setAdapter(headerFooterAdapter);
    }
}
