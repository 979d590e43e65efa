/*
 * Binds a conversation list backed by TalkVV to a RecyclerView, drawing each row from one shared
 * item layout. onCreateViewHolder inflates the row, caches its child views in a ViewHolder and
 * attaches the click handlers once. onBindViewHolder then asks talkVV for the item at the position
 * and fills the row in one of two ways: a full conversation row for TalkExtend items, or a
 * text-only row for BusinessTalk items. Because holders are recycled, each branch sets the
 * visibility of every view it governs. Clicks and long clicks go to an optional
 * OnItemClickListener, which can be set at any time.
 */
package com.android.gmacs.conversation.view;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;
import com.android.gmacs.conversation.business.BusinessTalk;
import com.android.gmacs.conversation.business.TalkExtend;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.parse.talk.TalkType;
import com.dortefen.wchat.logic.talk.vm.ITalk;
import com.dortefen.wchat.logic.talk.vv.TalkVV;

public class ConversationRecyclerAdapter extends RecyclerView.Adapter {

    /**
     * Supplies both the item count and the items, and adapter positions are passed to it
     * unchanged, so getItemCount and binding must see the same data.
     */
    private TalkVV talkVV;
    /**
     * Read when a click happens, not when the handlers are attached, so setting or replacing it
     * after rows exist still takes effect; null means clicks are ignored and long clicks are not
     * consumed.
     */
    private OnItemClickListener itemClickListener;

    public ConversationRecyclerAdapter(TalkVV dialogVV) {
        this.talkVV = dialogVV;
    }

    /**
     * Returns the same drawable whatever the gender. It is protected so a subclass can choose by
     * gender, and one-to-one rows use it for both the default image and the error image.
     */
    protected int getDefaultAvatarRes(int gender) {
        return R.drawable.gmacs_ic_default_avatar;
    }

