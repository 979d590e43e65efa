/*
 * Builds the chat message list and ties it to its view model. createChatViewDelegate inflates the
 * recycler view and wraps it with the shared chatVV and both listeners; initChatVV then gives that
 * same view to chatVV and adds a scroll watcher. recyclerView is the state shared between the two
 * steps, and only createChatViewDelegate sets it. Scroll direction goes to whichever
 * ChatScrollListener was set last.
 */
package com.wb.college.imimpl.kit.delegate;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.ChatScrollListener;
import com.android.gmacs.chat.view.IChatView;
import com.android.gmacs.chat.view.IChatViewWrapper;
import com.android.gmacs.chat.view.IMMessageListener;
import com.android.gmacs.chat.view.widget.MoreActionListener;
import com.android.gmacs.widget.recycler.WChatRecyclerView;
import com.common.gmacs.core.WChatClient;
import com.dortefen.wchat.logic.chat.ChatParam;
import com.dortefen.wchat.logic.chat.vv.IChatVV;
import com.dortefen.wchat.logic.chat.vv.IChatVVCallBack;
import com.dortefen.wchat.logic.chat.vv.RecyclerViewChatVV;

/**
 * The chat screen's message list: a WChatRecyclerView shown through WChatRecyclerViewDelegate (the
 * app's card views), bound to one RecyclerViewChatVV. createChatViewDelegate must run before
 * initChatVV.
 */
public class WChatRVDelegateWrapper implements IChatViewWrapper {

    /**
     * One view model per wrapper, so getChatVV and the delegate always see the same instance.
     */
    private final RecyclerViewChatVV chatVV = new RecyclerViewChatVV();
    private final IMMessageListener messageListener;
    private final MoreActionListener moreActionListener;
    private WChatRecyclerView recyclerView;
    private ChatScrollListener scrollListener;

    public WChatRVDelegateWrapper(IMMessageListener messageListener, MoreActionListener moreActionListener) {
        this.messageListener = messageListener;
        this.moreActionListener = moreActionListener;
    }

    @Override
    public IChatView createChatViewDelegate(ViewGroup container) {
        // Inflated with the container supplying layout params but not attached to it (false);
        // attaching is left to the caller.
        recyclerView = (WChatRecyclerView) LayoutInflater.from(container.getContext())
                .inflate(R.layout.wchat_chat_recycler_view, container, false);
        return new WChatRecyclerViewDelegate(recyclerView, chatVV, messageListener, moreActionListener);
    }

    @Override
    public IChatVV getChatVV() {
        return chatVV;
    }

    @Override
    public void initChatVV(LifecycleOwner lifecycleOwner, ChatParam chatParam, IChatVVCallBack callBack) {
        // The overload without a client passes WChatClient.at(0) and otherwise does the same work.
        initChatVV(WChatClient.at(0), lifecycleOwner, chatParam, callBack);
    }

    @Override
    public void initChatVV(WChatClient client, LifecycleOwner lifecycleOwner, ChatParam chatParam, IChatVVCallBack callBack) {
        chatVV.init(client, lifecycleOwner, recyclerView, chatParam, callBack);
        // Each call adds one more listener to the view, and none are removed here.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // The field is read on every scroll event, so setScrollListener works before or
                // after init, and null simply silences it.
                if (scrollListener == null) {
                    return;
                }
                // dy > 0 is a scroll toward later items and dy < 0 toward earlier ones. A zero dy,
                // as in the call after a layout pass, reports nothing.
                if (dy > 0) {
                    scrollListener.scrollDown();
                } else if (dy < 0) {
                    scrollListener.scrollUp();
                }
            }
        });
    }

    @Override
    public void setScrollListener(ChatScrollListener listener) {
        scrollListener = listener;
    }
}
