/*
 * Adapts the message list held by RecyclerViewChatVV into chat rows for a RecyclerView: left,
 * right and centred bubbles, timestamps, avatars, read receipts and a multi-select mode for batch
 * forwarding. onCreateViewHolder inflates a container layout for the view type, measures the
 * bubble width and has the view factory build an IMMessageView, which it stores in the content
 * container's tag. onBindViewHolder later takes that view back out to fill content, status,
 * avatar, time and checkbox state. setMsgCheckBoxVisible turns multi-select on or off, onClick
 * toggles single rows within the 50-message cap, and getMultiSelectMsg returns the result.
 */
package com.wb.college.imimpl.kit.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.gmacs.R
import com.android.gmacs.bean.BatchForwardMsgModel
import com.android.gmacs.chat.business.MessageExtend
import com.android.gmacs.chat.business.MessageStrategy
import com.android.gmacs.chat.view.IMMessageListener
import com.android.gmacs.chat.view.card.IMMessageView
import com.android.gmacs.chat.view.widget.MessageContentLayout
import com.android.gmacs.chat.view.widget.MoreActionListener
import com.android.gmacs.utils.ImageUtil
import com.android.gmacs.utils.UIKitEnvi
import com.android.gmacs.widget.GmacsHintDialog
import com.android.gmacs.widget.NetworkImageView
import com.common.gmacs.core.Gmacs
import com.common.gmacs.parse.contact.GroupMember
import com.common.gmacs.parse.message.Message
import com.common.gmacs.parse.talk.TalkType
import com.wb.college.imimpl.kit.widget.IIMViewFactory
import com.wb.college.imimpl.kit.widget.WChatViewFactory
import com.dortefen.wchat.logic.chat.vm.MessageWrapper
import com.dortefen.wchat.logic.chat.vv.RecyclerViewChatVV
import com.dortefen.wchat.logic.user.UserInfoCacheLogic

/**
 * 聊天会话模块聊天内容list适配器
 */
class WChatViewAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    View.OnClickListener, View.OnLongClickListener {

    /**
     * True while the row checkboxes are shown; onBindViewHolder reads it for checkbox visibility,
     * and onClick toggles a selection only while it is set.
     */
    private var multiSelectMode = false
    /**
     * Chosen messages for batch forwarding. This set is kept in step with selectedLocalIds: every
     * add or remove on one is matched on the other.
     */
    private var selectedMessages = HashSet<BatchForwardMsgModel>()
    /**
     * Local ids of the chosen messages, so binding can tick a recycled row by id alone without
     * building a model.
     */
    private var selectedLocalIds = HashSet<Long>()

    /**
     * The lateinit fields are set only by the secondary constructor; an adapter built with the
     * empty primary constructor throws on first use of any of them.
     */
    private lateinit var mContext: Context
    private lateinit var mInflater: LayoutInflater
    private lateinit var mChatVV: RecyclerViewChatVV

    private lateinit var imViewFactory: IIMViewFactory
    private lateinit var mMessageListener: IMMessageListener
    private lateinit var mMoreActionListener: MoreActionListener

    constructor(
        context: Context,
        chatVV: RecyclerViewChatVV,
        messageListener: IMMessageListener,
        moreActionListener: MoreActionListener
    ) : this() {
        this.mContext = context
        this.mChatVV = chatVV
        this.mMessageListener = messageListener
        this.mMoreActionListener = moreActionListener
        this.mInflater = LayoutInflater.from(context)
        // Each adapter owns its own factory, which onCreateViewHolder uses to make one
        // IMMessageView per row.
        this.imViewFactory = WChatViewFactory()
    }

    /**
     * Loads the user's own avatar into the right-hand head view, falling back to the default
     * avatar while loading and on error; returns early when no own user info is available.
     */
    fun updateRightAvatar(holder: IMMsgViewHolder) {
        if (mChatVV.getSelfUserInfo() == null)
            return
        val selfUserInfo = mChatVV.getSelfUserInfo()
        if (holder.rightHead != null) {
            holder.rightHead?.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
                ?.setErrorImageResId(R.drawable.gmacs_ic_default_avatar)
                ?.setImageUrl(
                    ImageUtil.makeUpUrl(
                        selfUserInfo.avatar,
                        NetworkImageView.IMG_RESIZE,
                        NetworkImageView.IMG_RESIZE
                    )
                )
        }
    }

