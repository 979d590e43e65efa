/*
 * Wraps another RecyclerView adapter so that fixed header views come before its items and fixed
 * footer views come after them, all in one position space. Headers take [0, H), the wrapped items
 * take [H, H+R), and footers take the rest. Each header or footer is stored under its own
 * view-type key: getItemViewType returns that key, and onCreateViewHolder uses it to look the view
 * up again and wrap it in a bare holder. Other view types, and all item binding, go to the wrapped
 * adapter with the header count subtracted. Grid and staggered layouts are told to stretch headers
 * and footers across the full row.
 */
package com.android.gmacs.widget.recycler;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class HeaderAndFooterAdapter<T extends RecyclerView.Adapter> extends
        RecyclerView.Adapter {

    /**
     * Shared by every instance and only incremented, so each new header key is larger than any
     * before it. SparseArrayCompat keeps keys sorted, so a new header lands last and display order
     * matches add order. Footers use their own higher range below.
     */
    private static int headerTypeBase = 10000000;
    private static int footerTypeBase = 20000000;
    protected T realAdapter;
    protected Context context;

    protected SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();
    protected SparseArrayCompat<View> footerViews = new SparseArrayCompat<>();

    public HeaderAndFooterAdapter(Context mContext, T mAdapter) {
        this.context = mContext;
        this.realAdapter = mAdapter;
    }

    /**
     * Header and footer rows are never bound, so a holder with no extra state is enough.
     */
    private RecyclerView.ViewHolder createFixedViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    /**
     * A View can have only one parent, and ViewGroup.addView throws if it already has one. A
     * header or footer still held by an earlier holder is therefore removed from that parent
     * before it is wrapped again.
     */
    private void detachFromParent(View view) {
        if (view.getParent() != null) {
            ViewParent viewParent = view.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(view);

            }
        }
    }

    protected void attachClickListeners(ViewGroup parent, final RecyclerView.ViewHolder holder,
            int viewType) {

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read when the click happens, not captured at bind time, so
                    // it follows later inserts and removals.
                    int position = holder.getAdapterPosition();
                    itemClickListener.onItemClick(v, holder, position);
                }

            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) {
                    int position = holder.getAdapterPosition();
                    return itemClickListener.onItemLongClick(v, holder, position);
                }
                return false;
            }
        });
    }

    protected boolean isFooterPosition(int position) {
        return position >= getHeadersCount() + getRealItemCount();
    }

    public void addFooterView(View view) {
        if (footerViews.indexOfValue(view) >= 0)
            throw new IllegalArgumentException("The same View can not be added many times!");

        // The duplicate check above keeps indexOfValue unambiguous. The notified position is the
        // footer's index plus every row before the footers, e.g. the first footer after 2 headers
        // and 5 items is inserted at 7.
        footerViews.put(footerTypeBase++, view);
        notifyItemInserted(footerViews.indexOfValue(view) + getHeadersCount() + getRealItemCount());
    }

    public void addHeaderView(View view) {
        if (headerViews.indexOfValue(view) >= 0)
            throw new IllegalArgumentException("The same View can not be added many times!");

        headerViews.put(headerTypeBase++, view);
        notifyItemInserted(headerViews.indexOfValue(view));
    }

    protected boolean isFooterViewType(int viewType) {
        int position = footerViews.indexOfKey(viewType);
        return position >= 0;
    }

    protected boolean isHeaderPosition(int position) {
        return position < getHeadersCount();
    }

    protected boolean isHeaderViewType(int viewType) {
        int position = headerViews.indexOfKey(viewType);
        return position >= 0;

    }

    public int getFootersCount() {
        return footerViews.size();
    }

    public int getHeadersCount() {
        return headerViews.size();
    }

    @Override
    public int getItemCount() {
        return getRealItemCount() + getHeadersCount() + getFootersCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 2 headers, 5 items and 1 footer: position 1 returns the second header key,
        // position 7 returns the key of footer index 0, and position 4 asks the wrapped adapter
        // for its position 2.
        if (isHeaderPosition(position))
            return headerViews.keyAt(position);
        else if (isFooterPosition(position))
            return footerViews.keyAt(position - getHeadersCount() - getRealItemCount());
        if (realAdapter == null)return 0;
        return realAdapter.getItemViewType(position - getHeadersCount());
    }

    public T getRealAdapter() {
        return realAdapter;
    }

    public int getRealItemCount() {
        return realAdapter == null ? 0 : realAdapter.getItemCount();
    }

    public int indexOfFooter(View footerView) {
        return footerViews.indexOfValue(footerView) + getHeadersCount() + getRealItemCount();
    }

    public int indexOfHeader(View headerView) {
        return headerViews.indexOfValue(headerView);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        if (realAdapter != null) {
            realAdapter.onAttachedToRecyclerView(recyclerView);
        }

        // The span lookup is installed only if the layout manager is already a GridLayoutManager
        // when this adapter attaches, so the manager must be set before the adapter. It replaces
        // any lookup already on that manager.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Headers and footers fill a whole row; each item takes one span.
                    return isHeaderPosition(position) || isFooterPosition(position) ? gridLayoutManager
                            .getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            return;
        }
        // Converts to the wrapped adapter's index, e.g. position 4 with 2 headers binds item 2.
        position = position - getHeadersCount();
        if (realAdapter != null && position >=0) {
            realAdapter.onBindViewHolder(holder, position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        // The view type is the key the view was stored under, so the key finds the exact header or
        // footer view.
        if (isHeaderViewType(viewType)) {
            int headerPosition = headerViews.indexOfKey(viewType);
            View headerView = headerViews.valueAt(headerPosition);
            detachFromParent(headerView);
            holder = createFixedViewHolder(headerView);
        }
        if (isFooterViewType(viewType)) {
            int footerPosition = footerViews.indexOfKey(viewType);
            View footerView = footerViews.valueAt(footerPosition);
            detachFromParent(footerView);
            holder = createFixedViewHolder(footerView);
        }
        if (holder != null) {
            return holder;
        }
        // Any other type came from the wrapped adapter's getItemViewType, so that adapter creates
        // the holder.
        return realAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (realAdapter != null) {
            realAdapter.onViewAttachedToWindow(holder);
        }
        // Staggered layouts have no span lookup, so the full-span flag is set on each holder's
        // layout params as it appears. It is set explicitly both ways so the flag always matches
        // the holder's current position.
        int position = holder.getLayoutPosition();
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }

        } else {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(false);
            }
        }
    }

    public void removeFooterView(View view) {
        int index = footerViews.indexOfValue(view);
        if (index < 0)
            return;
        footerViews.removeAt(index);
        // Removing a footer leaves the header and item counts unchanged, so this is the position
        // the footer had before removal.
        notifyItemRemoved(index + getHeadersCount() + getRealItemCount());
    }

    public void removeHeaderView(View view) {
        int index = headerViews.indexOfValue(view);
        if (index < 0)
            return;
        headerViews.removeAt(index);
        notifyItemRemoved(index);
    }

    protected OnItemClickListener itemClickListener;

    public interface OnItemClickListener {

        void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position);

        boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position);

    }

    /**
     * The listener is read at click time, so it can be set or replaced after holders already
     * exist.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
