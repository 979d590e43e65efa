/*
 * Renders a forwarded text message as a row with a nickname, the plain-text content, an avatar and
 * the formatted update time.
 */
package com.android.gmacs.forward.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.business.MessageStrategy;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.parse.message.BatchForwardMsgItem;

/**
 * 转发文本视图
 */

class ForwardTextMessageView extends ForwardMessageView {
    private NetworkImageView avatarView;
    private TextView nicknameView, contentView, timeView;

    /**
     * Inflates the text layout and keeps its child views; this must run before setDataForView,
     * which writes into them.
     */
    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent) {
        view = inflater.inflate(R.layout.wchat_adapter_forward_msg_text_layout, parent, false);
        nicknameView = view.findViewById(R.id.tv_nickname);
        contentView = view.findViewById(R.id.tv_content);
        avatarView = view.findViewById(R.id.iv_avatar);
        timeView = view.findViewById(R.id.tv_time);
        return view;
    }

    @Override
    public void setDataForView(BatchForwardMsgItem item) {
        super.setDataForView(item);
        nicknameView.setText(item.sender_name);
        contentView.setText(item.message.getMsgContent().getPlainText());
        // The avatar may be an empty string when the adapter found the same sender on the previous
        // row.
        avatarView.setImageUrl(item.avatar);
        timeView.setText(MessageStrategy.messageTimeFormat(item.message.mMsgUpdateTime));
    }
}
