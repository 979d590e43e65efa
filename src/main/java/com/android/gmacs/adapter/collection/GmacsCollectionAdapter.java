/*
 * Shows a user's collected items in a RecyclerView, choosing the holder layout by collection type
 * and filling it on each bind. Text and chat entries use a text holder; every other type uses a
 * base holder whose placeholder container receives a freshly built message card. Chat entries
 * preview up to two sender-prefixed lines and open a history viewer on tap, while link entries
 * choose a card by the message's show type. The list arrives through notifyDataSetChanged(List),
 * and each bound row also gets a name and the collect time from its entry.
 */
package com.android.gmacs.adapter.collection;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;
import com.android.gmacs.activity.MyCollectionChatHistoryMsgsViewerActivity;
import com.android.gmacs.adapter.collection.viewholder.CollectionBaseViewHolder;
import com.android.gmacs.adapter.collection.viewholder.CollectionTextViewHolder;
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
import com.android.gmacs.forward.activity.BatchForwardMsgViewerActivity;
import com.android.gmacs.utils.UIKitEnvi;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMBatchForwardCardMsg;
import com.common.gmacs.msg.data.IMDefaultContactInfoMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.parse.contact.CardContactInfo;
import com.common.gmacs.parse.message.Collection;
import com.common.gmacs.parse.message.Message;

import java.util.ArrayList;
import java.util.List;

public class GmacsCollectionAdapter extends RecyclerView.Adapter<CollectionBaseViewHolder> {
    /**
     * Null until notifyDataSetChanged(List) supplies a list, which is held by reference;
     * getItemCount reports 0 while it is null.
     */
    private List<Collection> collections;
    private LayoutInflater inflater;