    /**
     * Reads straight from the view-model, so positions here match getItemCount and
     * getItemViewType.
     */
    fun getItem(position: Int): MessageWrapper {
        return mChatVV.getItem(position)
    }

    override fun getItemCount(): Int {
        return mChatVV.getCount()
    }

    /**
     * MessageStrategy maps each message to a view type that encodes side (left, right or middle)
     * and content type; onCreateViewHolder decodes both from it.
     */
    override fun getItemViewType(position: Int): Int {
        val messageWrapper = mChatVV.getItem<MessageWrapper>(position)
        val message: Message = messageWrapper.message
        return MessageStrategy.getViewType(message)
    }

    /**
     * Copies the selection into a list and sorts it by BatchForwardMsgModel's natural order, so
     * callers get a stable order regardless of HashSet iteration.
     */
    fun getMultiSelectMsg(): List<BatchForwardMsgModel> {
        val list = selectedMessages.toMutableList()
        list.sort()
        return list
    }

    /**
     * 绑定消息内容、头像、时间、已读状态及多选状态
     *
     * @param holder 要绑定数据的 ViewHolder
     * @param position 当前数据的下标
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Rows made for the default view type are IMNoTypeViewHolder and get no binding at all.
        if (holder is IMMsgViewHolder) {
            if (holder.listItem != null) {
                // onClick reads the holder back from this tag, so the tag must be set before any
                // click can arrive.
                holder.listItem!!.tag = holder
            }
            if (holder.checkMsg != null) {
                // Stores the adapter position on the checkbox; onClick uses it to find the
                // message. It is refreshed on every bind, so it follows recycling.
                holder.checkMsg!!.tag = position
            }

            val messageWrapper = mChatVV.getItem(position) as MessageExtend
            val message = messageWrapper.message
            val content = message.getMsgContent()
            // The IMMessageView was put in this tag by onCreateViewHolder; binding fails if a row
            // was created without one.
            val imMessageView = holder.contentItem.tag as IMMessageView
//            设置列表消息内容
            imMessageView.setDataForView(content)
            imMessageView.updateUIBySendStatus(holder.sendFailed, holder.sending)

            val viewType = holder.getItemViewType()

//            右边聊天样式显示自己的头像
            if (MessageStrategy.isRightViewType(viewType)) {
                updateRightAvatar(holder)
            }
//            左边聊天样式显示对方的头像，居中样式不显示头像
            else if (!MessageStrategy.isMiddleViewType(viewType)) {
                bindLeftHeader(holder, position)
            }

//            时间戳分割或显示
            val messageExtend = mChatVV.getItem(position) as MessageExtend
            // The time label is worked out once per message and cached in text: null means not yet
            // computed, and an empty string means no separator. The first row (position 0) has no
            // previous message, so preMsg stays null.
            if (messageExtend.text == null) {
                var preMsg: MessageExtend? = null
                val pos = position - 1
                if (pos >= 0)
                    preMsg = mChatVV.getItem(pos) as MessageExtend
                val msgTimeInfo: String? =
                    MessageStrategy.messageTimeFormat(messageExtend, preMsg)
                messageExtend.text = msgTimeInfo
            }
            // An empty cached label hides the time row, so rows where no separator is wanted take
            // no space.
            if (TextUtils.isEmpty(messageExtend.text)) {
                holder.time.visibility = View.GONE
            } else {
                holder.time.visibility = View.VISIBLE
                holder.time.text = messageExtend.text
            }

            updateReadStatus(message, holder)

            if (holder.contentItem.tag is IMMessageView) {
                val contentView = holder.contentItem.tag as IMMessageView
                // With nothing selected, every row is unticked without reading its message;
                // otherwise the tick follows whether the row's local id is in the selection.
                if (!selectedLocalIds.isEmpty()) {
                    val localId = contentView.getIMMessage().message.mLocalId
                    holder.checkMsg?.isChecked = selectedLocalIds.contains(localId)
                } else {
                    holder.checkMsg?.isChecked = false
                }

                if (holder.listItem is MessageContentLayout) {
                    val contentLayout = holder.listItem
                    val iimMessage = contentView.getIMMessage()
                    val showType = iimMessage.getShowType()
                    // Rows with these show types can never be selected, so their checkbox stays
                    // hidden even in multi-select mode.
                    if (TextUtils.equals(showType, "tip")
                        || TextUtils.equals(showType, "operation_tip")
                        || TextUtils.equals(showType, "auth_tip")
                        || TextUtils.equals(showType, "modify_msg")
                        || TextUtils.equals(showType, "req_friend")
                    ) {
                        holder.checkMsgLayout?.visibility = View.GONE
                        contentLayout.setMsgCheckBoxVisible(false)
                    } else {
                        holder.checkMsgLayout?.visibility =
                            if (multiSelectMode) View.VISIBLE else View.GONE
                        contentLayout.setMsgCheckBoxVisible(multiSelectMode)
                    }
                }
            }
            //在每次绑定数据的时候初始化item的点击事件
            holder.checkMsgLayout
            // The row click is sent to onClick, which acts only while multi-select mode is on.
            holder.listItem?.setOnClickListener(this)
        }
    }

    /**
     * Quick-reply clicks expect the clicked view's tag to hold an IMMessageView. Row clicks need
     * multi-select mode and the tags set in onBindViewHolder.
     */
    override fun onClick(v: View?) {
//        消息的快捷回复
        if (v!!.id == R.id.quick_reply_reminder) {
            mMessageListener.onQuickReply(
                (v.tag as IMMessageView).getIMMessage()
            )
        }
//        聊天消息多选时触发
        else if (v.id == R.id.list_post_title_item && multiSelectMode) {
            // The holder and position come from tags set during binding, not from the
            // RecyclerView, so the position is the one from the last bind.
            val holder = v.getTag() as IMMsgViewHolder
            if (holder.checkMsg != null) {
                val position = holder.checkMsg!!.tag as Int
                val messageWrapper = mChatVV.getItem<MessageWrapper>(position)
                val msg = messageWrapper.message

                val model = BatchForwardMsgModel(msg)
                // A fresh model is built on each click, so remove matches the stored entry through
                // BatchForwardMsgModel's equality.
                model.senderName = senderNameOf(msg)

                if (holder.checkMsg!!.isChecked) {
                    holder.checkMsg!!.isChecked = false
                    selectedMessages.remove(model)
                    selectedLocalIds.remove(model.message.mLocalId)
                } else {
                    // At most 50 messages can be chosen: with 49 selected the click adds the 50th,
                    // and at 50 it shows the hint dialog instead of ticking the box.
                    if (selectedMessages.size < 50) {
                        holder.checkMsg!!.isChecked = true
                        selectedMessages.add(model)
                        selectedLocalIds.add(model.message.mLocalId)
                    } else {
                        val hintDialog =
                            GmacsHintDialog(
                                mContext,
                                GmacsHintDialog.ButtonMode.ONLY_RIGHT,
                                "最多可选择50条消息"
                            )
                        hintDialog.show()
                        hintDialog.setConfirmListener(View.OnClickListener { hintDialog.dismiss() })
                    }
                }
            }
        }
    }

