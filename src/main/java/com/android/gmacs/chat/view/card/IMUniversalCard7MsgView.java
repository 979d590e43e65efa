/*
 * Renders an order-grab card and lets the user claim the order through the business manager.
 * Binding shows the texts, picture and button label, and makes the button active only when the
 * message's button state is "1". A grab either opens a new chat with the order's creator or
 * reports the server's error. Success and some errors set the state to "0", save the message, and
 * grey the button if this view still shows that message.
 */
package com.android.gmacs.chat.view.card;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.BusinessManager;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMUniversalCard7Msg;
import com.common.gmacs.utils.GLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IMUniversalCard7MsgView extends IMMessageView {

    private TextView titleView;
    // 卡片内容
    private TextView contentView;
    // 卡片副标题
    private TextView subContentView;
    // 卡片图片
    private NetworkImageView pictureView;
    // 抢单按钮
    private TextView grabButton;
    /**
     * Button state values compared against mCardBtnState: "1" means the order can still be
     * grabbed, and grabbedState is written after a grab.
     */
    private String availableState = "1";//可抢标识
    private String grabbedState = "0";

    private ConstraintLayout cardLayout;

    public IMUniversalCard7MsgView() {}

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        ArrayList<MsgLongClickAction> actionArray = new ArrayList<>();
        actionArray.add(new MsgLongClickAction("删除", R.drawable.wchat_icon_msg_long_click_delete));
        return actionArray;
    }

    @Override
    protected View initView(LayoutInflater layoutInflater, ViewGroup viewGroup, int parentWidth) {
        view = layoutInflater.inflate(R.layout.gmacs_universal_card7, viewGroup, false);
        view.setLayoutParams(new LinearLayout.LayoutParams(parentWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleView = view.findViewById(R.id.tv_card_content_title);
        contentView = view.findViewById(R.id.tv_card_content);
        subContentView = view.findViewById(R.id.tv_card_sub_content);
        pictureView = view.findViewById(R.id.image_view);
        grabButton = view.findViewById(R.id.button);
        cardLayout = view.findViewById(R.id.card_content);
        // The card body also gets the shared long-click and touch listeners, because it takes
        // clicks itself.
        cardLayout.setOnClickListener(this);
        cardLayout.setOnLongClickListener(longClickListener);
        cardLayout.setOnTouchListener(touchListener);
        grabButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        IMUniversalCard7Msg imMsg = (IMUniversalCard7Msg) imMessage;
        int id = v.getId();
        // Tapping the card body grabs only when there is no action URL and the state is still
        // available; with a URL it opens the page and never grabs. The button grabs without
        // checking state, so its clickability, set during binding, is what stops taps on grabbed
        // cards.
        if (id == R.id.card_content) {
            if (TextUtils.isEmpty(imMsg.mCardActionUrl)) {
                // 抢单
                if (availableState.equals(imMsg.mCardBtnState)) grabOrder(imMsg);

            } else {
                // 打开h5页面
                Bundle bundle = new Bundle();
                bundle.putString("extra_url", imMsg.mCardActionUrl);
                bundle.putString("extra_title", imMsg.mCardTitle);
                GmacsUiUtil.startBrowserActivity(IMUniversalCard7MsgView.this.view.getContext(), bundle);
            }
        } else if (id == R.id.button) {
            // 抢单
            grabOrder(imMsg);
        }

    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        IMUniversalCard7Msg imMsg = (IMUniversalCard7Msg) imMessage;
        titleView.setText(imMsg.mCardTitle);
        contentView.setText(imMsg.mCardContent);
        subContentView.setText(imMsg.mCardSubContent);
        pictureView.setImageUrl(imMsg.mCardPictureUrl);
        grabButton.setText(imMsg.mCardBtn);
        /** 可抢状态时按钮可点击，否则置为不可抢状态*/
        if (availableState.equals(imMsg.mCardBtnState)) {
            // setOnClickListener makes a view clickable again. The grabbed branch therefore clears
            // clickability afterwards, on the UI thread, after the listener that initView already
            // set.
            grabButton.setClickable(true);
            grabButton.setOnClickListener(this);
            grabButton.setBackgroundResource(R.drawable.wchat_bg_rounded_button_activated);
        } else {
            setButtonGrabbed(false);
        }
    }

    /**
     * Result codes: 0 is success, and 40032 only shows the server message. 40033, 40034 and 40035
     * also mark the card grabbed, and any other code shows the message with a prefix.
     */
    private void grabOrder(final IMUniversalCard7Msg msg) {
        chat.getWChatClient().getBusinessManager().grabIMOrder(msg.mOrderId, new BusinessManager.GrabIMOrderCb() {
            @Override
            public void onGrabIMOrder(int errorCode, String errorMessage, String data) {
                GLog.d("IMUniversalCard7MsgView", "errorCode:" + errorCode + " errorMessage: data:" + data);
                if (errorCode == 0) {
                    // 抢单成功
                    ToastUtil.showToast("抢单成功");
                    markGrabbed(msg);
                    String businessId = null;
                    int businessSource = 0;
                    try {
                        // Expects a JSON body whose "data" object holds creator_id and
                        // creator_source. A parse failure leaves the id null and the source 0,
                        // which leads to the fallback toast.
                        JSONObject jsonObject = new JSONObject(data);
                        jsonObject = jsonObject.getJSONObject("data");
                        businessId = jsonObject.getString("creator_id");
                        businessSource = jsonObject.getInt("creator_source");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 返回了创建者信息时，进入新会话
                    if (!TextUtils.isEmpty(businessId) && businessSource != 0) {
                        // A non-empty id and a non-zero source are both needed to open the chat
                        // through the message listener.
                        messageListener.onStartNewChat(businessId, businessSource);
                    } else {
                        // 提醒下用户
                        ToastUtil.showToast("抢单成功，但跳转房间异常");
                    }
                } else if (errorCode == 40032) {
                    ToastUtil.showToast(errorMessage);
                } else {
                    if (errorCode == 40033 || errorCode == 40034 || errorCode == 40035) {
                        markGrabbed(msg);
                        ToastUtil.showToast(errorMessage);
                    } else {
                        ToastUtil.showToast("抢单异常：" + errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Runs on the UI thread: writes "0" to the message and persists it. The button is greyed only
     * if this view still shows the same message object, because the callback can arrive after the
     * view has been rebound.
     */
    private void markGrabbed(final IMUniversalCard7Msg msg) {
        ExecutorUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msg.mCardBtnState = grabbedState;
                chat.getWChatClient().getMessageManager().updateMessage(msg.message, null);
                if (imMessage == msg) {
                    setButtonGrabbed(false);
                }
            }
        });
    }

    /**
     * Always greys and disables the button; with true it also writes the grabbed state into the
     * current message and persists it.
     */
    private void setButtonGrabbed(final boolean grabbed) {

        ExecutorUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                grabButton.setBackgroundResource(R.drawable.gmacs_card6_button_bg_gray);
                grabButton.setClickable(false);
                if (grabbed) {
                    IMUniversalCard7Msg imMsg = (IMUniversalCard7Msg) imMessage;
                    imMsg.mCardBtnState = grabbedState;
                    chat.getWChatClient().getMessageManager().updateMessage(imMsg.message, null);
                }
            }
        });
    }
}
