/*
 * Callback with a single method that receives the clicked Message.
 */
package com.android.gmacs.chat.view.widget;

import com.common.gmacs.parse.message.Message;

public interface MoreActionListener {

    void onMoreClick(Message message);
}