    /**
     * RecyclerView 在创建 ViewHolder 的时候被调用
     *
     * @param parent 当前 RecyclerView
     * @param viewType ViewHolder控件类型，用于区分每一个 item
     * @return 创建的 ViewHolder
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        // One-element array used as an out-parameter: inflateItemView writes the bubble width into
        // slot 0, which is then passed to createIMView.
        val integers = arrayOfNulls<Int>(1)
        for (i in 0..0)
            integers[i] = i
        // The default view type gets a bare TextView holder, which onBindViewHolder skips.
        if (viewType == MessageStrategy.defaultViewType) {
            val tv = TextView(mContext)
            return IMNoTypeViewHolder(tv)
        }

        val itemView = inflateItemView(viewType, parent, integers)
        val viewHolder: RecyclerView.ViewHolder = IMMsgViewHolder(itemView)
        if (viewHolder is IMMsgViewHolder) {
            // The content type decoded from the view type chooses which IMMessageView the factory
            // builds; a null result leaves the tag empty.
            val type = MessageStrategy.convertViewTypeToMsgContentType(viewType)
            val imMessageView = imViewFactory.createIMViewByType(type)
            val viewContainer = viewHolder.contentItem
            imMessageView?.createIMView(
                viewContainer,
                mInflater,
                integers[0]!!,
                MessageStrategy.isRightViewType(viewType),
                mChatVV,
                viewType
            )
            imMessageView?.setMessageListener(mMessageListener)
            imMessageView?.setMoreActionListener(mMoreActionListener)
//            消息视图保存在contentItem的tag中，绑定数据时取出
            viewHolder.contentItem.tag = imMessageView

            //            头像单击事件
            if (viewHolder.leftHead != null) {
                // Left-avatar clicks and long presses go to onClick and onLongClick. onLongClick
                // returns false, so the long press is not consumed.
                viewHolder.leftHead?.setOnClickListener(this)
            }
            //            头像长按事件
            if (viewHolder.leftHead != null) {
                viewHolder.leftHead?.setOnLongClickListener(this)
            }

//            关闭触感反馈
            if (viewHolder.leftHead != null) {
                viewHolder.leftHead?.isHapticFeedbackEnabled = false
            }

            if (viewHolder.rightHead != null) {
                viewHolder.rightHead?.setOnClickListener(this)
            }
        }
        // The holder's lookups run on the same itemView, so the listeners and tag set above stay
        // with the returned holder.
        return IMMsgViewHolder(itemView)
    }

    /**
     *  显示或隐藏多选消息的选择框
     */
    fun setMsgCheckBoxVisible(selectedMessage: Message?, visible: Boolean) {
        multiSelectMode = visible
        if (visible) {
            val model = BatchForwardMsgModel(selectedMessage)
            model.senderName = senderNameOf(model.message)
            selectedMessages = HashSet()
            selectedLocalIds = HashSet()
            selectedMessages.add(model)
            selectedLocalIds.add(model.message.mLocalId)
        } else {
            selectedMessages.clear()
            selectedLocalIds.clear()
        }
        notifyDataSetChanged()
    }

