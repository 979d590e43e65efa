package com.android.gmacs.chat.view;

/**
 * Direction of the chat list's scrolling: up is towards older messages.
 */
public interface ChatScrollListener {
    void scrollUp();

    void scrollDown();
}
