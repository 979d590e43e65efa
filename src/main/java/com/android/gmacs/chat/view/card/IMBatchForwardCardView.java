/*
 * Renders a card that summarises a batch of forwarded messages: a title plus up to four ellipsized
 * "sender:text" lines. Tapping the card either calls an externally set click callback or opens
 * BatchForwardMsgViewerActivity. Query parameters or raw JSON messages supplied through the
 * setters decide which extras describe the batch, and the card's own sender, receiver and id are
 * the fallback.
 */
package com.android.gmacs.chat.view.card;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.bean.BatchForwardQueryParams;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.forward.activity.BatchForwardMsgViewerActivity;
import com.android.gmacs.utils.SerMap;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMBatchForwardCardMsg;
import com.dortefen.wchat.logic.chat.vv.IChatVV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IMBatchForwardCardView extends IMMessageView {
    private TextView titleView;
    private TextView contentView;
    /**
     * This is the bubble width given to initView. setDataForView subtracts the card margins from
     * it to get the width each summary line is truncated to.
     */
    private int cardWidth;
    private OnBatchForwardCardClick clickListener;

    /**
     * These are set externally, and the click handler prefers them, in this order, over the
     * message's own sender and receiver.
     */
    private BatchForwardQueryParams queryParams;
    private List<String> jsonMsgs;

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        ArrayList<MsgLongClickAction> longClickActionArrayList = new ArrayList<>();
        longClickActionArrayList.addAll(getLongClickActions(imMessage));
        return longClickActionArrayList;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parentView, int maxBubbleWidth) {
            view = inflater.inflate(R.layout.wchat_adapter_msg_content_batch_forward, parentView, false);
        if (sentBySelf) {
            view.setBackgroundResource(R.drawable.gmacs_bg_msg_right_white);
        } else {
            view.setBackgroundResource(R.drawable.gmacs_bg_msg_left);
        }

        // The card always takes the full available bubble width, unlike the variable-width
        // bubbles.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(maxBubbleWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        titleView = (TextView) view.findViewById(R.id.tv_card_content_title);
        contentView = (TextView) view.findViewById(R.id.tv_card_content);
        cardWidth = maxBubbleWidth;


        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A callback set with setBatchForwardCardClick replaces the default behaviour
                // entirely, so the viewer activity is not opened.
                if (clickListener != null) {
                    clickListener.onClick(v);
                } else {
                    Intent intent;
                    intent = new Intent(view.getContext(), BatchForwardMsgViewerActivity.class);
                    // queryParams takes priority over jsonMsgs. When neither is set, the card
                    // message's own sender, receiver and message id are sent.
                    if (queryParams != null) {
                        intent.putExtra("senderid", queryParams.getSenderId());
                        intent.putExtra("sendersource", queryParams.getSenderSource());
                        intent.putExtra("receiverid", queryParams.getReceiverId());
                        intent.putExtra("receiversource", queryParams.getReceiverSource());
                        intent.putExtra("msgid", queryParams.getMsgId());
                    } else if (jsonMsgs != null) {
                        // The cast requires that the list passed to setJsonMsgs is an ArrayList,
                        // otherwise a ClassCastException is thrown on click.
                        intent.putStringArrayListExtra("batchForwardMsgs", (ArrayList<String>)jsonMsgs);
                    } else {
                        intent.putExtra("senderid", imMessage.message.mSenderInfo.mUserId);
                        intent.putExtra("sendersource", imMessage.message.mSenderInfo.mUserSource);
                        intent.putExtra("receiverid", imMessage.message.mReceiverInfo.mUserId);
                        intent.putExtra("receiversource", imMessage.message.mReceiverInfo.mUserSource);
                        intent.putExtra("msgid", imMessage.message.mMsgId);
                    }
                    // The message ids, title and sender/receiver map are added whichever branch
                    // chose the source above.
                    intent.putExtra("msgids", ((IMBatchForwardCardMsg) imMessage).msgIds);
                    intent.putExtra("title", ((IMBatchForwardCardMsg) imMessage).mTitle);
                    intent.putExtra("msgsendrecvmap", new SerMap((HashMap) ((IMBatchForwardCardMsg) imMessage).msgSenderReceiverIds));

                    IChatVV chatVV = chat;
                    if (chatVV != null) {
                        // clientIndex is added only when a chat exists, so the viewer can look up
                        // the matching WChatClient.
                        intent.putExtra("clientIndex", WChatClient.indexOf(chatVV.getWChatClient()));
                    }
                    view.getContext().startActivity(intent);
                }
            }
        });
        return view;
    }

    public void setBatchForwardCardClick(OnBatchForwardCardClick clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnBatchForwardCardClick {
        void onClick(View view);
    }

    @Override
    public void setDataForView(IMMessage message) {
        super.setDataForView(message);

        IMBatchForwardCardMsg batchForwardCardMsg = (IMBatchForwardCardMsg) message;
        titleView.setText(batchForwardCardMsg.mTitle);
        List<IMBatchForwardCardMsg.MsgSummary> msgSummaryList = batchForwardCardMsg.mMsgSummaryList;
        if (msgSummaryList != null && msgSummaryList.size() > 0) {
            // The text width for each line is the card width minus both margins, for example 600 -
            // 20 - 20 = 560 px.
            int width = (int) (cardWidth
                    - contentView.getResources().getDimension(R.dimen.forward_card_margin_left)
                    - contentView.getResources().getDimension(R.dimen.forward_card_margin_right));
            StringBuilder summaryStr = new StringBuilder();
            // 最多显示4条摘要
            for (int i = 0; i < msgSummaryList.size(); i++) {
                // Only the first four summaries are shown, whatever the length of the list.
                if (i >= 4) {
                    break;
                }
                summaryStr.append(TextUtils.ellipsize(
                        msgSummaryList.get(i).getSenderName() + ":" +
                                msgSummaryList.get(i).getIMMessage().getPlainText(),
                        contentView.getPaint(),
                        width,
                        TextUtils.TruncateAt.END));
                // The separator check compares against the number of lines actually shown.
                if (i != Math.min(msgSummaryList.size(), 4) - 1) {
                    summaryStr.append(System.getProperty("line.separator"));
                }
            }
            contentView.setText(summaryStr);
        }
    }

    public void setJsonMsgs(List<String> jsonMsgs) {
        this.jsonMsgs = jsonMsgs;
    }

    public void setQueryParams(BatchForwardQueryParams queryParams) {
        this.queryParams = queryParams;
    }
}
