/*
 * Builds a ListView-based chat view and connects it to one ListViewChatVV held by the wrapper.
 * createChatViewDelegate inflates the list and must run before either initChatVV, because
 * bindChatVV passes that list to chatVV.init and installs a scroll listener through chatVV. That
 * listener turns changes of the first visible row during user scrolls into scrollUp or scrollDown
 * calls on the listener set by setScrollListener.
 */
package com.android.gmacs.chat.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.lifecycle.LifecycleOwner;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.widget.MoreActionListener;
import com.common.gmacs.core.WChatClient;
import com.dortefen.wchat.logic.chat.ChatParam;
import com.dortefen.wchat.logic.chat.vv.IChatVV;
import com.dortefen.wchat.logic.chat.vv.IChatVVCallBack;
import com.dortefen.wchat.logic.chat.vv.ListViewChatVV;

public class ListViewDelegateWrapper implements IChatViewWrapper {

    private ListView listView;
    /**
     * Created with the wrapper, so getChatVV returns the same object before and after init.
     */
    private ListViewChatVV chatVV = new ListViewChatVV();
    private IMMessageListener messageListener;
    private MoreActionListener moreActionListener;
    private ChatScrollListener scrollListener;
    /**
     * First visible position seen by the previous onScroll, compared with the next one to tell the
     * direction.
     */
    private int lastFirstVisibleItem = 0;
    /**
     * True only while the user is touch scrolling or flinging.
     */
    private boolean isScrolling = false;

    public ListViewDelegateWrapper(IMMessageListener messageListener, MoreActionListener moreActionListener) {
        this.messageListener = messageListener;
        this.moreActionListener = moreActionListener;
    }

    @Override
    public IChatView createChatViewDelegate(ViewGroup container) {
        listView = (ListView) LayoutInflater.from(container.getContext()).inflate(R.layout.wchat_chat_list_view, container, false);
        return new ListViewDelegate(listView, chatVV, messageListener, moreActionListener);
    }

    @Override
    public IChatVV getChatVV() {
        return chatVV;
    }

    @Override
    public void initChatVV(LifecycleOwner lifecycleOwner, ChatParam chatParam, IChatVVCallBack callBack) {
        // Without a client this overload uses client index 0.
        WChatClient client = WChatClient.at(0);
        bindChatVV(client, lifecycleOwner, chatParam, callBack);
    }

    @Override
    public void setScrollListener(ChatScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public void initChatVV(WChatClient client, LifecycleOwner lifecycleOwner, ChatParam chatParam, IChatVVCallBack callBack) {
        bindChatVV(client, lifecycleOwner, chatParam, callBack);
    }

    private void bindChatVV(WChatClient client, LifecycleOwner lifecycleOwner, ChatParam chatParam, IChatVVCallBack callBack) {
        chatVV.init(client, lifecycleOwner, listView, chatParam, callBack);
        chatVV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        isScrolling = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        isScrolling = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        isScrolling = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Position changes while idle fire nothing but still update lastFirstVisibleItem
                // below. scrollListener is called without a null check, so it must be set before
                // the user scrolls.
                if (isScrolling) {
                    // Example: moving from row 10 to row 8 during a touch scroll calls scrollUp;
                    // an unchanged position calls neither.
                    if (firstVisibleItem < lastFirstVisibleItem) {
                        scrollListener.scrollUp();
                    } else if (firstVisibleItem > lastFirstVisibleItem) {
                        scrollListener.scrollDown();
                    }
                }
                lastFirstVisibleItem = firstVisibleItem;
            }
        });
    }
}
