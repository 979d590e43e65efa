/*
 * Extends WChatRecyclerView with three features that share this view's state. Header and footer
 * views given before an adapter are queued and handed to the superclass once setAdapter gets a
 * non-null adapter. If a swipe menu creator is set before setAdapter, the adapter is wrapped in
 * SwipeAdapter, which puts each item in a SwipeMenuLayout and turns button taps into
 * OnItemMenuClickListener calls. A scroll listener runs checkLoadMore, which starts a load when
 * the last position shows; the loading flag then blocks new requests until loadMoreFinish or
 * loadMoreError clears it.
 */
package com.android.gmacs.widget.swipeRecyclerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.widget.recycler.WChatRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list with header and footer views (they may be added before the adapter), items with a swipe
 * menu (setSwipeMenuCreator) and loading more when scrolled to the end (setLoadMoreListener,
 * finished with loadMoreFinish or loadMoreError).
 */
public class SwipeRecyclerView extends WChatRecyclerView {

    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * The view at the end of the list that shows the loading state.
     */
    public interface LoadMoreView {
        void onLoading();

        void onLoadFinish(boolean dataEmpty, boolean hasMore);

        void onWaitToLoadMore(LoadMoreListener loadMoreListener);

        void onLoadError(int errorCode, String errorMessage);
    }

    /**
     * These views were added before any adapter. setAdapter moves them to the superclass in order
     * and then empties the lists.
     */
    private final List<View> pendingHeaders = new ArrayList<>();
    private final List<View> pendingFooters = new ArrayList<>();
    private SwipeMenuCreator swipeMenuCreator;
    private OnItemMenuClickListener menuClickListener;
    private LoadMoreListener loadMoreListener;
    private LoadMoreView loadMoreView;
    /**
     * True from the moment checkLoadMore asks for a page until loadMoreFinish or loadMoreError
     * runs; while it is set, no new request is made.
     */
    private boolean loading;
    private boolean dataEmpty = true;
    /**
     * When false, checkLoadMore returns at once until a later loadMoreFinish passes true.
     */
    private boolean hasMore = true;
    /**
     * True only while a non-null adapter is set. It decides whether header and footer calls go to
     * the superclass or to the queues.
     */
    private boolean adapterSet;

