/*
 * Backs the chat message list: each row is built from a message wrapper that ListViewChatVV
 * supplies, inflated into a left, right or middle container, and its content is handed to an
 * IMMessageView made by IMViewFactory. getView reuses rows through a MsgViewHolder stored as the
 * root view's tag, with the content view stored as the tag of contentItem. It then binds the
 * avatar, time label, read label, extra icons and selection state. A multi-select mode, switched
 * by setMsgCheckBoxVisible, keeps the chosen messages and their local ids in two parallel sets
 * capped at 50, toggled by clicks on a row's title item. Click handling opens contact details from
 * avatars and forwards quick-reply taps, and a long press on a group sender's avatar passes that
 * member to the message listener.
 */
package com.android.gmacs.chat.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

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
import com.common.gmacs.parse.contact.CardContactInfo;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.TalkType;
import com.dortefen.wchat.logic.chat.vm.MessageWrapper;
import com.dortefen.wchat.logic.chat.vv.ListViewChatVV;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The adapter is its own click and long-click listener, used as the fallback whenever no custom
 * avatar listener has been set.
 */
public class WChatListViewAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    private ListViewChatVV listView;
    /**
     * Created empty here and handed to every item view through setDefaultContactExpandData;
     * nothing in this class adds entries to it.
     */
    private HashMap<Long, CardContactInfo> contactInfoMap;
    private IMViewFactory viewFactory = new IMViewFactory();
    private LayoutInflater layoutInflater;
    private View.OnLongClickListener leftAvatarLongClickListener;
    private View.OnClickListener leftAvatarClickListener;
    private View.OnClickListener rightAvatarClickListener;

    private IMMessageListener messageListener;
    private MoreActionListener moreActionListener;

    private boolean checkBoxVisible;//选择框是否显示
    /**
     * Both sets are null outside multi-select mode and are created anew by
     * setMsgCheckBoxVisible(true); onClick adds to and removes from both together, so
     * updateSelectState can match rows by local id alone.
     */
    private Set<BatchForwardMsgModel> selectedMsgs;//已选择的消息
    private Set<Long> selectedLocalIds;//已选择的消息的localid
    /**
     * Both logic objects are created lazily on the first isShopEntryEnabled call and then reused
     * for later rows.
     */
    private BangBangLogic bangBangLogic;
    private PersonShopParams personShopParams;

    /**
     * Checked before each add in onClick, so taps can never push the selection past 50 messages;
     * the dialog text repeats this number.
     */
    private static final int MAX_MSG_SELECT_LIMIT = 50;

    public WChatListViewAdapter(Context context, ListViewChatVV listView, IMMessageListener messageListener, MoreActionListener moreActionListener) {
        this.context = context;
        this.listView = listView;
        this.messageListener = messageListener;
        this.moreActionListener = moreActionListener;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contactInfoMap = new HashMap<>();
    }

    /**
     * The quick-reply icon is only made visible for text messages on the left side (neither right
     * nor middle view type), and only when the list's role is the shop KF role or the shop entry
     * is enabled. The icon's tag holds the item view, so onClick can reach its message. The AI
     * icon is shown or hidden only for right-side rows, and only when the shop entry is enabled.
     */
    private void updateMsgExtras(IMMessageView mv, MsgViewHolder holder, int position) {
        if (mv instanceof IMTextMsgView && !MessageStrategy.isRightViewType(getItemViewType(position)) && !MessageStrategy.isMiddleViewType(getItemViewType(position))) {
            if (this.listView.getRole() == Gmacs.RoleType.SHOP_KF_ROLE.getRoleType() || isShopEntryEnabled()) {
                holder.quickReplyIcon.setOnClickListener(this);
                holder.quickReplyIcon.setTag(mv);
                holder.quickReplyIcon.setVisibility(View.VISIBLE);
            }
        }
        if (isShopEntryEnabled() && MessageStrategy.isRightViewType(getItemViewType(position))) {
            if (mv.isAIMsg()) {
                holder.aiSignalIcon.setVisibility(View.VISIBLE);
            } else {
                holder.aiSignalIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a one-button hint dialog whose confirm button just dismisses it; called when a tap
     * would select more than MAX_MSG_SELECT_LIMIT messages.
     */
    private void showSelectLimitDialog() {
        final GmacsHintDialog dialog = new GmacsHintDialog(context, GmacsHintDialog.ButtonMode.ONLY_RIGHT, "最多可选择50条消息");
        dialog.show();
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Protected so a subclass can supply its own placeholder; updateOtherHead uses it as both the
     * default and the error image of the left avatar.
     */
    protected int getDefaultAvatarResId() {
        return R.drawable.gmacs_ic_default_avatar;
    }

    /**
     * Reads the sender straight from the wrapped message; updateOtherHead uses it for the name,
     * the avatar and the avatar's click tag.
     */
    protected Message.MessageUserInfo getSenderInfo(int position) {
        return listView.getItem(position).getMessage().mSenderInfo;
    }

    protected int getErrorAvatarResId() {
        return R.drawable.gmacs_ic_default_avatar;
    }

    public int getCount() {
        return listView.getCount();
    }

    /**
     * The type comes from MessageStrategy for the wrapped message; together with getViewTypeCount
     * it lets ListView hand back only a recycled row of the same layout family.
     */
    @Override
    public int getItemViewType(int position) {
        return MessageStrategy.getViewType(listView.getItem(position).getMessage());
    }

    /**
     * Copies the set and sorts it by BatchForwardMsgModel's natural order, so callers get a stable
     * sequence. This relies on multi-select mode being on, because selectedMsgs is null otherwise.
     */
    public List<BatchForwardMsgModel> getMultiSelectedMsgs() {
        List<BatchForwardMsgModel> result = new ArrayList<>(selectedMsgs);
        Collections.sort(result);
        return result;
    }

    /**
     * Builds a row or reuses one, then runs the same binding steps for both. The binding order
     * matters: the content view gets the contact map, position and data before send status is
     * drawn. The avatar, time, read label, extras and checkbox are bound last, from the holder.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        Message message = ((MessageExtend) listView.getItem(position)).getMessage();
        IMMessage imMessage = message.getMsgContent();
        MsgViewHolder holder;
        int viewType = getItemViewType(position);
        IMMessageView mv;

        View rootView;
        // Rows whose content show type is universal_card2 are always freshly inflated, even when a
        // recycled view is offered.
        if (convertView == null || message.getMsgContent().getShowType().equals("universal_card2")) {
            // One-element array used as an out-parameter, so inflateItemLayout can return the row
            // view and also report the widest allowed content width.
            int[] maxWidth = new int[1];
            // The default view type gets a hidden, empty TextView as a placeholder, so such
            // messages take no space in the list.
            if (viewType == MessageStrategy.defaultViewType) {
                View mview = new TextView(context);
                mview.setVisibility(View.GONE);
                return mview;
            }
            // Chooses the left, right or middle container for the type and fills maxWidth[0] to
            // match.
            rootView = inflateItemLayout(viewType, parent, maxWidth);

            // Some of these lookups can be null depending on the container layout, which is why
            // later code checks leftHeadView, rightHeadView, checkBox and checkLayout before use.
            holder = new MsgViewHolder();
            holder.timeView = (TextView) rootView.findViewById(R.id.time);
            holder.contentItem = (ViewGroup) rootView.findViewById(R.id.content_item);
            holder.leftHeadView = (NetworkImageView) rootView.findViewById(R.id.left_head);
            holder.rightHeadView = (NetworkImageView) rootView.findViewById(R.id.right_head);
            holder.leftNameView = (TextView) rootView.findViewById(R.id.left_name);
            holder.sendProgress = (ProgressBar) rootView.findViewById(R.id.send_progress);
            holder.sendFailedIcon = (ImageView) rootView.findViewById(R.id.send_failed);
            holder.otherShowedStatus = (TextView) rootView.findViewById(R.id.other_showed_status);
            holder.quickReplyIcon = (ImageView) rootView.findViewById(R.id.quick_reply_reminder);
            holder.aiSignalIcon = (ImageView) rootView.findViewById(R.id.ia_signal);
            holder.titleItem = (ViewGroup) rootView.findViewById(R.id.list_post_title_item);
            holder.checkLayout = (ViewGroup) rootView.findViewById(R.id.message_check_layout);
            holder.checkBox = (CheckBox) rootView.findViewById(R.id.message_check);
            rootView.setTag(holder);

            // The factory picks the content view class from the message. Listeners are attached
            // before createIMView, so the view has them while it builds its layout.
            mv = viewFactory.createItemView(imMessage);
            if (messageListener != null) {
                mv.setMessageListener(messageListener);
            }
            if (moreActionListener != null) {
                mv.setMoreActionListener(moreActionListener);
            }
            mv.createIMView(holder.contentItem, layoutInflater, maxWidth[0], imMessage.message.isSentBySelf, listView, viewType);
            // Stores the content view on contentItem so a recycled row can get it back without
            // creating it again.
            holder.contentItem.setTag(mv);

            if (holder.leftHeadView != null) {
                // Avatar click and long-click handlers are only wired when the message's role for
                // the current user is not the shop KF role; otherwise the left avatar gets no
                // handlers here.
                if (message.getRole(listView.getSelfId(), listView.getSelfSource()) != Gmacs.RoleType.SHOP_KF_ROLE.getRoleType()) {
                    if (leftAvatarClickListener != null) {
                        holder.leftHeadView.setOnClickListener(leftAvatarClickListener);
                    } else {
                        holder.leftHeadView.setOnClickListener(this);
                    }

                    if (leftAvatarLongClickListener != null) {
                        holder.leftHeadView.setOnLongClickListener(leftAvatarLongClickListener);
                    } else {
                        holder.leftHeadView.setOnLongClickListener(this);
                    }
                    // Turns off the vibration that would otherwise come with the long press
                    // handled by onLongClick.
                    holder.leftHeadView.setHapticFeedbackEnabled(false);
                }
            }

            if (holder.rightHeadView != null) {
                if (rightAvatarClickListener != null) {
                    holder.rightHeadView.setOnClickListener(rightAvatarClickListener);
                } else {
                    holder.rightHeadView.setOnClickListener(this);
                }

            }

            // A tap on the title item toggles selection in onClick while multi-select mode is on;
            // onClick reads the holder from this view's tag.
            holder.titleItem.setOnClickListener(this);
        } else {
            // A recycled placeholder for the default type is returned unchanged, since it has no
            // holder to bind.
            if (viewType == MessageStrategy.defaultViewType) {
                return convertView;
            }
            holder = (MsgViewHolder) convertView.getTag();
            mv = (IMMessageView) holder.contentItem.getTag();
            rootView = convertView;
        }

        mv.setDefaultContactExpandData(contactInfoMap);
        mv.setPosition(position);
        mv.setDataForView(imMessage);
        mv.updateUIBySendStatus(holder.sendFailedIcon, holder.sendProgress);

        // Re-tags both views on every bind, so refreshItemView and updateOtherShowedStatus always
        // find the holder and content view of the current row.
        rootView.setTag(holder);
        holder.contentItem.setTag(mv);

        // The position stored here is how onClick finds the message for a tapped row in
        // multi-select mode.
        if (holder.checkBox != null) {
            holder.checkBox.setTag(position);
        }

        bindHeadByType(holder, position, viewType);

        updateTimeText(holder, position);

        updateReadStatus(message, holder);

        updateMsgExtras(mv, holder, position);

        updateSelectState(holder);
        return rootView;
    }

    @Override
    public int getViewTypeCount() {
        return MessageStrategy.getViewTypeCount();
    }

    @Override
    public long getItemId(int position) {
        // Returns the position itself, so an item's id changes whenever rows are inserted above
        // it.
        return position;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.right_head) {
            try {
                Intent intent = new Intent(context, Class.forName(GmacsUiUtil.getContactDetailActivityClassName()));
                intent.putExtra("userId", listView.getWChatClient().getUserId());
                intent.putExtra("userSource", listView.getWChatClient().getSource());
                intent.putExtra("talkType", Gmacs.TalkType.TALKTYPE_NORMAL.getValue());
                context.startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.left_head) {
            Object tag = v.getTag(R.id.left_head);
            if (tag instanceof Message.MessageUserInfo) {
                Message.MessageUserInfo senderInfo = (Message.MessageUserInfo) tag;
                try {
                    Intent intent = new Intent(context, Class.forName(GmacsUiUtil.getContactDetailActivityClassName()));
                    intent.putExtra("userId", senderInfo.mUserId);
                    intent.putExtra("userSource", senderInfo.mUserSource);
                    intent.putExtra("talkType", Gmacs.TalkType.TALKTYPE_NORMAL.getValue());
                    context.startActivity(intent);
                } catch (ClassNotFoundException e) {
                }
            }
        } else if (v.getId() == R.id.quick_reply_reminder) {
            IMMessageView mv = (IMMessageView) v.getTag();
            // The item view was stored in the icon's tag by updateMsgExtras; messageListener is
            // not null-checked on this path.
            messageListener.onQuickReply(mv.getIMMessage());
        } else if (v.getId() == R.id.list_post_title_item && checkBoxVisible) {
            MsgViewHolder selectHolder = (MsgViewHolder) v.getTag();
            if (selectHolder.checkBox != null) {
                int position = (Integer) selectHolder.checkBox.getTag();
                // A new model is built for each tap, so removal from the HashSet depends on how
                // BatchForwardMsgModel's equality matches models of the same message. For example,
                // with 50 messages already selected, tapping an unchecked row shows the limit
                // dialog and leaves both sets and the checkbox unchanged.
                BatchForwardMsgModel msgModel = buildForwardModel(listView.getItem(position).getMessage());
                if (selectHolder.checkBox.isChecked()) {
                    selectHolder.checkBox.setChecked(false);
                    selectedMsgs.remove(msgModel);
                    selectedLocalIds.remove(msgModel.getMessage().mLocalId);
                } else {
                    if (selectedMsgs.size() < MAX_MSG_SELECT_LIMIT) {
                        selectHolder.checkBox.setChecked(true);
                        selectedMsgs.add(msgModel);
                        selectedLocalIds.add(msgModel.getMessage().mLocalId);
                    } else {
                        showSelectLimitDialog();
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.left_head && Gmacs.TalkType.TALKTYPE_GROUP.getValue() == listView.getTalkType()) {
            Object tag = v.getTag(R.id.left_head);
            if (tag instanceof Message.MessageUserInfo) {
                Message.MessageUserInfo senderInfo = (Message.MessageUserInfo) tag;
                GroupMember groupMember = listView.getGroupMember(senderInfo.mUserId, senderInfo.mUserSource);
                if (groupMember != null) {
                    if (messageListener != null) {
                        messageListener.insertAtText(groupMember);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Turning the mode on replaces both sets with new ones that already hold the given message, so
     * selection starts at one. Turning it off clears and drops them, which expects the mode to
     * have been on. notifyDataSetChanged rebinds every row so updateSelectState shows or hides the
     * checkboxes.
     */
    public void setMsgCheckBoxVisible(Message message, boolean visible) {
        checkBoxVisible = visible;

        if (visible) {
            BatchForwardMsgModel msgModel = buildForwardModel(message);
            selectedMsgs = new HashSet<>();
            selectedLocalIds = new HashSet<>();
            selectedMsgs.add(msgModel);
            selectedLocalIds.add(msgModel.getMessage().mLocalId);
        } else {
            selectedMsgs.clear();
            selectedLocalIds.clear();
            selectedMsgs = null;
            selectedLocalIds = null;
        }

        notifyDataSetChanged();
    }

    /**
     * These three listeners are only attached when a row is first inflated in getView, so they
     * must be set before rows are built to affect all rows.
     */
    public void setOnLeftAvatarClickListener(View.OnClickListener listener) {
        leftAvatarClickListener = listener;
    }

    public void setOnLeftAvatarLongClickListener(View.OnLongClickListener listener) {
        leftAvatarLongClickListener = listener;
    }

    public void setOnRightAvatarClickListener(View.OnClickListener listener) {
        rightAvatarClickListener = listener;
    }

    /**
     * Refreshes only the read label of an already bound row, without rebinding its content.
     */
    public void updateOtherShowedStatus(View itemView, Message message) {
        if (itemView.getTag() instanceof MsgViewHolder) {
            MsgViewHolder holder = (MsgViewHolder) itemView.getTag();
            updateReadStatus(message, holder);
        }
    }

    /**
     * Caches the child views of one row so rebinding avoids findViewById; any field may be null
     * when the inflated layout lacks that view.
     */
    protected class MsgViewHolder {
        public TextView timeView;
        public ViewGroup contentItem;
        public NetworkImageView leftHeadView;
        public NetworkImageView rightHeadView;
        public TextView leftNameView;
        public ProgressBar sendProgress;
        public ImageView sendFailedIcon;
        public TextView otherShowedStatus;
        public ImageView quickReplyIcon;
        public ImageView aiSignalIcon;
        public ViewGroup checkLayout;
        public CheckBox checkBox;
        public ViewGroup titleItem;
    }

    @Override
    public MessageWrapper getItem(int position) {
        return listView.getItem(position);
    }

    /**
     * The label compares the message with the one before it, and position 0 passes null as the
     * previous message. An empty result hides the time view rather than showing a blank line.
     */
    private void updateTimeText(MsgViewHolder holder, int position) {
        if (holder == null || holder.timeView == null) {
            return;
        }
        MessageExtend messageExtend = (MessageExtend) listView.getItem(position);
        // the formatted time is computed once and cached on the message
        if (messageExtend.text == null) {
            MessageExtend preMessage = null;
            if (position - 1 >= 0) {
                preMessage = (MessageExtend) listView.getItem(position - 1);
            }
            messageExtend.text = MessageStrategy.messageTimeFormat(messageExtend, preMessage);
        }
        if (TextUtils.isEmpty(messageExtend.text)) {
            holder.timeView.setVisibility(View.GONE);
        } else {
            holder.timeView.setVisibility(View.VISIBLE);
            holder.timeView.setText(messageExtend.text);
        }
    }

    /**
     * True only when shop params exist with shop ability, the talk is a normal one-to-one talk and
     * the list's role is the other-role type. If the params lookup returns null, it is tried again
     * on the next call.
     */
    private boolean isShopEntryEnabled() {
        if (bangBangLogic == null) {
            bangBangLogic = new BangBangLogic(listView.getWChatClient());
        }
        if (personShopParams == null) {
            personShopParams = bangBangLogic.getPersonShopParams();
        }
        return (personShopParams != null && personShopParams.hasShopAbility())
                && Gmacs.TalkType.TALKTYPE_NORMAL.getValue() == listView.getTalkType()
                && listView.getRole() == Gmacs.RoleType.OTHER_ROLE.getRoleType();
    }

    /**
     * In an anonymous talk only the anonymous placeholder is set as default, with no error image;
     * otherwise the default avatar serves as both default and error image. Does nothing if the
     * self user info is missing.
     */
    private void updateSelfAvatar(MsgViewHolder holder) {
        if (holder == null || holder.rightHeadView == null || listView.getSelfUserInfo() == null) {
            return;
        }
        if (listView.isAnonymousTalk()) {
            holder.rightHeadView.setDefaultImageResId(R.drawable.gmacs_ic_anonymous_chat_avatar)
                    .setImageUrl(ImageUtil.makeUpUrl(listView.getSelfUserInfo().avatar, NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));
        } else {
            holder.rightHeadView.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
                    .setErrorImageResId(R.drawable.gmacs_ic_default_avatar)
                    .setImageUrl(ImageUtil.makeUpUrl(listView.getSelfUserInfo().avatar, NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));
        }
    }

    /**
     * Middle rows may span the screen minus the notice margins. Left and right rows use the same
     * formula: screen width minus twice the sum of avatar size and content margin, minus the
     * failed-icon margin, sending-icon size and corner size. For example, a 1080 screen with
     * avatar 120, margin 30, failed margin 20, icon 40 and corner 10 gives 1080 − 300 − 20 − 40 −
     * 10 = 710.
     */
    private View inflateItemLayout(int viewType, ViewGroup parent, int[] maxWidth) {
        View rootView;
        if (MessageStrategy.isMiddleViewType(viewType)) {
            rootView = layoutInflater.inflate(R.layout.gmacs_adapter_msg_container_notice, parent, false);
            maxWidth[0] = UIKitEnvi.screenWidth - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_notice_margin_right)
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_notice_margin_left);
        } else if (MessageStrategy.isRightViewType(viewType)) {
            rootView = layoutInflater.inflate(R.layout.gmacs_adapter_msg_container_right, parent, false);
            maxWidth[0] = UIKitEnvi.screenWidth
                    - (parent.getResources().getDimensionPixelOffset(R.dimen.avatar_chat) + parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_content_item_margin_right)) * 2
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_send_failed_margin_right)
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_sending_icon_size)
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_corner_size);
        } else {
            rootView = layoutInflater.inflate(R.layout.gmacs_adapter_msg_container_left, parent, false);
            maxWidth[0] = UIKitEnvi.screenWidth
                    - (parent.getResources().getDimensionPixelOffset(R.dimen.avatar_chat) + parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_content_item_margin_right)) * 2
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_send_failed_margin_right)
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_sending_icon_size)
                    - parent.getResources().getDimensionPixelOffset(R.dimen.im_chat_corner_size);
        }
        return rootView;
    }

    /**
     * Right rows show the current user's avatar and left rows the other party's; middle rows
     * (notices) have no avatar to bind.
     */
    private void bindHeadByType(MsgViewHolder holder, int position, int viewType) {
        if (MessageStrategy.isRightViewType(viewType)) {
            updateSelfAvatar(holder);
        } else {
            if (!MessageStrategy.isMiddleViewType(viewType)) {
                updateOtherHead(holder, position);
            }
        }
    }

    /**
     * The sender name has three sources. For your own messages it is your name. In group talks it
     * is the group member's name, left empty when the member is not found. Otherwise it is the
     * other user's name, left empty when that info is missing.
     */
    private BatchForwardMsgModel buildForwardModel(Message message) {
        BatchForwardMsgModel msgModel = new BatchForwardMsgModel(message);
        String senderName = "";
        if (message.isSentBySelf) {
            senderName = listView.getSelfUserInfo().getName();
        } else if (TalkType.isGroupTalk(message)) {
            Message.MessageUserInfo sender = message.mSenderInfo;
            GroupMember groupMember = listView.getGroupMember(sender.mUserId, sender.mUserSource);
            if (groupMember != null) {
                senderName = groupMember.getName();
            }
        } else {
            if (listView.getOtherUserInfo() != null) {
                senderName = listView.getOtherUserInfo().getName();
            }
        }
        msgModel.setSenderName(senderName);
        return msgModel;
    }

    /**
     * Rebinds an existing row in place for the given position, animating the send status. It
     * leaves the time label, extra icons and checkbox as they are, and skips views without a
     * holder or content view.
     */
    void refreshItemView(int position, View itemView) {
        Object object = itemView.getTag();
        if (object instanceof MsgViewHolder) {
            MsgViewHolder holder = (MsgViewHolder) object;
            IMMessageView contentView = (IMMessageView) holder.contentItem.getTag();
            if (contentView != null) {
                MessageWrapper messageWrapper = getItem(position);
                if (messageWrapper != null) {
                    Message messageExtend = messageWrapper.getMessage();
                    contentView.setDataForView(messageExtend.getMsgContent());
                    contentView.updateUIBySendStatusWithAnimation(messageExtend.getMsgContent(), holder.sendFailedIcon, holder.sendProgress);
                    updateReadStatus(messageExtend, holder);
                    bindHeadByType(holder, position, getItemViewType(position));
                }
            }
        }
    }

    /**
     * The read label shows only outside group chats, once the other side's last seen message id is
     * known (above −1), and only for successfully sent messages. With a last seen id of 100,
     * message 101 is labelled unread and message 100 read, each in its own color.
     */
    private void updateReadStatus(@NonNull Message message, MsgViewHolder holder) {
        if (holder != null && holder.otherShowedStatus != null) {
            if (Gmacs.TalkType.TALKTYPE_GROUP.getValue() != listView.getTalkType() && listView.getOtherShowedLastMsgId() > -1 && message.isMsgSendSuccess()) {
                holder.otherShowedStatus.setVisibility(View.VISIBLE);
                if (message.mMsgId > listView.getOtherShowedLastMsgId()) {
                    holder.otherShowedStatus.setText("未读");
                    holder.otherShowedStatus.setTextColor(0xffee8656);
                } else {
                    holder.otherShowedStatus.setText("已读");
                    holder.otherShowedStatus.setTextColor(0xff9b9b9b);
                }
            } else {
                holder.otherShowedStatus.setVisibility(View.GONE);
            }
            // For this one other-party id the label is hidden whatever the checks above decided.
            if (TextUtils.equals("wjzs10000", listView.getOtherId())) {
                holder.otherShowedStatus.setVisibility(View.GONE);
            }
        }
    }



    /**
     * In group chats the sender's name is shown, with the default user name string when the member
     * is unknown or has no display name, and the avatar comes from the member record. In other
     * chats the name is hidden and the other user's avatar is used. The sender is tagged under the
     * R.id.left_head key for onClick and onLongClick. Anonymous talks set only the anonymous
     * placeholder and load no URL.
     */
    private void updateOtherHead(MsgViewHolder holder, int position) {
        if (holder == null || holder.leftHeadView == null || holder.leftNameView == null) {
            return;
        }
        String avatar = "";
        String displayName = "";
        Message.MessageUserInfo senderInfo = getSenderInfo(position);
        if (Gmacs.TalkType.TALKTYPE_GROUP.getValue() == listView.getTalkType()) {//群聊显示发送者昵称
            GroupMember groupMember = listView.getGroupMember(senderInfo.mUserId, senderInfo.mUserSource);
            if (groupMember != null) {
                avatar = groupMember.getAvatar();
                displayName = groupMember.getNameToShow();
            }
            if (TextUtils.isEmpty(displayName)) {
                holder.leftNameView.setText(context.getResources().getString(R.string.default_user_name));
            } else {
                holder.leftNameView.setText(displayName);
            }
            holder.leftNameView.setVisibility(View.VISIBLE);
        } else {
            if (listView.getOtherUserInfo() != null) {
                avatar = listView.getOtherUserInfo().getAvatar();
            }
            holder.leftNameView.setVisibility(View.GONE);
        }

        holder.leftHeadView.setTag(R.id.left_head, senderInfo);
        if (listView.isAnonymousTalk()) {
            holder.leftHeadView.setDefaultImageResId(R.drawable.gmacs_ic_anonymous_chat_avatar);
        } else {
            holder.leftHeadView.setDefaultImageResId(getDefaultAvatarResId())
                    .setErrorImageResId(getDefaultAvatarResId())
                    .setImageUrl(ImageUtil.makeUpUrl(avatar, NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));
        }
    }

    /**
     * The checkbox state is rebuilt from selectedLocalIds on every bind, because recycled rows
     * keep the previous message's check state. A row without a content view is matched with local
     * id −1.
     */
    private void updateSelectState(MsgViewHolder holder) {
        if (holder.checkLayout != null) {
            IMMessageView contentView = (IMMessageView) holder.contentItem.getTag();
            if (selectedLocalIds != null && selectedLocalIds.size() > 0) {
                Long localId = contentView != null ? contentView.getIMMessage().message.mLocalId : -1L;
                holder.checkBox.setChecked(selectedLocalIds.contains(localId));
            } else {
                holder.checkBox.setChecked(false);
            }
            MessageContentLayout layout = (MessageContentLayout) holder.titleItem;
            IMMessage imMessage = contentView.getIMMessage();
            String showType = imMessage.getShowType();
            // Tips, operation and auth tips, modified-message notices and friend requests never
            // show a checkbox, even in multi-select mode.
            if (TextUtils.equals(showType, "tip")
                    || TextUtils.equals(showType, "operation_tip")
                    || TextUtils.equals(showType, "auth_tip")
                    || TextUtils.equals(showType, "modify_msg")
                    || TextUtils.equals(showType, "req_friend")) {
                holder.checkLayout.setVisibility(View.GONE);
                layout.setMsgCheckBoxVisible(false);
            } else {
                holder.checkLayout.setVisibility(checkBoxVisible ? View.VISIBLE : View.GONE);
                layout.setMsgCheckBoxVisible(checkBoxVisible);
            }
        }
    }
}
