/*
 * Creates the recycler-based chat view and sets up the view-model it shares with it.
 * createChatViewDelegate inflates the list and passes it, with one RecyclerViewChatVV, into a new
 * delegate. Either initChatVV overload then initializes that view-model on the same list and adds
 * a scroll listener that reports direction. createChatViewDelegate must therefore run before
 * initChatVV, and setScrollListener before any scroll, because onScrolled reads that field.
 */
package com.android.gmacs.chat.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.widget.MoreActionListener;
import com.android.gmacs.widget.recycler.WChatRecyclerView;
import com.common.gmacs.core.WChatClient;
import com.dortefen.wchat.logic.chat.ChatParam;
import com.dortefen.wchat.logic.chat.vv.IChatVV;
import com.dortefen.wchat.logic.chat.vv.IChatVVCallBack;
import com.dortefen.wchat.logic.chat.vv.RecyclerViewChatVV;

public class RecyclerViewDelegateWrapper implements IChatViewWrapper {

    /**
     * One view-model per wrapper; it is passed to every delegate created here and returned by
     * getChatVV.
     */
    private RecyclerViewChatVV chatVV = new RecyclerViewChatVV();
    private WChatRecyclerView recyclerView;
    private IMMessageListener messageListener;
    private ChatScrollListener scrollListener;
    private MoreActionListener moreActionListener;

    public RecyclerViewDelegateWrapper(IMMessageListener listener, MoreActionListener moreActionListener) {
        this.messageListener = listener;
        this.moreActionListener = moreActionListener;
    }

    @Override
    public IChatView createChatViewDelegate(ViewGroup container) {
        // Not attached to the container; the layout's root must be a WChatRecyclerView for the
        // cast to succeed.
        recyclerView = (WChatRecyclerView) LayoutInflater.from(container.getContext()).inflate(R.layout.wchat_chat_recycler_view,
                container, false);

        return new RecyclerViewDelegate(recyclerView,chatVV,messageListener,moreActionListener);
    }

    @Override
    public IChatVV getChatVV() {
        return chatVV;
    }

    @Override
    public void initChatVV(LifecycleOwner lifecycleOwner, ChatParam chatParam, IChatVVCallBack callBack) {
        // Without a client argument, the client from WChatClient.at(0) is used; both overloads
        // share the same setup.
        WChatClient client = WChatClient.at(0);
        initChatVvAndListener(client, lifecycleOwner, chatParam, callBack);
    }

    @Override
    public void setScrollListener(ChatScrollListener chatScrollListener) {
        scrollListener = chatScrollListener;
    }

    @Override
    public void initChatVV(WChatClient client , LifecycleOwner lifecycleOwner , ChatParam chatParam , IChatVVCallBack callBack) {
        initChatVvAndListener(client, lifecycleOwner, chatParam, callBack);
    }

    private void initChatVvAndListener(WChatClient client , LifecycleOwner lifecycleOwner , ChatParam chatParam , IChatVVCallBack callBack) {
        chatVV.init(client, lifecycleOwner, recyclerView, chatParam, callBack);
        // Each init call adds another listener, so calling it twice reports every scroll twice.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Positive dy means the list moved toward later items. Zero, as in a layout pass,
                // fires neither callback.
                if (dy > 0) {
                    scrollListener.scrollDown();
                } else if (dy < 0) {
                    scrollListener.scrollUp();
                }
            }
        });
    }
}
