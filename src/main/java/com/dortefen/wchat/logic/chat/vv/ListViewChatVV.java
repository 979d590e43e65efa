/*
 * Binds a ListView to the chat logic inherited from ChatVV. Both init overloads end in
 * bindListView, the first passing WChatClient.at(0). bindListView ignores the call if any argument
 * is null, installs a scroll listener the first time a given list is bound, then calls open with a
 * ListViewBridge wrapping the list. The listener passes the scroll state to handleScrollState and
 * calls loadMoreForwardsIfNeeded on each scroll. It then forwards both events to any listener set
 * through setOnScrollListener.
 */
package com.dortefen.wchat.logic.chat.vv;

import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.common.gmacs.core.WChatClient;
import com.dortefen.wchat.logic.ListViewBridge;
import com.dortefen.wchat.logic.chat.ChatParam;

public class ListViewChatVV extends ChatVV {

    private ListView listView;
    private AbsListView.OnScrollListener scrollListener;

    public void init(LifecycleOwner lifecycleOwner, ListView boundView, ChatParam chatParam, IChatVVCallBack chatVVCallBack) {
        bindListView(WChatClient.at(0), lifecycleOwner, boundView, chatParam, chatVVCallBack);
    }

    public void init(WChatClient wChatClient, LifecycleOwner lifecycleOwner, ListView boundView, ChatParam chatParam, IChatVVCallBack chatVVCallBack) {
        bindListView(wChatClient, lifecycleOwner, boundView, chatParam, chatVVCallBack);
    }

    /**
     * The field is read when each event fires, so the listener can be set before or after init.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    private void bindListView(@NonNull WChatClient chatClient, LifecycleOwner lifecycleOwner, ListView boundView, ChatParam chatParam, IChatVVCallBack callBack) {
        if (chatClient == null
                || lifecycleOwner == null
                || boundView == null
                || chatParam == null
                || callBack == null) {
            return;
        }
        // Comparing with the last bound list keeps a rebind of the same list from replacing its
        // listener again. ListView keeps only one scroll listener, so a different list gets its
        // own.
        if (listView != boundView) {
            boundView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    handleScrollState(scrollState);
                    if (scrollListener != null) {
                        scrollListener.onScrollStateChanged(view, scrollState);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    loadMoreForwardsIfNeeded();
                    if (scrollListener != null) {
                        scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                }
            });
            listView = boundView;
        }
        open(chatClient, lifecycleOwner, new ListViewBridge(boundView), chatParam, callBack);
    }
}
