/*
 * Base for one chat message's on-screen view. createIMView stores the chat context, adds the view
 * built by the subclass's initView, and attaches touch and long-press listeners; setDataForView
 * then binds an IMMessage. Each touch records the raw press point, and the long-press popup uses
 * that point to place a grid of actions supplied by getLongClickActionArray. A chosen action goes
 * through handleAction to forward, collect, delete (after a bottom confirmation sheet), revoke or
 * multi-select. These act on the bound imMessage through the chat's message manager, an activity
 * or the more-action listener. The send-status helpers switch between a failure icon and a
 * progress bar, and a tap on the failure icon offers a resend.
 */
package com.android.gmacs.chat.view.card;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;
import com.android.gmacs.album.view.GmacsMediaActivity;
import com.android.gmacs.chat.view.IMMessageListener;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.chat.view.widget.MoreActionListener;
import com.android.gmacs.forward.activity.WChatForwardMessageActivity;
import com.android.gmacs.utils.GmacsConfig;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.GmacsDialog;
import com.android.gmacs.widget.GmacsHintDialog;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.contact.CardContactInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.logic.chat.vv.IChatVV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class IMMessageView implements View.OnClickListener {

    /**
     * Root view returned by initView and added to the parent in createIMView. Its context is used
     * for the dialogs, the popup and the activity launches in this class.
     */
    protected View view;

    protected IMMessage imMessage;

    /**
     * Set from the createIMView argument, then overwritten from the message each time
     * setDataForView runs.
     */
    protected boolean sentBySelf;

    protected IChatVV chat;

    /**
     * True when createIMView received position -1.
     */
    protected boolean unbound;

    IMMessageListener messageListener;

    MoreActionListener moreActionListener;

    protected boolean aiMessage;

    /**
     * Created lazily by its getter. After the setter stores null, the next get creates a fresh
     * empty map.
     */
    private HashMap<Long, CardContactInfo> defaultContactExpandData;

    /**
     * Written only by setPosition; the position argument of createIMView only decides unbound.
     */
    private int position;

    protected View.OnLongClickListener longClickListener;

    /**
     * Latest long-press popup. The item click callback dismisses it through this field.
     */
    private PopupWindow popupWindow;

    /**
     * Raw screen coordinates of the most recent touch, written by touchListener before a long
     * press fires. pressY decides where the popup is placed vertically.
     */
    private float pressX;

    private float pressY;

    /**
     * Latest delete-confirmation sheet, which either of its buttons dismisses.
     */
    private GmacsDialog.Builder dialogBuilder;

    protected View.OnTouchListener touchListener;

    /**
     * Revokes the bound message by its local id in the conversation with the other party, and
     * returns quietly when there is no message or no other-party info. Only a nonzero status in
     * the async callback shows the failure dialog with the returned prompt.
     */
    private void undoMessage() {
        final Message message = imMessage != null? imMessage.message:null;
        if (message == null || message.getTalkOtherUserInfo() == null) {
            return;
        }
        long localId = message.mLocalId;
        String userId = message.getTalkOtherUserInfo().mUserId;
        int userSource = imMessage.message.getTalkOtherUserInfo().mUserSource;
        chat.getWChatClient().getMessageManager(chat.getShopParams())
                .undoByMsgIdAsync(userId, userSource, localId, new ClientManager.CallBack() {
            @Override
            public void done(int status, String prompt) {
                if (status != 0) {
                    showRevokeFailDialog(prompt);
                }
            }
        });
    }

    /**
     * Shows nothing unless the view's context is an Activity and the prompt is non-empty.
     */
    private void showRevokeFailDialog(final String prompt) {
        Context context = view != null? view.getContext():null;

        if (context != null && context instanceof Activity && !TextUtils.isEmpty(prompt)) {

            LinearLayout.LayoutParams layoutParams = null;
            View layoutDataCardInfo = null;
            TextView tvName;
            TextView tvTitle;

            final GmacsDialog.Builder builderRevoke = new GmacsDialog.Builder(context, GmacsDialog.Builder.MODE_CUSTOM_VIEW);

            layoutDataCardInfo = LayoutInflater.from(context).inflate(R.layout.wchat_revoke_dialog_layout, null);
            // The dialog is 80% of the screen width, so a 1080 px screen gives 864 px.
            layoutParams = new LinearLayout.LayoutParams((int) (UIKitEnvi.screenWidth * 0.8), LinearLayout.LayoutParams.WRAP_CONTENT);
            tvTitle = (TextView) layoutDataCardInfo.findViewById(R.id.tv_title);
            tvName = (TextView) layoutDataCardInfo.findViewById(R.id.tv_name);
            tvTitle.setText(R.string.revoke_fail_title);

            tvName.setText(prompt);
            layoutParams.gravity = Gravity.CENTER;
            layoutDataCardInfo.setLayoutParams(layoutParams);
            layoutDataCardInfo.findViewById(R.id.tv_pos_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builderRevoke.dismiss();
                }
            });

            builderRevoke.initDialog(layoutDataCardInfo).create();

            builderRevoke.show();
        }
    }

    /**
     * 消息对应的长按操作，包括多选、删除、收藏、转发、撤回
     */
    private boolean showLongClickPopup(View anchor) {
        // The base class returns null here, so nothing is shown; true is still returned, so the
        // long press is consumed either way.
        ArrayList<MsgLongClickAction> actionArray = getLongClickActionArray();
        if (actionArray == null || actionArray.isEmpty()) {
            return true;
        }
        View view = View.inflate(this.view.getContext(), R.layout.gmacs_msg_pop, null);
        RecyclerView recyclerView = view.findViewById(R.id.list_view);
        // Actions are laid out six per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this.view.getContext(), 6));
        IMMessagePopAdapter adapter = new IMMessagePopAdapter(this.view.getContext(), actionArray, new MessagePopClickListener() {
            @Override
            public void onItemClick(MsgLongClickAction action) {
                handleAction(action.getAction());
                // The action runs before the popup closes, and the popup is reached through the
                // field, which at click time holds the newest popup.
                popupWindow.dismiss();
            }
        });
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Each cell gets 9 dp of space above and below.
                outRect.top = GmacsUtils.dipToPixel(9.0F);
                outRect.bottom = GmacsUtils.dipToPixel(9.0F);
            }
        });
        popupWindow =
                new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Unhooks itself on dismiss so the window stops holding this callback.
                popupWindow.setOnDismissListener(null);
            }
        });
        // Below API 23, a PopupWindow needs a background drawable before outside touches dismiss
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            popupWindow.setBackgroundDrawable(new ColorDrawable());
        }

        // The band the popup must not cover is the title bar height plus the status bar height.
        float titleHeight = this.view.getContext().getResources().getDimension(R.dimen.titlebar_height) + UIKitEnvi.statusBarHeight;
        // The popup is measured unconstrained so its width and height are known before it is
        // shown.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int P_W = view.getMeasuredWidth();
        int P_H = view.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int X = location[0];
        float Y = location[1];
        // Centers the popup horizontally: a 1080 px screen and a 600 px popup give xoff 240.
        int xoff = (UIKitEnvi.screenWidth - P_W) / 2;
        // Puts the popup's bottom edge at the press point, for example pressY 500 and height 200
        // give 300. With pressY 300, the result 100 falls under a 250 title band, so yoff becomes
        // 300 and the popup opens downward.
        int yoff = (int) (pressY - P_H);
        if (yoff < titleHeight) {
            yoff = (int) pressY;
        }
        //避免popupWindow超出顶部标题栏图层,如果超出,就从点击的位置弹出
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,xoff, yoff);

        GLog.e("IMMessageView", "pressX=" + pressX + ",pressY=" + pressY + "pointY=" + Y +
                ",yoff=" + (yoff) + ",titleheight=" + titleHeight + ",pointY + yoff=" + (Y + yoff));

        return true;
    }

    private void dismissDeleteDialog() {
        if(dialogBuilder != null){
            dialogBuilder.dismiss();
        }
    }

    /**
     * Builds a bottom sheet: confirm deletes the message and then dismisses, cancel only
     * dismisses, and setCancelable(true) lets back or outside taps close it as well.
     */
    private void showDeleteDialog(){
        LinearLayout layout = (LinearLayout) LayoutInflater.from(view.getContext()).inflate(R.layout.wchat_delete_bottom_dialog_layout, null);

        TextView deleteTitle = layout.findViewById(R.id.delete_title);
        deleteTitle.setText("确认删除选中的信息？");

        TextView batchDelete = layout.findViewById(R.id.batch_delete);
        TextView cancelDelete = layout.findViewById(R.id.cancel_delete);

        batchDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMessage();
                dismissDeleteDialog();
            }
        });

        cancelDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDeleteDialog();
            }
        });

        // The field is replaced on each call, so dismissDeleteDialog always closes the newest
        // sheet.
        dialogBuilder = new GmacsDialog.Builder(view.getContext(), GmacsDialog.Builder.MODE_CUSTOM_VIEW).initDialog(layout)
            .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
            .setCancelable(true);

        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // The window spans the full width and wraps its height, sliding in with the
        // popupwindow_anim style.
        dialogBuilder.create().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).setWindowAnimations(R.style.popupwindow_anim);
        dialogBuilder.show();
    }

    /**
     * 长按菜单中的点击事件处理
     */
    protected boolean handleAction(String action) {
        // A String switch compares labels with equals, so these cases must match exactly the
        // labels built in getLongClickActions and getDeleteActions. Unknown labels return false,
        // leaving them to an override.
        switch(action) {
            case "多选":
                notifyMoreClick();
                break;
            case "转发":
                forwardMessage();
                break;
            case "撤回":
                undoMessage();
                break;
            case "删除":
                showDeleteDialog();
                break;
            case "收藏":
                collectMessage();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The default offers no actions. Subclasses return one of the lists below or their own.
     */
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        return null;
    }

    /**
     * Delete-only menu.
     */
    protected ArrayList<MsgLongClickAction> getDeleteActions(){
        ArrayList<MsgLongClickAction> arr = new  ArrayList<MsgLongClickAction>();

        arr.add(new MsgLongClickAction("删除", R.drawable.wchat_icon_msg_long_click_delete));

        return arr;
    }

    /**
     * Order is forward and collect (skipped in anonymous talks), delete, revoke (only for own
     * messages that were sent successfully), then multi-select. An own sent message in a normal
     * talk gives five entries; another user's message in an anonymous talk gives two.
     */
    protected ArrayList<MsgLongClickAction> getLongClickActions(IMMessage msg) {
        ArrayList<MsgLongClickAction> arr = new  ArrayList<MsgLongClickAction>();
        if (!chat.isAnonymousTalk()) {
            arr.add(new MsgLongClickAction("转发", R.drawable.wchat_icon_msg_long_click_forward));
            arr.add(new MsgLongClickAction("收藏", R.drawable.wchat_icon_msg_long_click_collect));
        }
        arr.add(new MsgLongClickAction("删除", R.drawable.wchat_icon_msg_long_click_delete));

        if (msg.message != null && msg.message.isSentBySelf && msg.message.isMsgSendSuccess()) {
            arr.add(new MsgLongClickAction("撤回", R.drawable.wchat_icon_msg_long_click_revoke));
        }

        arr.add(new MsgLongClickAction("多选", R.drawable.wchat_icon_msg_long_click_multiselect));

        return arr;
    }

    /**
     * 创建视图
     */
    public void createIMView(ViewGroup layout, LayoutInflater inflater, int type, boolean sentSelf, IChatVV chatVV, int position) {
        chat = chatVV;
        sentBySelf = sentSelf;

        // -1 marks a view with no list position.
        unbound = position == -1;

        // The long-press menu is enabled only while the login_status client parameter is true;
        // true is passed as its default.
        if(GmacsConfig.ClientConfig.getParam("login_status",true)){
            longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return showLongClickPopup(v);
                }
            };
        }else{
            // A null listener removes long-press handling from the view.
            longClickListener = null;
        }

        // Only records the raw press point and returns false, so click and long-press handling
        // still run.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                pressX = motionEvent.getRawX();
                pressY = motionEvent.getRawY();
                GLog.i("IMMessageView onTouch", "pressX=" + pressX + ",pressY=" + pressY);
                return false;
            }
        };
        // The view field is assigned from initView before the listeners are attached, so they land
        // on the view the subclass built.
        layout.addView(view = initView(inflater, layout, type));
        view.setOnLongClickListener(longClickListener);
        view.setOnTouchListener(touchListener);
    }

    public HashMap<Long, CardContactInfo> getDefaultContactExpandData() {
        // Created on first request, so callers always get a non-null map.
        if(defaultContactExpandData == null) {
            defaultContactExpandData = new HashMap<>();
        }

        return defaultContactExpandData;
    }

    public IMMessage getIMMessage() {
        return imMessage;
    }

    public int getPosition() {
        return position;
    }

    /**
     * 根据type 初始化视图
     */
    protected View initView(LayoutInflater inflater, ViewGroup layout, int type) {
        // The base returns the field unchanged; subclasses build and return the real view.
        return view;
    }

    public boolean isAIMsg() {
        return aiMessage;
    }

    @Override
    public void onClick(View v) {
        //当前点击的是状态为发送失败的按钮
        if (v.getId() == R.id.send_failed && imMessage.message.isMsgSendFailed()) {
            // Retry resends through messageListener if one is set, and both buttons close the
            // dialog. The dialog appears only while the message is still in the failed state at
            // the time of the tap.
            final GmacsDialog.Builder builder = new GmacsDialog.Builder(view.getContext(), GmacsDialog.Builder.MODE_TWO_BUTTON);
            builder.initDialog(view.getContext().getText(R.string.retry_or_not), view.getContext().getText(R.string.retry),
                    view.getContext().getText(R.string.cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (messageListener != null) {
                                messageListener.reSendMessage(imMessage.message);
                            }
                            builder.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            builder.dismiss();
                        }
                    }).create().show();

        }
    }

    /**
     * 根据IMMessage对象填充到对应的view
     */
    @CallSuper
    public void setDataForView(IMMessage imMessage) {
        // Overrides must call this so imMessage, sentBySelf and aiMessage stay in step with the
        // bound message. imMessage.message must be non-null here.
        this.imMessage = imMessage;
        this.sentBySelf = imMessage.message.isSentBySelf;
        this.aiMessage = imMessage.isAIMsg;
    }

    public void setDefaultContactExpandData(HashMap<Long, CardContactInfo> defaultContactExpandData) {
        this.defaultContactExpandData = defaultContactExpandData;
    }

    public void setMessageListener(IMMessageListener listener) {
        this.messageListener = listener;
    }

    public void setMoreActionListener(MoreActionListener listener){
        this.moreActionListener = listener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Reads the send status from the bound imMessage, so a message must already be bound.
     */
    public void updateUIBySendStatus(ImageView mgsStatusImage, ProgressBar progressBar) {
        //参数为空时直接返回
        if (mgsStatusImage == null || progressBar == null) {
            return;
        }
        // For a failed status the status icon is shown and routed to onClick, which offers a resend
        // only for the send_failed view of a failed message. A sending status shows only the
        // progress bar. Any other status hides both.
        switch (imMessage.message.getSendStatus()) {

            case Message.SEND_STATUS_FAILED:
                mgsStatusImage.setVisibility(View.VISIBLE);
                mgsStatusImage.setOnClickListener(this);
                progressBar.setVisibility(View.GONE);
                break;
            case Message.SEND_STATUS_SENDING:
                mgsStatusImage.setVisibility(View.GONE);
                mgsStatusImage.setOnClickListener(null);
                progressBar.setVisibility(View.VISIBLE);
                break;
            default:
                mgsStatusImage.setVisibility(View.GONE);
                mgsStatusImage.setOnClickListener(null);
                progressBar.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Replaces only imMessage, leaving sentBySelf and aiMessage unchanged, then applies the same
     * visibility rules as updateUIBySendStatus.
     */
    public void updateUIBySendStatusWithAnimation(IMMessage message, ImageView mgsStatusImage, ProgressBar progressBar) {
        //需要在set属性前赋值
        if (message != imMessage) {
            imMessage = message;
        }

        updateUIBySendStatus(mgsStatusImage, progressBar);
    }

    private void deleteMessage() {
        // Deletes by local id in the conversation with the other party. The callback is null, so
        // the result is not reported here.
        Message.MessageUserInfo userInfo = imMessage.message.getTalkOtherUserInfo();
        chat.getWChatClient().getMessageManager(chat.getShopParams())
                .deleteMsgByLocalIdAsync(userInfo.mUserId, userInfo.mUserSource, imMessage.message.mLocalId, null);
    }

    private void forwardMessage(){
        // Passes a copy of the message and the index of this chat's client, and resolves the
        // Activity from the view's context.
        WChatForwardMessageActivity.startSelf(WChatClient.indexOf(chat.getWChatClient()), GmacsUiUtil.getActivity(view.getContext()), imMessage.copy());
    }

    private void notifyMoreClick(){
        // Multi-select is delegated to the listener; without one, the action does nothing.
        if(moreActionListener != null){
            moreActionListener.onMoreClick(imMessage.message);
        }
    }

    private void collectMessage(){
        // Collects a one-message list tagged with the other party's id and source. A nonzero
        // status shows the prompt in a dismissible hint dialog; success shows a toast.
        List<Message> list = new ArrayList<>();
        list.add(imMessage.message);
        Pair otherPair = new Pair(chat.getOtherId(), chat.getOtherSource());
        chat.getWChatClient().getMessageManager(chat.getShopParams())
                .collectMessage(list, otherPair, new ClientManager.CallBack() {
            @Override
            public void done(int status, String prompt) {
                if(status != 0){
                    final GmacsHintDialog dialog = new GmacsHintDialog(view.getContext(), GmacsHintDialog.ButtonMode.ONLY_RIGHT, prompt);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    dialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    ToastUtil.imageToast(R.string.collected, R.drawable.wchat_ic_toast_success);
                }
            }
        });
    }

    /**
     * Does nothing when either argument is null.
     */
    void startMediaActivity(Intent intent, IMMessage imMessage) {
        if (imMessage == null || intent == null) {
            return;
        }
        //chat为空时通过specfic消息来传递数据源
        if (chat != null) {
            intent.putExtra("userId", chat.getOtherId());
            intent.putExtra("userSource", chat.getOtherSource());
            // Without shop params the intent carries an empty shopId and a shopSource of -1.
            String shopId = chat.getShopParams() == null ? "" : chat.getShopParams().getShopId();
            intent.putExtra("shopId", shopId);
            int shopSource = chat.getShopParams() == null ? -1 : chat.getShopParams().getShopSource();
            intent.putExtra("shopSource", shopSource);
            intent.putExtra("mediaLocalId", imMessage.message.mLocalId);
            // The album title is added only for normal talks, and is empty when the other party's
            // info is missing.
            if ((chat.getTalkType() == Gmacs.TalkType.TALKTYPE_NORMAL.getValue())) {
                String albumTitle = chat.getOtherUserInfo() != null ? chat.getOtherUserInfo().getNameToShow() : "";
                intent.putExtra("albumTitle", albumTitle);
            }
            intent.putExtra("clientIndex", WChatClient.indexOf(chat.getWChatClient()));
        } else {
            // Without a chat, the message is handed over through a static setter, and the flag
            // tells the media screen to read it from there.
            GmacsMediaActivity.setSpecficMsg(imMessage.message);
            intent.putExtra("usespecfic", true);
        }
        // The target class is always set here, overriding any component already on the intent.
        intent.setClass(view.getContext(), GmacsMediaActivity.class);
        view.getContext().startActivity(intent);
    }
}
