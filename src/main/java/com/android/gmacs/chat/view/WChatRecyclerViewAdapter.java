/*
 * Turns the chat message list held by the chat view-model into RecyclerView rows, and tracks a
 * multi-select state for forwarding messages. onCreateViewHolder inflates a left, right or middle
 * container for the view type, works out the content width and builds an IMMessageView, which it
 * stores as the tag of the content view. onBindViewHolder reads that view back, gives it the
 * message content, and then binds the avatar, time label, read status, quick-reply icon and check
 * box. The adapter is also the click listener for avatars, quick-reply icons and content areas. In
 * multi-select mode a content click toggles the message in two matching sets, up to 50 entries.
 * setMsgCheckBoxVisible creates those sets when it turns the mode on.
 */
package com.android.gmacs.chat.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;
import com.android.gmacs.bean.BatchForwardMsgModel;
import com.android.gmacs.chat.business.MessageExtend;
import com.android.gmacs.chat.business.MessageStrategy;
import com.android.gmacs.chat.view.card.IMMessageView;
import com.android.gmacs.chat.view.card.IMTextMsgView;
import com.android.gmacs.chat.view.widget.MessageContentLayout;
import com.android.gmacs.chat.view.widget.MoreActionListener;
import com.android.gmacs.logic.BangBangLogic;
import com.android.gmacs.logic.PersonShopParams;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.GmacsHintDialog;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.TalkType;
import com.dortefen.wchat.logic.chat.vm.MessageWrapper;
import com.dortefen.wchat.logic.chat.vv.IChatVV;
import com.dortefen.wchat.logic.chat.vv.RecyclerViewChatVV;
import com.dortefen.wchat.logic.user.UserInfoCacheLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WChatRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener,View.OnLongClickListener{
    /**
     * Maps a message content type to a new IMMessageView; called once for each created holder,
     * never on rebind.
     */
    private IMViewFactory viewFactory = new IMViewFactory();
    private LayoutInflater inflater;
    private IChatVV chatVV;
    private BangBangLogic bangBangLogic;
    private PersonShopParams personShopParams;
    private IMMessageListener messageListener;
    private MoreActionListener moreActionListener;
    private Context context;
    /**
     * Selected forward models, kept in step with selectedLocalIds: each add and remove in onClick
     * touches both. Both are null until setMsgCheckBoxVisible turns multi-select on.
     */
    private Set<BatchForwardMsgModel> selectedMsgs;
    /**
     * Local ids of the selected messages; bindCheckBox uses them to restore the checked state when
     * a recycled row is bound to another message.
     */
    private Set<Long> selectedLocalIds;
    private boolean multiSelectMode;


    /**
     * onClick checks this limit before adding a selection; the hint dialog text repeats the same
     * number.
     */
    private static final int MAX_SELECTED_COUNT = 50;

    public WChatRecyclerViewAdapter(Context context, RecyclerViewChatVV chatVV, IMMessageListener messageListener, MoreActionListener moreActionListener) {
        this.context = context;
        this.chatVV = chatVV;
        this.messageListener = messageListener;
        this.moreActionListener = moreActionListener;
        // bangBangLogic and personShopParams are not set here; isShopMode creates them lazily on
        // first use.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the message itself; onCreateViewHolder uses it to choose the
        // layout, and the default type becomes an empty placeholder row.
        return MessageStrategy.getViewType(chatVV.getItem(position).getMessage());
    }

    public MessageWrapper getItem(int position) {
        return null == chatVV ? null : chatVV.getItem(position);
    }

    @Override
    public int getItemCount() {
        return null == chatVV ? 0 : chatVV.getCount();
    }

    /**
     * The set is copied before sorting, so the caller gets a new list in BatchForwardMsgModel's
     * natural order and the selection set is left unchanged.
     */
    public List<BatchForwardMsgModel> getMultiSelectedMsgs(){
        List<BatchForwardMsgModel> list = new ArrayList<>(selectedMsgs);
        Collections.sort(list);
        return list;
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only creates MsgViewHolder instances.
        MsgViewHolder msgViewHolder = (MsgViewHolder) holder;
        // Placeholder rows for the default view type never look up contentItem, so there is
        // nothing to bind.
        if (msgViewHolder.contentItem == null) {
            return;
        }
        //read back in onClick for multi select
        msgViewHolder.contentLayout.setTag(msgViewHolder);
        if (msgViewHolder.checkBox!=null){
            // The checkbox tag keeps the adapter position, which onClick reads back to find the
            // message for a tapped row.
            msgViewHolder.checkBox.setTag(i);
        }
        // Items are cast to MessageExtend so that bindTimeText can cache the formatted time on the
        // item.
        MessageExtend baseMessage = (MessageExtend) chatVV.getItem(i);
        Message message = baseMessage.getMessage();
        IMMessage msg = message.getMsgContent();
        // This is the view created in onCreateViewHolder and kept as the tag; each rebind reuses
        // it with the new message content.
        IMMessageView imMessageView = (IMMessageView) msgViewHolder.contentItem.getTag();
        imMessageView.setDataForView(msg);
        imMessageView.updateUIBySendStatus(msgViewHolder.sendFailed, msgViewHolder.sendProgress);
        bindAvatarArea(msgViewHolder, i, holder.getItemViewType());
        bindTimeText(msgViewHolder, i);
        bindReadStatus(message, msgViewHolder);
        bindMessageActions(imMessageView, i, msgViewHolder);
        bindCheckBox(msgViewHolder);
        // The listener is attached on every bind, but onClick ignores content clicks unless
        // multiSelectMode is true.
        msgViewHolder.contentLayout.setOnClickListener(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // A one-element array lets inflateItemView return the content width together with the
        // inflated view.
        int[] itemContentWidth = new int[1];
        // A hidden TextView leaves every holder field null, and onBindViewHolder stops early for
        // that case.
        if (viewType == MessageStrategy.defaultViewType) {
            TextView textView = new TextView(context);
            textView.setVisibility(View.GONE);
            return new MsgViewHolder(textView);
        }
        View itemView = inflateItemView(viewType, viewGroup, itemContentWidth);
        MsgViewHolder holder = new MsgViewHolder(itemView);

        // findViewById returns null for ids a container layout lacks, such as the avatars in the
        // middle notice layout; the bind helpers check for null before use.
        holder.timeText = itemView.findViewById(R.id.time);
        holder.contentItem = (ViewGroup) itemView.findViewById(R.id.content_item);
        holder.leftHead = (NetworkImageView) itemView.findViewById(R.id.left_head);
        holder.rightHead = (NetworkImageView) itemView.findViewById(R.id.right_head);
        holder.leftName = (TextView) itemView.findViewById(R.id.left_name);
        holder.sendProgress = (ProgressBar) itemView.findViewById(R.id.send_progress);
        holder.sendFailed = (ImageView) itemView.findViewById(R.id.send_failed);
        holder.readStatus = (TextView) itemView.findViewById(R.id.other_showed_status);
        holder.quickReplyReminder = (ImageView) itemView.findViewById(R.id.quick_reply_reminder);
        holder.aiSignal = (ImageView) itemView.findViewById(R.id.ia_signal);
        holder.contentLayout = (ViewGroup)itemView.findViewById(R.id.list_post_title_item);
        holder.checkLayout =(ViewGroup) itemView.findViewById(R.id.message_check_layout);
        holder.checkBox = itemView.findViewById(R.id.message_check);
        // The view type is converted back to a content type to pick the card view; createIMView
        // also gets the width from inflateItemView and whether the row is on the right side.
        IMMessageView imMessageView = viewFactory.createItemViewByType(
                MessageStrategy.convertViewTypeToMsgContentType(viewType));
        imMessageView.createIMView(holder.contentItem, inflater, itemContentWidth[0], MessageStrategy.isRightViewType(viewType), chatVV, viewType);
        if (messageListener != null) {
            imMessageView.setMessageListener(messageListener);
        }
        if (moreActionListener != null) {
            imMessageView.setMoreActionListener(moreActionListener);
        }
        // Stored as a tag so that onBindViewHolder, bindCheckBox and updateItemAtPosition can
        // reach the card view from the holder.
        holder.contentItem.setTag(imMessageView);

        // Only the peer avatar gets a long-click handler; haptic feedback is turned off for it,
        // while onLongClick still consumes the event.
        if (holder.leftHead!=null){
            holder.leftHead.setOnClickListener(this);
            holder.leftHead.setOnLongClickListener(this);
            holder.leftHead.setHapticFeedbackEnabled(false);
        }
        if (holder.rightHead!=null) {
            holder.rightHead.setOnClickListener(this);
        }

        return holder;
    }

    @Override
    public void onClick(View v) {

        //自己的头像
        if (v.getId() == R.id.right_head){
            try {
                Intent intent = new Intent(context, Class.forName(GmacsUiUtil.getContactDetailActivityClassName()));
                intent.putExtra("userId", chatVV.getWChatClient().getUserId());
                intent.putExtra("userSource", chatVV.getWChatClient().getSource());
                intent.putExtra("talkType", Gmacs.TalkType.TALKTYPE_NORMAL.getValue());
                context.startActivity(intent);
            } catch (ClassNotFoundException e) {
                // If the class name cannot be resolved, the stack trace is printed and no screen
                // opens.
                e.printStackTrace();
            }
        }//别人头像
        else if (v.getId() == R.id.left_head){
            // bindPeerInfo stores the sender info under the key R.id.left_head, so a click opens
            // that sender's detail screen.
            Object content = v.getTag(R.id.left_head);
            if (content instanceof Message.MessageUserInfo){
                Message.MessageUserInfo messageUserInfo = (Message.MessageUserInfo)content;
                try {
                    Intent intent = new Intent(context, Class.forName(GmacsUiUtil.getContactDetailActivityClassName()));
                    intent.putExtra("userId", messageUserInfo.mUserId);
                    intent.putExtra("userSource", messageUserInfo.mUserSource);
                    intent.putExtra("talkType", Gmacs.TalkType.TALKTYPE_NORMAL.getValue());
                    context.startActivity(intent);
                } catch (ClassNotFoundException e) {
                }
            }
        }//快捷回复
        else if (v.getId() == R.id.quick_reply_reminder){
            // bindMessageActions set this icon's tag to its IMMessageView, which supplies the
            // message to quote.
            messageListener.onQuickReply(((IMMessageView)v.getTag()).getIMMessage());
        }//MultiSelect
        else if (v.getId() == R.id.list_post_title_item && multiSelectMode){
            MsgViewHolder holder = (MsgViewHolder) v.getTag();
            if (holder == null){
                return;
            }
            if (holder.checkBox == null) {
                return;
            }
            // Reads the position stored by onBindViewHolder for this row.
            int position = (int)holder.checkBox.getTag();
            // A new model is built on each tap, so removing it from the HashSet finds the stored
            // entry only through BatchForwardMsgModel's equals and hashCode.
            BatchForwardMsgModel model = buildForwardModel(chatVV.getItem(position).getMessage());
            if (holder.checkBox.isChecked()){
                holder.checkBox.setChecked(false);
                selectedMsgs.remove(model);
                selectedLocalIds.remove(model.getMessage().mLocalId);
            }else{
                // For example, with 50 messages already selected, tapping a 51st leaves its box
                // unchecked and shows the limit dialog.
                if (selectedMsgs.size()<MAX_SELECTED_COUNT){
                    holder.checkBox.setChecked(true);
                    selectedMsgs.add(model);
                    selectedLocalIds.add(model.getMessage().mLocalId);
                }else{
                    showSelectLimitHint();
                    return;
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.left_head){
            // Long-press only acts in group talks; it inserts an @ mention for the member when the
            // member is found.
            if (Gmacs.TalkType.TALKTYPE_GROUP.getValue() != chatVV.getTalkType()){
                return true;
            }
            Object content = v.getTag(R.id.left_head);
            if (content instanceof Message.MessageUserInfo){
                Message.MessageUserInfo messageUserInfo = (Message.MessageUserInfo)content;
                GroupMember groupMember = chatVV.getGroupMember(messageUserInfo.mUserId, messageUserInfo.mUserSource);
                if (groupMember!=null&&messageListener!=null){
                    messageListener.insertAtText(groupMember);
                }
            }
        }
        // Returns true in every case, so a long press on an avatar never also triggers its click.
        return true;
    }

    /**
     * 显示到达选中消息数量上限的提示Dialog
     */
    private void showSelectLimitHint(){
        // A dialog with a single confirm button, which only dismisses it.
        final GmacsHintDialog dialogConfirmed = new GmacsHintDialog(context, GmacsHintDialog.ButtonMode.ONLY_RIGHT, "最多可选择50条消息");
        dialogConfirmed.show();
        dialogConfirmed.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogConfirmed.dismiss();
            }
        });
    }

    /**
     * Holds the container's child views; any field stays null when the inflated layout lacks that
     * id, and every field stays null for placeholder rows.
     */
    protected class MsgViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView leftName;
        public NetworkImageView leftHead;
        public NetworkImageView rightHead;
        public ViewGroup contentItem;
        public ProgressBar sendProgress;
        public ImageView sendFailed;
        public TextView readStatus;
        public ImageView quickReplyReminder;
        public ImageView aiSignal;
        public ViewGroup contentLayout;
        public ViewGroup checkLayout;
        public CheckBox checkBox;

        public MsgViewHolder(View msgView) {
            super(msgView);
        }
    }

    /**
     * The time label is formatted once per message by comparing it with the previous item, then
     * cached in the item's text field. At position 0 the previous message is null. An empty result
     * hides the label.
     */
    private void bindTimeText(MsgViewHolder viewHolder, int position) {
        if (null == viewHolder.timeText) {
            return;
        }
        MessageExtend curMessage = (MessageExtend) chatVV.getItem(position);
        if (curMessage.text == null) {
            MessageExtend preMessage = (position - 1) >= 0 ? (MessageExtend) chatVV.getItem(position - 1) : null;
            curMessage.text = MessageStrategy.messageTimeFormat(curMessage, preMessage);
        }
        if (TextUtils.isEmpty(curMessage.text)) {
            viewHolder.timeText.setVisibility(View.GONE);
        } else {
            viewHolder.timeText.setVisibility(View.VISIBLE);
            viewHolder.timeText.setText(curMessage.text);
        }
    }

    /**
     * Right-side rows show the user's own avatar, middle rows such as notices show no avatar, and
     * every other row shows the sender's avatar and name.
     */
    private void bindAvatarArea(MsgViewHolder viewHolder, int position, int type) {
        if (MessageStrategy.isRightViewType(type)) {
            bindSelfAvatar(viewHolder);
        } else {
            if (MessageStrategy.isMiddleViewType(type)) {
                return;
            }
            bindPeerInfo(viewHolder, position);
        }
    }

    private void bindReadStatus(@NonNull Message message, MsgViewHolder msgViewHolder) {
        if (null == msgViewHolder.readStatus) {
            return;
        }
        // The status shows only in non-group talks, once the other side's last seen message id is
        // known (greater than -1) and the message was sent. For example, if that id is 100,
        // message 101 reads "未读" and message 100 reads "已读".
        if (Gmacs.TalkType.TALKTYPE_GROUP.getValue() != chatVV.getTalkType() && chatVV.getOtherShowedLastMsgId() > -1
                && message.isMsgSendSuccess()) {
            msgViewHolder.readStatus.setVisibility(View.VISIBLE);
            if (message.mMsgId > chatVV.getOtherShowedLastMsgId()) {
                msgViewHolder.readStatus.setText("未读");
                msgViewHolder.readStatus.setTextColor(0xffee8656);
            } else {
                msgViewHolder.readStatus.setText("已读");
                msgViewHolder.readStatus.setTextColor(0xff9b9b9b);
            }
        } else {
            msgViewHolder.readStatus.setVisibility(View.GONE);
        }
        // For this one fixed peer id the status is hidden whatever the earlier checks decided.
        if (TextUtils.equals("wjzs10000", chatVV.getOtherId())) {
            msgViewHolder.readStatus.setVisibility(View.GONE);
        }
    }

    private void bindMessageActions(IMMessageView item, int position, MsgViewHolder msgViewHolder) {
        // The quick-reply icon is shown only on text cards from the other side (not right or
        // middle rows), and only when the user is a shop customer-service role or shop mode
        // applies.
        if (item instanceof IMTextMsgView) {
            if (!MessageStrategy.isRightViewType(
                    getItemViewType(position)) && !MessageStrategy.isMiddleViewType(getItemViewType(position))) {
                if (chatVV.getRole() == Gmacs.RoleType.SHOP_KF_ROLE.getRoleType() || isShopMode()) {
                    msgViewHolder.quickReplyReminder.setOnClickListener(this);
                    msgViewHolder.quickReplyReminder.setTag(item);
                    msgViewHolder.quickReplyReminder.setVisibility(View.VISIBLE);
                }
            }
        }

        // In shop mode, the user's own messages show the AI marker only when the card reports an
        // AI message.
        if (isShopMode() && MessageStrategy.isRightViewType(getItemViewType(position))) {
            if (item.isAIMsg()) {
                msgViewHolder.aiSignal.setVisibility(View.VISIBLE);
            } else {
                msgViewHolder.aiSignal.setVisibility(View.GONE);
            }
        }
    }

    private void bindCheckBox(MsgViewHolder msgViewHolder) {

        // Only layouts with a check area take part; the checked state is matched by the message's
        // local id, not by position, so recycled rows show the right state.
        if (msgViewHolder.checkLayout!=null){
            IMMessageView imMessageView = (IMMessageView) msgViewHolder.contentItem.getTag();
            if (selectedLocalIds!=null&& selectedLocalIds.size()>0){
                // -1L is used as the id when the holder has no card view.
                Long mLocalId = imMessageView != null ? imMessageView.getIMMessage().message.mLocalId : -1L;
                msgViewHolder.checkBox.setChecked(selectedLocalIds.contains(mLocalId));
            }else{
                msgViewHolder.checkBox.setChecked(false);
            }
            MessageContentLayout contentLayout = (MessageContentLayout) msgViewHolder.contentLayout;
            String showType = imMessageView.getIMMessage().getShowType();
            // 提示类消息不可多选
            if (!TextUtils.equals(showType, "tip") && !TextUtils.equals(showType, "operation_tip") && !TextUtils.equals(showType, "auth_tip") && !TextUtils.equals(showType, "modify_msg") && !TextUtils.equals(showType, "req_friend")){
                msgViewHolder.checkLayout.setVisibility(multiSelectMode?View.VISIBLE:View.GONE);
                contentLayout.setMsgCheckBoxVisible(multiSelectMode);
            } else {
                msgViewHolder.checkLayout.setVisibility(View.GONE);
                contentLayout.setMsgCheckBoxVisible(false);
            }
        }
    }

    /**
     * BangBangLogic is created once, and the shop params are fetched until a non-null value is
     * cached. Shop mode needs shop ability, a normal one-to-one talk and the OTHER_ROLE role.
     */
    private boolean isShopMode() {
        if (bangBangLogic == null) {
            bangBangLogic = new BangBangLogic(chatVV.getWChatClient());
        }
        if (personShopParams == null) {
            personShopParams = bangBangLogic.getPersonShopParams();
        }
        return personShopParams != null && personShopParams.hasShopAbility()
                && (Gmacs.TalkType.TALKTYPE_NORMAL.getValue() == chatVV.getTalkType())
                && (chatVV.getRole() == Gmacs.RoleType.OTHER_ROLE.getRoleType());
    }

    private void bindSelfAvatar(MsgViewHolder msgViewHolder) {
        // Returns early when the row has no right avatar or there is no self user info; otherwise
        // the avatar URL is resized and the default avatar covers loading and errors.
        if (null == msgViewHolder || null == msgViewHolder.rightHead) {
            return;
        }
        if (chatVV.getSelfUserInfo() == null) {
            return;
        }
        msgViewHolder.rightHead.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
                .setErrorImageResId(R.drawable.gmacs_ic_default_avatar)
                .setImageUrl(ImageUtil.makeUpUrl(chatVV.getSelfUserInfo().avatar,
                        NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));
    }

    /**
     * In group talks the avatar and display name come from the group member, with a default string
     * when the name is empty. In one-to-one talks the other user's avatar is used and the name is
     * hidden. With no avatar found, the URL stays empty and the default image shows.
     */
    private void bindPeerInfo(MsgViewHolder msgViewHolder, int position) {
        if (msgViewHolder == null || msgViewHolder.leftName == null || msgViewHolder.leftHead == null) {
            return;
        }
        Message.MessageUserInfo userInfo = getSenderInfo(position);
        String url = "";
        String nameToShow = "";
        if (Gmacs.TalkType.TALKTYPE_GROUP.getValue() == chatVV.getTalkType()) {
            GroupMember groupMember = chatVV.getGroupMember(userInfo.mUserId, userInfo.mUserSource);
            if (groupMember != null) {
                url = groupMember.getAvatar();
                nameToShow = groupMember.getNameToShow();
            }
            if (TextUtils.isEmpty(nameToShow)) {
                msgViewHolder.leftName.setText(context.getResources().getString(R.string.default_user_name));
            } else {
                msgViewHolder.leftName.setText(nameToShow);
            }
            msgViewHolder.leftName.setVisibility(View.VISIBLE);
        } else {
            if (chatVV.getOtherUserInfo()!= null) {
                url = chatVV.getOtherUserInfo().getAvatar();
            }
            msgViewHolder.leftName.setVisibility(View.GONE);
        }
        // Sender info is stored on the avatar so that onClick and onLongClick can tell whose
        // profile or mention to use.
        msgViewHolder.leftHead.setTag(R.id.left_head, userInfo);
        msgViewHolder.leftHead.setDefaultImageResId(getDefaultAvatarResId())
                .setErrorImageResId(getDefaultAvatarResId())
                .setImageUrl(ImageUtil.makeUpUrl(url, NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));
    }

    private int getDefaultAvatarResId() {
        return R.drawable.gmacs_ic_default_avatar;
    }

    /**
     * Notice rows take the screen width minus their left and right margins. Left and right rows
     * use the same formula: for example, a screen of 1080, avatar 120 and margin 20 give 1080 -
     * 280 = 800; then subtracting send-failed margin 10, icon 40 and corner 10 leaves 740.
     */
    private View inflateItemView(int viewType, ViewGroup parent, int[] itemContentWidth) {
        View itemView = null;
        if (MessageStrategy.isMiddleViewType(viewType)) {
            itemView = inflater.inflate(R.layout.gmacs_adapter_msg_container_notice, parent, false);
            itemContentWidth[0] = UIKitEnvi.screenWidth - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_notice_margin_right)
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_notice_margin_left);
        } else if (MessageStrategy.isRightViewType(viewType)) {
            itemView = inflater.inflate(R.layout.gmacs_adapter_msg_container_right, parent, false);
            itemContentWidth[0] = UIKitEnvi.screenWidth - (parent.getResources().getDimensionPixelOffset(R.dimen.avatar_chat)
                    + parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_content_item_margin_right)) * 2
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_send_failed_margin_right)
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_sending_icon_size)
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_corner_size);
        } else {
            itemView = inflater.inflate(R.layout.gmacs_adapter_msg_container_left, parent, false);

            itemContentWidth[0] = UIKitEnvi.screenWidth- (parent.getResources().getDimensionPixelOffset(R.dimen.avatar_chat)
                    + parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_content_item_margin_right)) * 2
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_send_failed_margin_right)
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_sending_icon_size)
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_corner_size);
        }
        return itemView;
    }

    private Message.MessageUserInfo getSenderInfo(int position) {
        return chatVV.getItem(position).getMessage().mSenderInfo;
    }

    /**
     * Refreshes one bound row in place, using the animated send-status update. The time label and
     * check box are not rebound. Holders without a card view, and positions without an item, are
     * skipped.
     */
    public void updateItemAtPosition(int position, RecyclerView.ViewHolder viewHolder) {
        if (!(viewHolder instanceof MsgViewHolder)) {
            return;
        }
        MsgViewHolder vh = (MsgViewHolder) viewHolder;
        IMMessageView img = (IMMessageView) vh.contentItem.getTag();
        if(img==null){
            return;
        }
        MessageWrapper item = getItem(position);
        if(item!=null){
            Message message = item.getMessage();
            img.setDataForView(message.getMsgContent());
            img.updateUIBySendStatusWithAnimation(message.getMsgContent(), vh.sendFailed, vh.sendProgress);
            bindReadStatus(message, vh);
            bindAvatarArea(vh, position, getItemViewType(position));
        }
    }

    /**
     * to wrap message to BatchForwardMsgModel
     */
    private BatchForwardMsgModel buildForwardModel(Message message) {
        BatchForwardMsgModel model = new BatchForwardMsgModel(message);
        String senderName = "";
        if (message.isSentBySelf){
            senderName = UserInfoCacheLogic.getInstance().getContact(message.mSenderInfo.mUserId,message.mSenderInfo.mUserSource).getName();
        }else{
            if (TalkType.isGroupTalk(message)){
                GroupMember member = chatVV.getGroupMember(message.mSenderInfo.mUserId, message.mSenderInfo.mUserSource);
                senderName = member != null ? member.getName() : "";
            } else {
                senderName = chatVV.getOtherUserInfo()!=null?chatVV.getOtherUserInfo().getName():"";
            }
        }
        model.setSenderName(senderName);
        return model;
    }

    /**
     * enable/disable multi select mode; enabling starts a new selection holding the given message.
     */
    public void setMsgCheckBoxVisible(Message message, boolean multiSelectMode) {
        this.multiSelectMode = multiSelectMode;
        // When disabling, the model is built without a sender name because it is not stored.
        BatchForwardMsgModel model = this.multiSelectMode ? buildForwardModel(message) : new BatchForwardMsgModel(message);
        if (this.multiSelectMode){
            selectedMsgs = new HashSet<>();
            selectedLocalIds = new HashSet<>();
            selectedMsgs.add(model);
            selectedLocalIds.add(model.getMessage().mLocalId);
        }else{
            selectedMsgs.clear();
            selectedLocalIds.clear();
            selectedMsgs = null;
            selectedLocalIds = null;
        }
        // Rebinds every row so that bindCheckBox shows or hides the check areas and resets checked
        // states from the new or cleared sets.
        notifyDataSetChanged();
    }
}