    /**
     * Picks the display name by case: the user's own messages use the contact cache, group
     * messages use the group member, and other one-to-one messages use the other party's info. An
     * empty string remains when no source is found.
     */
    private fun senderNameOf(msg: Message): String {
        var senderName = ""
        if (msg.isSentBySelf) {
            val contact = UserInfoCacheLogic.getInstance().getContact(
                msg.mSenderInfo.mUserId,
                msg.mSenderInfo.mUserSource
            )
            if (contact != null) {
                senderName = contact.getName()
            }
        } else if (TalkType.isGroupTalk(msg)) {
            senderName = mChatVV.getGroupMember(
                msg.mSenderInfo.mUserId,
                msg.mSenderInfo.mUserSource
            ).getName()
        } else if (mChatVV.getOtherUserInfo() != null) {
            senderName = mChatVV.getOtherUserInfo().getName()
        }
        return senderName
    }

    /**
     * Refreshes a row that is already bound in place, animating the send-status change. It does
     * not redo the time label or checkbox state, which a full onBindViewHolder would.
     */
    fun updateItemAtPosition(position: Int, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is IMMsgViewHolder) {
            val contentView = viewHolder.contentItem.tag as IMMessageView
            val message = getItem(position).message
            val content = message.getMsgContent()
            contentView.setDataForView(content)
            contentView.updateUIBySendStatusWithAnimation(
                message.getMsgContent(),
                viewHolder.sendFailed,
                viewHolder.sending
            )
            updateReadStatus(message, viewHolder)

            val viewType = getItemViewType(position)
            if (MessageStrategy.isRightViewType(viewType)) {
                updateRightAvatar(viewHolder)
            } else if (!MessageStrategy.isMiddleViewType(viewType)) {
                bindLeftHeader(viewHolder, position)
            }
        }
    }

    /**
     * In groups, the avatar and name come from the sender's group member, and an empty name falls
     * back to the default user name. In one-to-one chats, the other user's avatar is used and the
     * name row is hidden.
     */
    fun bindLeftHeader(holder: IMMsgViewHolder, position: Int) {
        val item: MessageWrapper = getItem(position)
        val msg = item.message

        val senderInfo: Message.MessageUserInfo? = msg.mSenderInfo
        var avatar = ""
        if (Gmacs.TalkType.TALKTYPE_GROUP.getValue() == mChatVV.getTalkType()) {
            val member: GroupMember =
                mChatVV.getGroupMember(senderInfo!!.mUserId, senderInfo.mUserSource)
            avatar = member.getAvatar()
            val name = member.getNameToShow()
            if (TextUtils.isEmpty(name)) {
                if (holder.leftName != null) {
                    holder.leftName!!.text =
                        mContext.getResources().getString(R.string.default_user_name)
                }
            } else {
                if (holder.leftName != null) {
                    holder.leftName!!.text = name
                }
            }

            if (holder.leftName != null) {
                holder.leftName!!.visibility = View.VISIBLE
            }
        } else {
            if (mChatVV.getOtherUserInfo() != null) {
                avatar = mChatVV.getOtherUserInfo().getAvatar()
            }
            if (holder.leftName != null) {
                holder.leftName!!.visibility = View.GONE
            }
        }
        if (holder.leftHead != null) {
            // Stores the sender info on the left avatar under the left_head key, so handlers of
            // avatar clicks can tell whose head was tapped.
            holder.leftHead!!.setTag(R.id.left_head, senderInfo)
        }
        if (holder.leftHead != null) {
            holder.leftHead!!.setDefaultImageResId(getDefaultAvatarResId())
                ?.setErrorImageResId(getDefaultAvatarResId())
                ?.setImageUrl(
                    ImageUtil.makeUpUrl(
                        avatar,
                        NetworkImageView.IMG_RESIZE,
                        NetworkImageView.IMG_RESIZE
                    )
                )
        }
    }

    fun getDefaultAvatarResId(): Int {
        return R.drawable.gmacs_ic_default_avatar
    }

    /**
     * Receipts are shown only in non-group talks, once the other side has reported a last-seen id
     * (greater than -1), and only for messages sent successfully. For example, with last-seen id
     * 100, message 101 shows unread and message 100 shows read.
     */
    fun updateReadStatus(message: Message, viewHolder: IMMsgViewHolder) {
        if (Gmacs.TalkType.TALKTYPE_GROUP.getValue() != mChatVV.getTalkType()
            && mChatVV.getOtherShowedLastMsgId() > -1 && message.isMsgSendSuccess()
        ) {
            if (viewHolder.otherShowed != null) {
                viewHolder.otherShowed!!.visibility = View.VISIBLE
            }
            if (message.mMsgId > mChatVV.getOtherShowedLastMsgId()) {
                if (viewHolder.otherShowed != null) {
                    viewHolder.otherShowed!!.text = "未读"
                }
                if (viewHolder.otherShowed != null) {
                    viewHolder.otherShowed!!.setTextColor(
                        mContext.getResources()
                            .getColor(com.wb.college.imimpl.R.color.im_info_unread)
                    )
                }
            } else {
                if (viewHolder.otherShowed != null) {
                    viewHolder.otherShowed!!.text = "已读"
                }
                if (viewHolder.otherShowed != null) {
                    viewHolder.otherShowed!!.setTextColor(
                        mContext.getResources()
                            .getColor(com.wb.college.imimpl.R.color.im_info_read)
                    )
                }
            }
        } else {
            if (viewHolder.otherShowed != null) {
                viewHolder.otherShowed!!.visibility = View.GONE
            }
        }
        // For this one fixed other-party id, the status is hidden whatever the checks above
        // decided, so this check must stay last.
        if (TextUtils.equals("wjzs10000", mChatVV.getOtherId())) {
            if (viewHolder.otherShowed != null) {
                viewHolder.otherShowed!!.visibility = View.GONE
            }
        }
    }

    /**
     * Picks the container layout from the view's side and writes the usable content width into
     * integers[0]. The view is inflated without attaching to the parent, as RecyclerView needs.
     */
    fun inflateItemView(
        viewType: Int,
        shell: ViewGroup,
        integers: Array<Int?>
    ): View {
        val layoutId: Int
        if (MessageStrategy.isMiddleViewType(viewType)) {
            layoutId = R.layout.gmacs_adapter_msg_container_notice
            // Centred notices span the screen minus the two notice margins, for example 1080 - 30
            // - 30 = 1020.
            integers[0] =
                (UIKitEnvi.screenWidth - shell.resources
                    .getDimensionPixelOffset(R.dimen.im_chat_notice_margin_right)
                        - shell.resources.getDimensionPixelOffset(R.dimen.im_chat_notice_margin_left))
            return mInflater.inflate(layoutId, shell, false)
        } else if (MessageStrategy.isRightViewType(viewType)) {
            layoutId = R.layout.gmacs_adapter_msg_container_right
            // Available bubble width is UIKitEnvi.screenWidth minus the avatar plus side margin on both
            // sides, then minus the failed-icon margin, sending icon and corner. For example, 1080
            // - (120+20)*2 - 10 - 40 - 10 = 740.
            integers[0] = (UIKitEnvi.screenWidth - (shell.resources
                .getDimensionPixelOffset(R.dimen.avatar_chat)
                    + shell.resources
                .getDimensionPixelOffset(R.dimen.im_chat_content_item_margin_right)) * 2
                    - shell.resources
                .getDimensionPixelOffset(R.dimen.im_chat_send_failed_margin_right)
                    - shell.resources
                .getDimensionPixelOffset(R.dimen.im_chat_sending_icon_size)
                    - shell.resources
                .getDimensionPixelOffset(R.dimen.im_chat_corner_size))
            return mInflater.inflate(layoutId, shell, false)
        } else {
            // Left bubbles use the same width formula as right ones, so both sides share one
            // maximum width.
            layoutId = R.layout.gmacs_adapter_msg_container_left
            integers[0] = (UIKitEnvi.screenWidth - (shell.resources
                .getDimensionPixelOffset(R.dimen.avatar_chat)
                    + shell.resources
                .getDimensionPixelOffset(R.dimen.im_chat_content_item_margin_right)) * 2
                    - shell.resources
                .getDimensionPixelOffset(R.dimen.im_chat_send_failed_margin_right)
                    - shell.resources
                .getDimensionPixelOffset(R.dimen.im_chat_sending_icon_size)
                    - shell.resources
                .getDimensionPixelOffset(R.dimen.im_chat_corner_size))
            return mInflater.inflate(layoutId, shell, false)
        }
    }

    /**
     * Returns false so that, after this listener, the long press is still handled as a normal long
     * press.
     */
    override fun onLongClick(v: View?): Boolean {
        return false
    }

    /**
     * Holder for rows of the default view type; onBindViewHolder does not bind it.
     */
    class IMNoTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Looks up every sub-view once. time and contentItem are cast as non-null, so a container
     * layout that lacks them fails here. The other views are nullable, so layouts such as the
     * centred notice may leave them out.
     */
    class IMMsgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val time: TextView
        //发送方的昵称，仅群聊展示
        val leftName: TextView?

        val leftHead: NetworkImageView?
        val rightHead: NetworkImageView?

        //        消息内容视图的容器
        val contentItem: ViewGroup
        val sending: ProgressBar?
        val sendFailed: ImageView?
        val otherShowed: TextView?
        val quickReplyReminder: ImageView?
        val aiSignal: ImageView?
        val checkMsgLayout: ViewGroup?
        val checkMsg: CheckBox?
        val listItem: ViewGroup?

        init {
            time = itemView.findViewById<View>(R.id.time) as TextView
            leftName = itemView.findViewById<View>(R.id.left_name) as TextView?
            leftHead = itemView.findViewById<View>(R.id.left_head) as NetworkImageView?
            rightHead = itemView.findViewById<View>(R.id.right_head) as NetworkImageView?
            contentItem = itemView.findViewById<View>(R.id.content_item) as ViewGroup

            sending = itemView.findViewById<View>(R.id.send_progress) as ProgressBar?
            sendFailed = itemView.findViewById<View>(R.id.send_failed) as ImageView?
            otherShowed = itemView.findViewById<View>(R.id.other_showed_status) as TextView?
            quickReplyReminder =
                itemView.findViewById<View>(R.id.quick_reply_reminder) as ImageView?
            aiSignal = itemView.findViewById<View>(R.id.ia_signal) as ImageView?
            checkMsgLayout =
                itemView.findViewById<View>(R.id.message_check_layout) as ViewGroup?
            checkMsg = itemView.findViewById<View>(R.id.message_check) as CheckBox?
            listItem = itemView.findViewById<View>(R.id.list_post_title_item) as ViewGroup?
        }
    }

}
