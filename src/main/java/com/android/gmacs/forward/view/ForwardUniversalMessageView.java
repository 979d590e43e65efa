/*
 * Renders each non-text forwarded message as a row with a nickname, an avatar and a time around a
 * content area. initView inflates the shared layout and keeps the inflater. setDataForView then
 * clears the content area and, by the message's show type, builds one IM card view, adds it to
 * that area and binds the message to it. Most cards get their width from getCardWidth, while
 * location and video cards get 0. A show type the switch does not list leaves the content area
 * empty.
 */
package com.android.gmacs.forward.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.business.MessageStrategy;
import com.android.gmacs.chat.view.card.IMAudioMsgView;
import com.android.gmacs.chat.view.card.IMBatchForwardCardView;
import com.android.gmacs.chat.view.card.IMDefaultContactInfoCardView;
import com.android.gmacs.chat.view.card.IMFileMsgView;
import com.android.gmacs.chat.view.card.IMImageMsgView;
import com.android.gmacs.chat.view.card.IMLocationMsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard1MsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard2MsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard3MsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard4MsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard5MsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard6MsgView;
import com.android.gmacs.chat.view.card.IMVideoMsgView;
import com.android.gmacs.record.util.ScreenUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.contact.CardContactInfo;
import com.common.gmacs.parse.message.BatchForwardMsgItem;

/**
 * 除文本之外的视图可全部使用此方法进行生成
 */

class ForwardUniversalMessageView extends ForwardMessageView {
    private TextView nicknameView, timeView;
    private LinearLayout contentLayout;
    private NetworkImageView avatarView;
    /**
     * Saved by initView for the show methods, so initView must run before setDataForView.
     */
    private LayoutInflater inflater;

    private void showAudio(IMMessage msg) {
        IMAudioMsgView view = new IMAudioMsgView();
        View audioView = view.initView(inflater, contentLayout, getCardWidth(contentLayout));
            // Each show method keeps one order: create the card view, inflate it into
            // contentLayout with a width, add it, then bind the message.
            contentLayout.addView(audioView);
        view.setDataForView(msg);
    }

    private void showBatchForwardCard(IMMessage msg) {
        IMBatchForwardCardView view = new IMBatchForwardCardView();
        View fileView = view.initView(inflater, contentLayout, getCardWidth(contentLayout));
        contentLayout.addView(fileView);
        view.setDataForView(msg);
        // This card also receives the batch query parameters and the JSON list, set after its
        // message data is bound.
        view.setQueryParams(queryParams);
        view.setJsonMsgs(jsonMsgs);
    }

    private void showFile(IMMessage msg) {
        IMFileMsgView view = new IMFileMsgView();
        // File and video cards get the client index before they inflate.
        view.setClientIndex(clientIndex);
        View fileView = view.initView(inflater, contentLayout, getCardWidth(contentLayout));
        contentLayout.addView(fileView);
        view.setDataForView(msg);
    }

    private void showImage(IMMessage msg) {
        IMImageMsgView view = new IMImageMsgView();
        View imageView = view.initView(inflater, contentLayout, getCardWidth(contentLayout));
        contentLayout.addView(imageView);
        view.setDataForView(msg);
    }

    private void showLocation(IMMessage msg) {
        IMLocationMsgView view = new IMLocationMsgView();
        // Width 0 is passed here, where most cards receive the computed card width.
        View locationView = view.initView(inflater, contentLayout, 0);
        contentLayout.addView(locationView);
        view.setDataForView(msg);
    }

    private void showUniversalCard1(IMMessage msg) {
        IMUniversalCard1MsgView view = new IMUniversalCard1MsgView();
        View card1View = view.initView(inflater, contentLayout, getCardWidth(contentLayout));
        contentLayout.addView(card1View);
        view.setDataForView(msg);
    }

    private void showUniversalCard2(IMMessage msg) {
        IMUniversalCard2MsgView view = new IMUniversalCard2MsgView();
        View card2View = view.initView(inflater, contentLayout, getCardWidth(contentLayout));
        contentLayout.addView(card2View);
        view.setDataForView(msg);
    }

    private void showUniversalCard3(IMMessage msg) {
        IMUniversalCard3MsgView view = new IMUniversalCard3MsgView();
        View card3View = view.initView(inflater, contentLayout, getCardWidth(contentLayout));
        contentLayout.addView(card3View);
        view.setDataForView(msg);
    }

