/*
 * Creates a chat view inside a container and holds the IChatVV that drives it; initChatVV comes
 * with and without an explicit WChatClient, and setScrollListener takes the scroll-direction
 * callbacks.
 */
package com.android.gmacs.chat.view;

import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import com.common.gmacs.core.WChatClient;
import com.dortefen.wchat.logic.chat.ChatParam;
import com.dortefen.wchat.logic.chat.vv.IChatVV;
import com.dortefen.wchat.logic.chat.vv.IChatVVCallBack;

public interface IChatViewWrapper {

    IChatView createChatViewDelegate(ViewGroup container);

    IChatVV getChatVV();

    void initChatVV(LifecycleOwner lifecycleOwner, ChatParam chatParam, IChatVVCallBack callBack);

    void initChatVV(WChatClient client, LifecycleOwner lifecycleOwner, ChatParam chatParam, IChatVVCallBack callBack);

    void setScrollListener(ChatScrollListener listener);
}