    public GmacsCollectionAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        if (collections == null) {
            return 0;
        }
        return collections.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the ordinal of the entry's collection type, which both
        // onCreateViewHolder and onBindViewHolder compare against.
        return collections.get(position).getType().ordinal();
    }

    /**
     * Swaps in a new list and then triggers a full rebind; passing null empties the list.
     */
    public void notifyDataSetChanged(List<Collection> collections) {
        this.collections = collections;
        super.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull CollectionBaseViewHolder holder, final int position) {
        // Cards are built fresh on each bind, so a recycled holder must drop the previous card or
        // they would stack in the placeholder.
        holder.placeHolderView.removeAllViews();
        final int typeInt = getItemViewType(position);
        if (typeInt == Gmacs.CollectionType.COLLECTION_TYPE_CHAT.ordinal()) {
            // Chat entries always get a CollectionTextViewHolder from onCreateViewHolder, which
            // makes the casts in this branch hold.
            final List<Collection.Msg> chatHistoryMsgs = collections.get(position).getMsgList();
            // An empty or null message list takes the else branch, which clears the text and click
            // listener so a recycled row shows nothing stale.
            if (chatHistoryMsgs != null && chatHistoryMsgs.size() > 0) {
                // Each line is ellipsized to three quarters of the screen width, e.g. 810 px on a
                // 1080 px wide screen.
                int mWidth = Math.round(UIKitEnvi.screenWidth * 0.75f);
                StringBuilder stringBuilder = new StringBuilder();
                // At most the first two messages are previewed.
                for (int i = 0; i < chatHistoryMsgs.size() && i < 2; i++) {
                    StringBuilder msgText = new StringBuilder();
                    if (chatHistoryMsgs.get(i).getMsgContent() instanceof IMDefaultContactInfoMsg) {
                        IMDefaultContactInfoMsg imDefaultContactInfoMsg = (IMDefaultContactInfoMsg) chatHistoryMsgs.get(i).getMsgContent();
                        StringBuilder contactText = new StringBuilder(imDefaultContactInfoMsg.getPlainText());
                        // The card's range from posStart to posEnd is replaced by the sender name;
                        // e.g. text 'XX card' with range 0 to 2 and sender 'AB' gives the line
                        // 'AB:AB card'. A start below zero, past the text or after the end throws
                        // StringIndexOutOfBoundsException.
                        contactText = contactText.replace(imDefaultContactInfoMsg.getCardContact().getPosStart(), imDefaultContactInfoMsg.getCardContact().getPosEnd(), chatHistoryMsgs.get(i).getSenderName());
                        msgText.append(chatHistoryMsgs.get(i).getSenderName());
                        msgText.append(":");
                        msgText.append(contactText.toString());
                    } else {
                        msgText.append(chatHistoryMsgs.get(i).getSenderName());
                        msgText.append(":");
                        msgText.append(chatHistoryMsgs.get(i).getMsgContent().getPlainText());
                    }
                    // Truncation uses the content view's own paint so the measured width matches
                    // how the text is drawn.
                    CharSequence charSequence = TextUtils.ellipsize(msgText, ((CollectionTextViewHolder) holder).contentView.getPaint(), mWidth, TextUtils.TruncateAt.END);
                    stringBuilder.append(charSequence);
                    // A line break is added only after the first line and only when a second
                    // follows, so a single message gives one line with no trailing break.
                    if (i == 0 && i != chatHistoryMsgs.size() - 1) {
                        stringBuilder.append(System.getProperty("line.separator"));
                    }
                }
                ((CollectionTextViewHolder) holder).contentView.setText(stringBuilder);
                ((CollectionTextViewHolder) holder).contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the entry at the bind-time position when tapped; the viewer opens
                        // only when the collected message JSON list is non-empty.
                        List<String> msgListJsonStrs = collections.get(position).getCollectedMsgListJsonStr();
                        List<String> batchForwardMsgs = collections.get(position).getForwardMsgListJsonStr();
                        if (msgListJsonStrs != null && msgListJsonStrs.size() > 0) {
                            Intent intent = new Intent(v.getContext(), MyCollectionChatHistoryMsgsViewerActivity.class);
                            // The collect id must be a decimal long, otherwise parseLong throws
                            // NumberFormatException.
                            intent.putExtra("collectionId", Long.parseLong(collections.get(position).getCollectId()));
                            // The raw casts need non-null lists to be ArrayList instances,
                            // otherwise ClassCastException is thrown.
                            intent.putStringArrayListExtra("chatHistoryMsgs", (ArrayList) msgListJsonStrs);
                            intent.putStringArrayListExtra("batchForwardMsgs", (ArrayList) batchForwardMsgs);
                            v.getContext().startActivity(intent);
                        }
                    }
                });
            } else {
                ((CollectionTextViewHolder) holder).contentView.setText("");
                ((CollectionTextViewHolder) holder).contentView.setOnClickListener(null);
            }
        } else {
            // Non-chat types require a non-empty message list, and only the first message is
            // shown. Null content sets user name and time, clears any text, then returns.
            Collection.Msg tempMsg = collections.get(position).getMsgList().get(0);
            // The wrapper tempMsg stays in scope because the contact card reads its tel, wechat,
            // avatar and update flag, not just the IMMessage.
            final IMMessage msg = tempMsg.getMsgContent();
            if (msg == null) {
                if (holder instanceof CollectionTextViewHolder) {
                    ((CollectionTextViewHolder) holder).contentView.setText("");
                }
                holder.setUserName(collections.get(position).getOtherName());
                holder.setTime(collections.get(position).getCollectTime());
                return;
            }
            // The message must be an IMTextMsg for a text entry, or the cast throws
            // ClassCastException.
            if (typeInt == Gmacs.CollectionType.COLLECTION_TYPE_TEXT.ordinal()) {
                String text = ((IMTextMsg) msg).getPlainText();
                ((CollectionTextViewHolder) holder).contentView.setText(text);
            } else if (typeInt == Gmacs.CollectionType.COLLECTION_TYPE_IMAGE.ordinal()) {
                addImageMsgView(holder, msg);
            } else if (typeInt == Gmacs.CollectionType.COLLECTION_TYPE_FILE.ordinal()) {
                // File and video messages get a new sender info carrying the first client's user
                // id and source, and the collect id as local id, before their card binds; this
                // changes the message object held in the collection and needs at least one client.
                msg.message.mSenderInfo = new Message.MessageUserInfo();
                msg.message.mSenderInfo.mUserId = WChatClient.getClients().get(0).getUserId();
                msg.message.mSenderInfo.mUserSource = WChatClient.getClients().get(0).getSource();
                msg.message.mLocalId = Long.parseLong(collections.get(position).getCollectId());
                addFileMsgView(holder, msg);
            } else if (typeInt == Gmacs.CollectionType.COLLECTION_TYPE_AUDIO.ordinal()) {
                // Audio and image cards bind the message as stored, without that sender stamping.
                addAudioMsgView(holder, msg);
            } else if (typeInt == Gmacs.CollectionType.COLLECTION_TYPE_VIDEO.ordinal()) {
                msg.message.mSenderInfo = new Message.MessageUserInfo();
                msg.message.mSenderInfo.mUserId = WChatClient.getClients().get(0).getUserId();
                msg.message.mSenderInfo.mUserSource = WChatClient.getClients().get(0).getSource();
                msg.message.mLocalId = Long.parseLong(collections.get(position).getCollectId());
                addVideoMsgView(holder, msg);
            } else if (typeInt == Gmacs.CollectionType.COLLECTION_TYPE_LINK.ordinal()) {
                // Unmatched show types leave the placeholder empty, since it was cleared at the
                // start of the bind; a null show type throws NullPointerException in the string
                // switch.
                switch (msg.getShowType()) {
                    case "universal_card1":
                        addUniversalCard1MsgView(holder, msg);
                        break;
                    case "universal_card2":
                        addUniversalCard2MsgView(holder, msg);
                        break;
                    case "universal_card3":
                        addUniversalCard3MsgView(holder, msg);
                        break;
                    case "universal_card4":
                        addUniversalCard4MsgView(holder, msg);
                        break;
                    case "universal_card5":
                        addUniversalCard5MsgView(holder, msg);
                        break;
                    case "universal_card6":
                        addUniversalCard6MsgView(holder, msg);
                        break;
                    case "location":
                        addLocationMsgView(holder, msg);
                        break;
                    case "default_contactinfo_card":
                        // Passes the wrapper rather than msg because the card data comes from
                        // wrapper fields.
                        addContactInfoCardView(holder, tempMsg);
                        break;
                    case "msg_batch_forward_card":
                        // The forwarded message JSON list is handed on for the card's click
                        // handler.
                        addBatchForwardCardView(holder, msg, collections.get(position).getForwardMsgListJsonStr());
                        break;
                }
            }
        }
        // Reached by every branch except the null-content return, which sets the same two fields
        // itself.
        holder.setUserName(collections.get(position).getOtherName());
        holder.setTime(collections.get(position).getCollectTime());
    }

    @Override
    public @NonNull
    CollectionBaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Text and chat entries share the text layout, whose content view the bind casts rely on;
        // every other type gets the base layout and fills its placeholder with a card.
        if (viewType == Gmacs.CollectionType.COLLECTION_TYPE_TEXT.ordinal() || viewType == Gmacs.CollectionType.COLLECTION_TYPE_CHAT.ordinal())
            return new CollectionTextViewHolder(inflater.inflate(R.layout.gmacs_adapter_collection_item_text_layout, parent, false));
        return new CollectionBaseViewHolder(inflater.inflate(R.layout.gmacs_adapter_collection_item_base_layout, parent, false));
    }

    /**
     * Each add method follows one order: create the card, inflate it at 75% of screen width into
     * the placeholder, add it, then bind the message.
     */
    private void addFileMsgView(@NonNull CollectionBaseViewHolder holder, IMMessage msg) {
        IMFileMsgView view = new IMFileMsgView();
        holder.placeHolderView.addView(view.initView(inflater, holder.placeHolderView, Math.round(UIKitEnvi.screenWidth * 0.75f)));
        view.setDataForView(msg);
    }

    private void addLocationMsgView(@NonNull CollectionBaseViewHolder holder, IMMessage msg) {
        IMLocationMsgView view = new IMLocationMsgView();
        // Location cards come only from the link branch when the show type is location.
        holder.placeHolderView.addView(view.initView(inflater, holder.placeHolderView, Math.round(UIKitEnvi.screenWidth * 0.75f)));
        view.setDataForView(msg);
    }

    /**
     * Universal cards 1 to 6 differ only in the card class; the link branch picks one by show
     * type.
     */
    private void addUniversalCard1MsgView(@NonNull CollectionBaseViewHolder holder, IMMessage msg) {
        IMUniversalCard1MsgView view = new IMUniversalCard1MsgView();
        holder.placeHolderView.addView(view.initView(inflater, holder.placeHolderView, Math.round(UIKitEnvi.screenWidth * 0.75f)));
        view.setDataForView(msg);
    }

    private void addUniversalCard2MsgView(@NonNull CollectionBaseViewHolder holder, IMMessage msg) {
        IMUniversalCard2MsgView view = new IMUniversalCard2MsgView();
        holder.placeHolderView.addView(view.initView(inflater, holder.placeHolderView, Math.round(UIKitEnvi.screenWidth * 0.75f)));
        view.setDataForView(msg);
    }

    private void addUniversalCard3MsgView(@NonNull CollectionBaseViewHolder holder, IMMessage msg) {
        IMUniversalCard3MsgView view = new IMUniversalCard3MsgView();
        holder.placeHolderView.addView(view.initView(inflater, holder.placeHolderView, Math.round(UIKitEnvi.screenWidth * 0.75f)));
        view.setDataForView(msg);
    }

    private void addUniversalCard4MsgView(@NonNull CollectionBaseViewHolder holder, IMMessage msg) {
        IMUniversalCard4MsgView view = new IMUniversalCard4MsgView();
        holder.placeHolderView.addView(view.initView(inflater, holder.placeHolderView, Math.round(UIKitEnvi.screenWidth * 0.75f)));
        view.setDataForView(msg);
    }

    private void addUniversalCard5MsgView(@NonNull CollectionBaseViewHolder holder, IMMessage msg) {
        IMUniversalCard5MsgView view = new IMUniversalCard5MsgView();
        holder.placeHolderView.addView(view.initView(inflater, holder.placeHolderView, Math.round(UIKitEnvi.screenWidth * 0.75f)));
        view.setDataForView(msg);
    }

    private void addUniversalCard6MsgView(@NonNull CollectionBaseViewHolder holder, IMMessage msg) {
        IMUniversalCard6MsgView view = new IMUniversalCard6MsgView();
        holder.placeHolderView.addView(view.initView(inflater, holder.placeHolderView, Math.round(UIKitEnvi.screenWidth * 0.75f)));
        view.setDataForView(msg);
    }

    private void addImageMsgView(@NonNull CollectionBaseViewHolder holder, IMMessage msg) {
        IMImageMsgView view = new IMImageMsgView();
        holder.placeHolderView.addView(view.initView(inflater, holder.placeHolderView, Math.round(UIKitEnvi.screenWidth * 0.75f)));
        view.setDataForView(msg);
    }

    /**
     * Video reuses the same width; the message was stamped with sender info and local id before
     * this call.
     */
    private void addVideoMsgView(@NonNull CollectionBaseViewHolder holder, IMMessage msg) {
        IMVideoMsgView view = new IMVideoMsgView();
        holder.placeHolderView.addView(view.initView(inflater, holder.placeHolderView, Math.round(UIKitEnvi.screenWidth * 0.75f)));
        view.setDataForView(msg);
    }

    private void addAudioMsgView(@NonNull CollectionBaseViewHolder holder, IMMessage msg) {
        IMAudioMsgView view = new IMAudioMsgView();
        holder.placeHolderView.addView(view.initView(inflater, holder.placeHolderView, Math.round(UIKitEnvi.screenWidth * 0.75f)));
        view.setDataForView(msg);
    }

    private void addBatchForwardCardView(@NonNull CollectionBaseViewHolder holder, final IMMessage msg, final List<String> forwardMsgs) {
        IMBatchForwardCardView view = new IMBatchForwardCardView();
        // The click handler is set before initView and opens the batch forward viewer only when
        // the forwarded JSON list is non-empty.
        view.setBatchForwardCardClick(new IMBatchForwardCardView.OnBatchForwardCardClick() {
            @Override
            public void onClick(View view) {
                if (forwardMsgs != null && forwardMsgs.size() > 0) {
                    Intent intent = new Intent(view.getContext(), BatchForwardMsgViewerActivity.class);
                    // The message must be an IMBatchForwardCardMsg; its message ids and title
                    // become extras alongside the forwarded list.
                    intent.putExtra("msgids", ((IMBatchForwardCardMsg) msg).msgIds);
                    intent.putStringArrayListExtra("batchForwardMsgs", (ArrayList) forwardMsgs);
                    intent.putExtra("title", ((IMBatchForwardCardMsg) msg).mTitle);
                    view.getContext().startActivity(intent);
                }
            }
        });
        holder.placeHolderView.addView(view.initView(inflater, holder.placeHolderView, Math.round(UIKitEnvi.screenWidth * 0.75f)));
        view.setDataForView(msg);
    }

    private void addContactInfoCardView(@NonNull CollectionBaseViewHolder holder, final Collection.Msg msgContent) {
        IMDefaultContactInfoCardView view = new IMDefaultContactInfoCardView();
        holder.placeHolderView.addView(view.initView(inflater, holder.placeHolderView, Math.round(UIKitEnvi.screenWidth * 0.75f)));
        IMMessage msg = msgContent.getMsgContent();
        // A CardContactInfo is rebuilt from the wrapper's update flag, tel and wechat, and passed
        // with the sender name and avatar to the card.
        CardContactInfo cardContactInfo = new CardContactInfo();
        cardContactInfo.setUpToDate(msgContent.isContactCardUpdate());
        cardContactInfo.setTel(msgContent.getTel());
        cardContactInfo.setWeChat(msgContent.getWechat());
        view.setDataForView(msg, cardContactInfo, msgContent.getSenderName(), msgContent.getAvatar());
    }
}
