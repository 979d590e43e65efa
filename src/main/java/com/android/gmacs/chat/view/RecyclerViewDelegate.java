/*
 * Wraps a WChatRecyclerView for the chat screen. The constructor builds the message adapter, gives
 * the list a vertical linear layout, attaches a load-more header and footer, and then registers
 * itself with the chat view-model. The view-model can then ask for header and footer counts and
 * drive both widgets. The other methods forward item refreshes, checkbox visibility and
 * multi-select queries to the adapter, and load-more and footer visibility calls to the header and
 * footer widgets.
 */
package com.android.gmacs.chat.view;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.bean.BatchForwardMsgModel;
import com.android.gmacs.chat.view.widget.LoadMoreFooter;
import com.android.gmacs.chat.view.widget.LoadMoreHeader;
import com.android.gmacs.chat.view.widget.MoreActionListener;
import com.android.gmacs.widget.recycler.WChatRecyclerView;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.logic.RecyclerViewBridge;
import com.dortefen.wchat.logic.chat.vv.IRecyclerViewHeaderAndFooter;
import com.dortefen.wchat.logic.chat.vv.RecyclerViewChatVV;

import java.util.List;

public class RecyclerViewDelegate extends RecyclerViewBridge implements IChatView, IRecyclerViewHeaderAndFooter {
    private WChatRecyclerViewAdapter adapter;
    /**
     * Kept as the concrete WChatRecyclerView so header and footer counts and child view holders
     * can be read from it.
     */
    private WChatRecyclerView recyclerView2;
    private LoadMoreHeader loadMoreHeader;
    private LoadMoreFooter loadMoreFooter;

    public RecyclerViewDelegate(WChatRecyclerView recyclerView,
                                RecyclerViewChatVV chatVV,
                                IMMessageListener listener,
                                MoreActionListener moreActionListener) {
        super(recyclerView);
        recyclerView2  = recyclerView;
        // Built before setAdapter so the list has an adapter before any header or footer is
        // attached.
        adapter = new WChatRecyclerViewAdapter(recyclerView.getContext(),chatVV, listener,moreActionListener);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL
                , false));


        recyclerView.setAdapter(adapter);

        // The header carries the load-more state and the footer only toggles visibility; each is
        // added once, so each count starts at one.
        loadMoreHeader = new LoadMoreHeader(recyclerView.getContext());
        loadMoreFooter = new LoadMoreFooter(recyclerView.getContext());
        recyclerView.addHeaderView(loadMoreHeader);
        recyclerView.addFooterView(loadMoreFooter);

        // Registered last, after the header and footer are attached, so counts read through this
        // delegate include both.
        chatVV.setIRecyclerViewHeaderAndFooter(this);
    }
    @Override
    public void refresh(int indexInAdapter,View view) {
        // The view must be a direct child of this list, or getChildViewHolder throws; the index is
        // passed to the adapter unchanged.
        adapter.updateItemAtPosition(indexInAdapter, recyclerView2.getChildViewHolder(view));
    }

    @Override
    public void setMoreOptionVisibility(Message msg, boolean visible) {
        adapter.setMsgCheckBoxVisible(msg,visible);
    }

    @Override
    public List<BatchForwardMsgModel> getSelectedMsgsProvider() {
        return adapter.getMultiSelectedMsgs();
    }

    public WChatRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    @Override
    public int getHeaderViewsCount() {
        return recyclerView2.getHeaderViewsCount();
    }

    @Override
    public int getFooterViewsCount() {
        return recyclerView2.getFooterViewsCount();
    }

    @Override
    public void startLoadMore(IPaging.LoadMoreListener clickCallback) {
        // The callback is handed to the header, which starts its loading state with it;
        // stopLoadMore ends that state.
        loadMoreHeader.start(clickCallback);
    }

    @Override
    public void stopLoadMore() {
        loadMoreHeader.stop();
    }

    @Override
    public void hideFooter() {
        loadMoreFooter.hide();
    }

    @Override
    public void showFooter() {
        loadMoreFooter.show();
    }
}