    public SwipeRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // RecyclerView also calls onScrolled after a layout that changes the visible items, so a
        // first page too short to scroll can still trigger a load.
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                checkLoadMore();
            }
        });
    }

    public void setSwipeMenuCreator(SwipeMenuCreator creator) {
        swipeMenuCreator = creator;
    }

    public void setOnItemMenuClickListener(OnItemMenuClickListener listener) {
        menuClickListener = listener;
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setLoadMoreView(LoadMoreView view) {
        loadMoreView = view;
        if (view != null) {
            // A newly set view is put in its waiting state. DefineLoadMoreView, for example,
            // becomes invisible but keeps its space.
            view.onLoadFinish(false, true);
        }
    }

    @Override
    public void addHeaderView(View v) {
        // Before an adapter is set, the view is queued and null views are dropped; once an adapter
        // is set, the call goes straight to the superclass.
        if (adapterSet) {
            super.addHeaderView(v);
        } else if (v != null) {
            pendingHeaders.add(v);
        }
    }

    @Override
    public void addFooterView(View v) {
        if (adapterSet) {
            super.addFooterView(v);
        } else if (v != null) {
            pendingFooters.add(v);
        }
    }

    @Override
    public void removeHeaderView(View v) {
        if (adapterSet) {
            super.removeHeaderView(v);
        } else {
            // Removing a view that was never queued leaves the list unchanged.
            pendingHeaders.remove(v);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Wrapping is decided only here, so a creator set after setAdapter has no effect until
        // setAdapter is called again. A null adapter is passed through as null.
        super.setAdapter(swipeMenuCreator == null || adapter == null ? adapter : new SwipeAdapter(adapter));
        // Setting null clears the flag, so later headers and footers queue again until the next
        // adapter is set.
        adapterSet = adapter != null;
        if (adapterSet) {
            // Queued views are added in the order they were given, headers before footers. The
            // queues are then cleared so a later setAdapter does not add them twice.
            for (View header : pendingHeaders) {
                super.addHeaderView(header);
            }
            for (View footer : pendingFooters) {
                super.addFooterView(footer);
            }
            pendingHeaders.clear();
            pendingFooters.clear();
        }
    }

    /**
     * The page asked for is in. dataEmpty: it held nothing; hasMore: more can be loaded.
     */
    public void loadMoreFinish(boolean dataEmpty, boolean hasMore) {
        // Clearing loading lets the next scroll ask again, unless hasMore is now false.
        loading = false;
        this.dataEmpty = dataEmpty;
        this.hasMore = hasMore;
        if (loadMoreView != null) {
            loadMoreView.onLoadFinish(dataEmpty, hasMore);
        }
    }

    public void loadMoreError(int errorCode, String errorMessage) {
        // Only loading is reset and hasMore keeps its value, so the next scroll that shows the
        // last position requests again.
        loading = false;
        if (loadMoreView != null) {
            loadMoreView.onLoadError(errorCode, errorMessage);
        }
    }

    /**
     * Asks for the next page when the last item shows, no load is running and more can come.
     */
    void checkLoadMore() {
        // Loading more only works with a LinearLayoutManager or a subclass of it; with any other
        // manager this method does nothing.
        if (loading || !hasMore || loadMoreListener == null || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
        int itemCount = manager.getItemCount();
        // Example: with 20 positions (0 to 19), the request goes out once position 19 is at least
        // partly visible. An empty list never triggers a load, because itemCount must be above 0.
        if (itemCount > 0 && manager.findLastVisibleItemPosition() >= itemCount - 1) {
            // The flag is set before the listener runs, so a listener that calls loadMoreFinish
            // synchronously still ends with it cleared.
            loading = true;
            if (loadMoreView != null) {
                loadMoreView.onLoading();
            }
            loadMoreListener.onLoadMore();
        }
    }

    /**
     * Puts each item into a SwipeMenuLayout with the menu the creator makes for its view type.
     */
    private class SwipeAdapter extends Adapter<ViewHolder> {
        private final Adapter inner;

        @SuppressWarnings("unchecked")
        SwipeAdapter(Adapter inner) {
            this.inner = inner;
            // Forwards the wrapped adapter's change notifications to this wrapper with the same
            // positions, because the list observes only the wrapper.
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    notifyItemMoved(fromPosition, toPosition);
                }
            });
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The wrapped adapter builds its own holder first, and that holder's itemView becomes
            // the content of a new SwipeMenuLayout.
            ViewHolder innerHolder = inner.onCreateViewHolder(parent, viewType);
            SwipeMenuLayout layout = new SwipeMenuLayout(parent.getContext());
            ViewGroup.LayoutParams params = innerHolder.itemView.getLayoutParams();
            layout.setContent(innerHolder.itemView);
            // The item's original width and height are kept but re-created as LinearLayout params,
            // because its parent is now the layout's horizontal row. onMeasure later replaces the
            // width.
            if (params != null) {
                innerHolder.itemView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(params.width, params.height));
            }
            // The wrapper fills the list's width and is as tall as its content.
            layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            SwipeMenu left = new SwipeMenu();
            SwipeMenu right = new SwipeMenu();
            // The creator runs once for each holder, not for each bind, so the menus depend only
            // on viewType; only the right menu is kept.
            swipeMenuCreator.onCreateMenu(left, right, viewType);
            return new SwipeHolder(layout, innerHolder, right);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final SwipeHolder swipeHolder = (SwipeHolder) holder;
            // Scrolled back to closed, so a holder reused from an open row does not show its menu
            // on another item.
            swipeHolder.layout.scrollTo(0, 0);
            // The wrapped holder is bound with the same position, because the wrapper adds no rows
            // of its own.
            inner.onBindViewHolder(swipeHolder.inner, position);
            swipeHolder.layout.setMenu(swipeHolder.rightMenu, new SwipeMenuLayout.OnMenuButtonClick() {
                @Override
                public void onClick(SwipeMenuLayout layout, int buttonIndex) {
                    // The header count is subtracted, so with 2 headers a holder at position 4 is
                    // reported as item 2. A negative result, such as one from NO_POSITION (-1), is
                    // not reported.
                    int adapterPosition = swipeHolder.getAdapterPosition() - getHeaderViewsCount();
                    if (menuClickListener != null && adapterPosition >= 0) {
                        menuClickListener.onItemClick(new SwipeMenuBridge(layout, SwipeMenuBridge.RIGHT_DIRECTION, buttonIndex), adapterPosition);
                    }
                    // The menu closes after each tap, whether or not a listener ran.
                    layout.close();
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            return inner.getItemCount();
        }
    }

    private static class SwipeHolder extends ViewHolder {
        final SwipeMenuLayout layout;
        /**
         * The wrapped adapter's own holder, kept so that binds can be passed on to it.
         */
        final ViewHolder inner;
        final SwipeMenu rightMenu;

        SwipeHolder(SwipeMenuLayout layout, ViewHolder inner, SwipeMenu rightMenu) {
            super(layout);
            this.layout = layout;
            this.inner = inner;
            this.rightMenu = rightMenu;
        }
    }
}
