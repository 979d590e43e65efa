/*
 * Scroll listener for the chat list. Scrolling up collapses the send layout's "more" panel and the
 * input method; scrolling down does nothing.
 */
package com.wb.college.imimpl.kit.activities;

import com.android.gmacs.chat.view.ChatScrollListener;

public class WChatDetailBaseActivity$5 implements ChatScrollListener {

    public final WChatDetailBaseActivity activity;

    public WChatDetailBaseActivity$5(WChatDetailBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void scrollUp() {
        this.activity.sendMsgLayout.collapseMoreAndInputMethod();
    }

    @Override
    public void scrollDown() {
    }
}
