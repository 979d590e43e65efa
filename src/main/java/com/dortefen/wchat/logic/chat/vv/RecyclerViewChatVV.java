/*
 * Binds a RecyclerView to the chat logic inherited from ChatVV, in the same way as the ListView
 * version. bindRecyclerView returns early on any null argument or a destroyed lifecycle owner. It
 * adds a scroll listener the first time a given view is bound, then calls open with an anonymous
 * RecyclerViewBridge. That bridge reads header and footer counts from the object set through
 * setIRecyclerViewHeaderAndFooter each time they are asked for.
 */
package com.dortefen.wchat.logic.chat.vv;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.logic.RecyclerViewBridge;
import com.dortefen.wchat.logic.chat.ChatParam;

public class RecyclerViewChatVV extends ChatVV {

    private RecyclerView recyclerView;
    private IRecyclerViewHeaderAndFooter headerAndFooter;

    public void init(LifecycleOwner lifecycleOwner, RecyclerView recyclerView, ChatParam chatParam, IChatVVCallBack chatVVCallBack) {
        bindRecyclerView(WChatClient.at(0), lifecycleOwner, recyclerView, chatParam, chatVVCallBack);
    }

    public void init(WChatClient wChatClient, LifecycleOwner lifecycleOwner, RecyclerView recyclerView, ChatParam chatParam, IChatVVCallBack chatVVCallBack) {
        bindRecyclerView(wChatClient, lifecycleOwner, recyclerView, chatParam, chatVVCallBack);
    }

    public void setIRecyclerViewHeaderAndFooter(IRecyclerViewHeaderAndFooter headerAndFooter) {
        this.headerAndFooter = headerAndFooter;
    }

    private void bindRecyclerView(@NonNull WChatClient chatClient, LifecycleOwner lifecycleOwner, RecyclerView boundView, ChatParam chatParam, IChatVVCallBack callBack) {
        if (chatClient == null
                || lifecycleOwner == null
                || boundView == null
                || chatParam == null
                || callBack == null) {
            return;
        }
        // With a destroyed owner, nothing is attached and open is not called.
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        // addOnScrollListener adds a listener rather than replacing one. Without this check, each
        // rebind of the same view would stack another listener and repeat the scroll handling.
        if (recyclerView != boundView) {
            boundView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    handleScrollState(newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    loadMoreForwardsIfNeeded();
                }
            });
            recyclerView = boundView;
        }
        open(chatClient, lifecycleOwner, new RecyclerViewBridge(boundView) {

            @Override
            public int getHeaderViewsCount() {
                // Counts are 0 until a header and footer source is set.
                return headerAndFooter != null ? headerAndFooter.getHeaderViewsCount() : 0;
            }

            @Override
            public int getFooterViewsCount() {
                return headerAndFooter != null ? headerAndFooter.getFooterViewsCount() : 0;
            }

            // Does nothing for this view.
            @Override
            public void setMoreOptionVisibility(Message message, boolean show) {
            }
        }, chatParam, callBack);
    }
}