    private void showUniversalCard4(IMMessage msg) {
        IMUniversalCard4MsgView view = new IMUniversalCard4MsgView();
        View card4View = view.initView(inflater, contentLayout, getCardWidth(contentLayout));
        contentLayout.addView(card4View);
        view.setDataForView(msg);
    }

    private void showUniversalCard5(IMMessage msg) {
        IMUniversalCard5MsgView view = new IMUniversalCard5MsgView();
        View card5View = view.initView(inflater, contentLayout, getCardWidth(contentLayout));
        contentLayout.addView(card5View);
        view.setDataForView(msg);
    }

    private void showUniversalCard6(IMMessage msg) {
        IMUniversalCard6MsgView view = new IMUniversalCard6MsgView();
        View card6View = view.initView(inflater, contentLayout, getCardWidth(contentLayout));
        contentLayout.addView(card6View);
        view.setDataForView(msg);
    }

    private void showVideo(IMMessage msg) {
        IMVideoMsgView view = new IMVideoMsgView();
        view.setClientIndex(clientIndex);
        View videoView = view.initView(inflater, contentLayout, 0);
        contentLayout.addView(videoView);
        view.setDataForView(msg);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent) {
        this.inflater = inflater;
        view = inflater.inflate(R.layout.wchat_adapter_forward_msg_universal_layout, parent, false);
        nicknameView = view.findViewById(R.id.tv_nickname);
        contentLayout = view.findViewById(R.id.content);
        avatarView = view.findViewById(R.id.iv_avatar);
        timeView = view.findViewById(R.id.tv_time);
        return view;
    }

    @Override
    public void setDataForView(BatchForwardMsgItem item) {
        // The base call stores the item. The clearing below matters because the same row can be
        // bound again, and each bind appends a new card.
        super.setDataForView(item);

        // 每次重绘都先清空布局
        contentLayout.removeAllViews();

        nicknameView.setText(item.sender_name);
        avatarView.setImageUrl(item.avatar);
        timeView.setText(MessageStrategy.messageTimeFormat(item.message.mMsgUpdateTime));

        // An unmatched show type falls to default and adds no card, leaving only the nickname,
        // avatar and time.
        switch (item.message.getMsgContent().getShowType()) {
            case "msg_batch_forward_card":
                showBatchForwardCard(item.message.getMsgContent());
                break;
            case "audio":
                showAudio(item.message.getMsgContent());
                break;
            case "image":
                showImage(item.message.getMsgContent());
                break;
            case "video":
                showVideo(item.message.getMsgContent());
                break;
            case "universal_card1":
                showUniversalCard1(item.message.getMsgContent());
                break;
            case "universal_card2":
                showUniversalCard2(item.message.getMsgContent());
                break;
            case "universal_card3":
                showUniversalCard3(item.message.getMsgContent());
                break;
            case "universal_card4":
                showUniversalCard4(item.message.getMsgContent());
                break;
            case "universal_card5":
                showUniversalCard5(item.message.getMsgContent());
                break;
            case "universal_card6":
                showUniversalCard6(item.message.getMsgContent());
                break;
            case "location":
                showLocation(item.message.getMsgContent());
                break;
            case "file":
                showFile(item.message.getMsgContent());
                break;
            case "default_contactinfo_card":
                // Besides the message, the contact card receives the item's contact info and the
                // forwarding row's sender name and avatar.
                showContactInfoCard(item.message.getMsgContent(), item.cardContactInfo, item.sender_name, item.avatar);
                break;
            default:
                break;
        }
    }

    private void showContactInfoCard(IMMessage msg, CardContactInfo cardContactInfo, String nickname, String avatar){
        IMDefaultContactInfoCardView view = new IMDefaultContactInfoCardView();
        View locationView = view.initView(inflater, contentLayout, getCardWidth(contentLayout));
        contentLayout.addView(locationView);
        view.setDataForView(msg, cardContactInfo, nickname, avatar);
    }

    private int getCardWidth(ViewGroup parent) {
        // Ignores parent and returns the screen width minus 100dp converted to pixels. For
        // example, on a 1080 px screen where dip2px gives 300 for 100dp, the card width is 780 px.
        return UIKitEnvi.screenWidth - ScreenUtil.dip2px(UIKitEnvi.appContext, 100.0F);
    }
}