    /**
     * Called once per holder from onCreateViewHolder. The position is looked up with
     * getAdapterPosition at click time, so a recycled or moved row reports where it is now; after
     * removal it can be RecyclerView.NO_POSITION, which is passed on unchanged.
     */
    protected void bindItemClickListeners(ViewGroup parent, final ViewHolder viewHolder, int viewType) {
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != itemClickListener) {
                    int position = viewHolder.getAdapterPosition();
                    itemClickListener.onItemClick(v, viewHolder, position);
                }
            }
        });
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != itemClickListener) {
                    int position = viewHolder.getAdapterPosition();
                    return itemClickListener.onItemLongClick(v, viewHolder, position);
                }
                // Returning false tells the view the long click was not handled, so its normal
                // handling continues.
                return false;
            }
        });
    }

    /**
     * Delegates to talkVV, as getItemCount does, so callers such as click listeners read the same
     * data the rows were bound from.
     */
    public ITalk getItem(int position) {
        return talkVV.getItem(position);
    }

    @Override
    public int getItemCount() {
        return talkVV.getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // Only TalkExtend and BusinessTalk items are drawn; an item of any other type leaves the
        // recycled views as they were.
        ITalk vitem = talkVV.getItem(position);
        //会话
        if (vitem instanceof TalkExtend) {
            TalkExtend dialogItem = (TalkExtend)vitem;
            Talk talk = dialogItem.getTalk();
            String talkName = dialogItem.getTalkOtherName();
            // Group rows use the group icon as both default and error image. When there is no
            // single avatar and the other-party info is a Group, the list from getAvatarUrls is
            // shown; otherwise the single avatar URL is used, and it may be empty.
            if (TalkType.isGroupTalk(talk)) {
                viewHolder.avatarView
                        .setDefaultImageResId(R.drawable.gmacs_ic_groups_entry)
                        .setErrorImageResId(R.drawable.gmacs_ic_groups_entry);
                if (TextUtils.isEmpty(dialogItem.getAvatar())) {
                    if (talk.mTalkOtherUserInfo instanceof Group)
                        viewHolder.avatarView.setImageUrls(dialogItem.getAvatarUrls());
                    else
                        viewHolder.avatarView.setImageUrl(dialogItem.getAvatar());
                } else {
                    viewHolder.avatarView.setImageUrl(dialogItem.getAvatar());
                }
            } else if (talkVV.enableSplitTalk() && TalkType.isAnonymousTalk(talk) && !talkVV.isStartAnonymousTalksPage()) {
                // Anonymous talks get the anonymous default image, an empty URL and a fixed
                // display name. This holds only when talkVV enables split talks and the current
                // page is not the anonymous talks page; there they fall through to the one-to-one
                // branch.
                viewHolder.avatarView.setDefaultImageResId(R.drawable.gmacs_ic_anonymous_avatar)
                        .setImageUrl("");
                talkName = "游客留言";
            } else {
                // One-to-one rows take their default and error images from getDefaultAvatarRes,
                // given the other party's gender.
                viewHolder.avatarView.setDefaultImageResId(getDefaultAvatarRes(talk.getOtherGender()))
                        .setErrorImageResId(getDefaultAvatarRes(talk.getOtherGender()))
                        .setImageUrl(dialogItem.getAvatar());
            }
            viewHolder.avatarView.setVisibility(View.VISIBLE);

            //消息发送状态
            int iconResId = getMsgStatusIconRes(talk);
            // -1 is the no-icon value from getMsgStatusIconRes, so the view is removed from layout
            // instead of still showing a recycled icon.
            if (iconResId != -1) {
                viewHolder.msgStatusView.setVisibility(View.VISIBLE);
                viewHolder.msgStatusView.setImageResource(iconResId);
            } else {
                viewHolder.msgStatusView.setVisibility(View.GONE);
            }
            //消息内容
            viewHolder.msgTextView.setText(dialogItem.getLastMessageStyle());
            viewHolder.msgTextView.setVisibility(View.VISIBLE);
            //消息时间
            viewHolder.timeView.setText(dialogItem.getUpdateTimeStyle());
            viewHolder.timeView.setVisibility(View.VISIBLE);
            //会话名称
            viewHolder.nameView.setText(talkName);
            viewHolder.nameView.setVisibility(View.VISIBLE);
            //消息数量与免打扰
            if (talk.isSilent()) {
                // A muted talk hides the count badge and shows only a dot when anything is unread.
                // An unmuted talk makes both silent views INVISIBLE, which keeps their space, and
                // shows the count.
                viewHolder.silentView.setVisibility(View.VISIBLE);
                viewHolder.countView.setVisibility(View.GONE);
                //有新的消息，
                if (talk.mNoReadMsgCount> 0 ) {
                    viewHolder.silentDotView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.silentDotView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.silentView.setVisibility(View.INVISIBLE);
                viewHolder.silentDotView.setVisibility(View.INVISIBLE);
                long newCount = talk.mNoReadMsgCount;
                // Counts above 99 become "99+" in a smaller 8dip font; for example 150 shows
                // "99+", 7 shows "7" at 11dip, and 0 or below hides the badge. The size is set in
                // each visible case because the TextView is recycled.
                if (newCount > 99) {
                    viewHolder.countView.setText("99+");
                    viewHolder.countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                    viewHolder.countView.setVisibility(View.VISIBLE);
                } else if (newCount <= 0) {
                    viewHolder.countView.setVisibility(View.GONE);
                } else {
                    viewHolder.countView.setText(String.valueOf(newCount));
                    viewHolder.countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                    viewHolder.countView.setVisibility(View.VISIBLE);
                }
            }
            // 置顶
            if (talk.isStickPost()) {
                // Both branches set a background so a recycled row never keeps the pinned
                // background.
                viewHolder.itemView.setBackgroundResource(R.drawable.gmacs_bg_conversation_list_item_stick_post);
            } else {
                viewHolder.itemView.setBackgroundResource(R.drawable.gmacs_bg_conversation_list_item);
            }
            // 店铺标签
            ShopParams params = talk.mShopParams;
            // A shop source of exactly 9999 shows the shop tag and narrows the name to 10 ems with
            // an end ellipsis; otherwise the name may grow to 20 ems. A null mShopParams counts as
            // no tag.
            if (params != null && params.getShopSource() == 9999) {
                viewHolder.shopTagView.setVisibility(View.VISIBLE);
                viewHolder.nameView.setEllipsize(TextUtils.TruncateAt.END);
                viewHolder.nameView.setMaxEms(10);
            } else {
                viewHolder.shopTagView.setVisibility(View.GONE);
                viewHolder.nameView.setMaxEms(20);
            }
            // 业务文本
            viewHolder.businessView.setVisibility(View.GONE);

        } else if (vitem instanceof BusinessTalk) { //文本
            // A business row shows only the talkId text in businessView, with the pinned
            // background when stickPost is set, and hides every conversation view. The avatar is
            // INVISIBLE rather than GONE, so its space is kept.
            BusinessTalk businessTalk = (BusinessTalk)vitem;
            viewHolder.businessView.setText(businessTalk.talkId);
            if (businessTalk.stickPost) {
                viewHolder.itemView.setBackgroundResource(R.drawable.gmacs_bg_conversation_list_item_stick_post);
            } else {
                viewHolder.itemView.setBackgroundResource(R.drawable.gmacs_bg_conversation_list_item);
            }
            viewHolder.businessView.setVisibility(View.VISIBLE);
            //头像
            viewHolder.avatarView.setVisibility(View.INVISIBLE);
            //消息数量
            viewHolder.countView.setVisibility(View.GONE);
            //消息内容
            viewHolder.msgTextView.setVisibility(View.GONE);
            //消息发送状态
            viewHolder.msgStatusView.setVisibility(View.GONE);
            //消息时间
            viewHolder.timeView.setVisibility(View.GONE);
            //会话名称
            viewHolder.nameView.setVisibility(View.GONE);
            // 店铺标签
            viewHolder.shopTagView.setVisibility(View.GONE);
            //消息数量与免打扰
            viewHolder.silentView.setVisibility(View.GONE);
            viewHolder.silentDotView.setVisibility(View.GONE);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while passing the parent
        // still applies its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gmacs_conversation_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        //item布局
        viewHolder.layoutView = view.findViewById(R.id.rl_conversation_list_item_layout);
        //选中按钮
        viewHolder.selectView = view.findViewById(R.id.iv_select);
        //头像
        viewHolder.avatarView = view.findViewById(R.id.iv_avatar);
        //会话名称
        viewHolder.nameView = view.findViewById(R.id.tv_conversation_name);
        //消息状态
        viewHolder.msgStatusView = view.findViewById(R.id.iv_conversation_msg_status);
        //消息内容
        viewHolder.msgTextView = view.findViewById(R.id.tv_conversation_msg_text);
        //业务文本
        viewHolder.businessView = view.findViewById(R.id.tv_conversation_business);
        //店铺标签
        viewHolder.shopTagView = view.findViewById(R.id.tv_conversation_shop_tag);
        //消息时间
        viewHolder.timeView = view.findViewById(R.id.tv_conversation_msg_time);
        //消息数量
        viewHolder.countView = view.findViewById(R.id.tv_conversation_msg_count);
        //免打扰提示
        viewHolder.silentView = view.findViewById(R.id.iv_silent);
        viewHolder.silentDotView = view.findViewById(R.id.iv_conversation_silent_msg_dot);
        // Handlers are attached once here, not in onBindViewHolder, because they resolve the
        // position at click time.
        bindItemClickListeners(parent,viewHolder,viewType);
        return viewHolder;
    }

    /**
     * May be called before or after rows are created; passing null stops forwarding clicks.
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * 根据消息状态，获取状态图标
     *
     * @param talk talk
     * @return 图标资源id，无图标时为-1
     */
    private int getMsgStatusIconRes(Talk talk) {
        // A non-empty draft wins over any send state and gives no icon. Otherwise only a last
        // message sent by the current user can have an icon: the sending state is checked first,
        // then failure. A received message, a delivered one or no last message all return -1.
        int statusIconRes = -1;
        if (!TextUtils.isEmpty(talk.mDraftBoxMsg)) {
            return statusIconRes;
        }
        if (talk.getLastMessage() != null) {
            if (talk.getLastMessage().isSentBySelf) {
                if (talk.getLastMessage().isMsgSending()) {
                    statusIconRes = R.drawable.gmacs_ic_msg_sending_state;
                } else if (talk.getLastMessage().isMsgSendFailed()) {
                    statusIconRes = R.drawable.gmacs_ic_msg_sended_failed;
                }
            }
        }
        return statusIconRes;
    }

    /**
     * Holds the child views found in onCreateViewHolder so binding avoids repeated lookups; the
     * public fields are assigned by the adapter, not by the constructor.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        public RelativeLayout layoutView;
        public ImageView selectView;
        public NetworkImageView avatarView;
        public TextView nameView;
        public ImageView msgStatusView;
        public TextView msgTextView;
        public TextView businessView;
        public TextView shopTagView;
        public TextView timeView;
        public TextView countView;
        public ImageView silentView;
        public ImageView silentDotView;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * onItemLongClick's result is returned from the long-click handler, so returning true consumes
     * the event; the position comes from getAdapterPosition at click time.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, RecyclerView.ViewHolder holder, int position);
        boolean onItemLongClick(View v, RecyclerView.ViewHolder holder, int position);
    }
}
