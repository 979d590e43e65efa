/*
 * Picks a ForwardMessageView subclass from a message's show type and stamps it with the client
 * index and that type.
 */
package com.android.gmacs.forward.view;

import android.text.TextUtils;

import com.common.gmacs.parse.message.BatchForwardMsgItem;

/**
 * 转发视图工厂类
 *
 * 根据类型生成转发视图 {@link ForwardMessageView}
 */

public class ForwardMsgViewFactory {

    public static ForwardMessageView createItemView(BatchForwardMsgItem item, int clientIndex) {
        return createItemViewByContentType(item.message.getMsgContent().getShowType(), clientIndex);
    }

    public static ForwardMessageView createItemViewByContentType(String contentType, int clientIndex) {
        // A null or empty show type gives null, and BatchForwardAdapter then uses a blank
        // placeholder row.
        if (TextUtils.isEmpty(contentType)) {
            return null;
        }

        ForwardMessageView messageView;
        switch (contentType) {
            case "text":
                messageView = new ForwardTextMessageView();
                break;
            // Every type other than "text" goes to the universal view, which picks its content
            // card itself.
            default:
                messageView = new ForwardUniversalMessageView();
                break;
        }

        messageView.setClientIndex(clientIndex);
        messageView.setContentType(contentType);
        return messageView;
    }
}
