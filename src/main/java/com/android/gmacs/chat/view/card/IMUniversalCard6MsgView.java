/*
 * Renders a card message with a title, content, an optional picture and up to two action buttons,
 * and keeps each button's done state on a server. Binding fills the views and then asks the server
 * for each button's state. Tapping a button opens its URL in the browser, or submits the done
 * state when it has no URL. Server replies arrive in ButtonRequestCallback, which writes the state
 * back onto the button item. On the UI thread it then disables the buttons if this view still
 * shows that item. The string "1" marks a button as done, both when submitting and when checking.
 */
package com.android.gmacs.chat.view.card;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.CustomerDefine;
import com.android.gmacs.R;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.downloader.oneshot.RequestManager;
import com.android.gmacs.downloader.oneshot.networkutil.JsonRequest;
import com.android.gmacs.downloader.oneshot.networkutil.RequestCallback;
import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMUniversalCard6Msg;
import com.common.gmacs.utils.GLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class IMUniversalCard6MsgView extends IMMessageView {

    private TextView titleView;//标题
    private TextView contentView;//内容
    private TextView subContentView;//副标题
    private NetworkImageView pictureView;

    private TextView firstButton;//按钮1
    private TextView secondButton;//按钮2
    /**
     * Value that marks a button as done; it is sent on submit and compared against queried and
     * stored states. It is static so the nested callback class can read it.
     */
    private static String doneState = "1";

    public IMUniversalCard6MsgView() {
    }

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        ArrayList<MsgLongClickAction> actionArray = new ArrayList<>();
        actionArray.add(new MsgLongClickAction("删除", R.drawable.wchat_icon_msg_long_click_delete));
        actionArray.add(new MsgLongClickAction("撤回", R.drawable.wchat_icon_msg_long_click_revoke));
        actionArray.add(new MsgLongClickAction("多选", R.drawable.wchat_icon_msg_long_click_multiselect));
        return actionArray;
    }


    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup viewGroup, int parentWidth) {
        view = layoutInflater.inflate(R.layout.gmacs_universal_card6, viewGroup, false);
        view.setLayoutParams(new LinearLayout.LayoutParams(parentWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleView = (TextView) view.findViewById(R.id.tv_card_content_title);
        contentView = (TextView) view.findViewById(R.id.tv_card_content);
        subContentView = (TextView) view.findViewById(R.id.tv_card_sub_content);
        pictureView = (NetworkImageView) view.findViewById(R.id.image_view);
        firstButton = (TextView) view.findViewById(R.id.button1);
        secondButton= (TextView) view.findViewById(R.id.button2);

        // Tapping anywhere on the card opens its action URL in the in-app browser, titled with the
        // card title.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imMessage instanceof IMUniversalCard6Msg) {
                    IMUniversalCard6Msg imMsg = (IMUniversalCard6Msg) imMessage;
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_url", imMsg.mCardActionUrl);
                    bundle.putString("extra_title", imMsg.mCardTitle);
                    GmacsUiUtil.startBrowserActivity(IMUniversalCard6MsgView.this.view.getContext(), bundle);
                }
            }
        });
        return view;
    }

    /**
     * Handles taps on the two buttons, whose tags hold the bound CardButtonItem; a cleared tag
     * fails the instanceof check, so the tap is ignored.
     */
    @Override
    public void onClick(View v) {
        Object data = v.getTag();
        if (data instanceof IMUniversalCard6Msg.CardButtonItem) {
            IMUniversalCard6Msg.CardButtonItem buttonItem =(IMUniversalCard6Msg.CardButtonItem) data;

            if(buttonItem == null){
                return;
            }
            // A button with no URL, in a chat that is present, submits the done state for this
            // user, message and button, and stops here.
            if (TextUtils.isEmpty(buttonItem.cardSubBtnUrl)) {
                // 没有跳转地址时，提交按钮状态
                if (chat != null) {
                    sendButtonClick(buttonItem, chat.getSelfId(), imMessage.message.mMsgId,doneState);
                    return;
                }
            }
            // Otherwise the item's own URL and title open in the browser.
            Bundle bundle = new Bundle();
            bundle.putString("extra_url", buttonItem.cardSubBtnUrl);
            bundle.putString("extra_title", buttonItem.cardSubBtnTitle);
            GmacsUiUtil.startBrowserActivity(IMUniversalCard6MsgView.this.view.getContext(), bundle);
        }
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        IMUniversalCard6Msg imMsg = (IMUniversalCard6Msg) imMessage;
        titleView.setText(imMsg.mCardTitle);
        contentView.setText(imMsg.mCardContent);
        subContentView.setText(imMsg.mCardSubContent);
        /*卡片内容最多有三行*/
        if (TextUtils.isEmpty(imMsg.mCardSubContent)) {
            // Three lines when the subtitle is empty or null and two otherwise, so content and
            // subtitle together stay within three lines.
            contentView.setMaxLines(3);
        } else {
            contentView.setMaxLines(2);
        }

        // Only a null URL hides the picture; any other value, even an empty one, shows it with the
        // default image set for loading and for errors.
        if (imMsg.mCardPictureUrl == null) {
            pictureView.setVisibility(View.GONE);
        } else {
            pictureView.setVisibility(View.VISIBLE);
            pictureView.setDefaultImageResId(R.drawable.wchat_universal_card_img_default)
                    .setErrorImageResId(R.drawable.wchat_universal_card_img_default)
                    .setImageUrl(ImageUtil.makeUpUrl(imMsg.mCardPictureUrl, NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));
        }

        // Tags and text are cleared first because this view is rebound to other messages; a button
        // with no item keeps an empty label and a null tag.
        firstButton.setTag(null);
        firstButton.setText(null);
        secondButton.setTag(null);
        secondButton.setText(null);
        if (imMsg.mCardButtonItems != null) {
            // Only items 0 and 1 are bound to buttons; the loop stops at four, so items 2 and 3
            // are read but not shown.
            for (int i = 0; i < imMsg.mCardButtonItems.size() && i < 4; i++) {
                IMUniversalCard6Msg.CardButtonItem item = imMsg.mCardButtonItems.get(i);
                if (i == 0) {
                    firstButton.setTag(item);
                    firstButton.setText(item.cardSubBtnTitle);
                    firstButton.setOnClickListener(this);
                } else if (i == 1) {
                    secondButton.setTag(item);
                    secondButton.setText(item.cardSubBtnTitle);
                    secondButton.setOnClickListener(this);
                }
            }
            // State checking runs only when the item list is non-null, which the loop in
            // checkButtonStates and disableButtons rely on.
            checkButtonStates(imMsg);
        }
    }

    /**
     * 检查按钮状态：任一按钮已完成则禁用按钮，否则逐个查询按钮状态
     */
    private void checkButtonStates(IMUniversalCard6Msg imMsg) {
        // Items are scanned in order, and a server query is sent for each item until one is
        // already done, which disables the buttons and ends the scan. For example, states [null,
        // "1"] query item 0, then disable, with no query for item 1.
        for (IMUniversalCard6Msg.CardButtonItem item : imMsg.mCardButtonItems) {
            // 已完成：按钮不再响应点击事件
            if (doneState.equals(item.cardSubBtnState)) {
                disableButtons();
                return;
            }
            if (chat != null) {// 进行状态查询
                queryButtonState(item, chat.getSelfId(), imMessage.message.mMsgId);
            }
        }
    }

    /**
     * Turns off clickability of the first button when there is one item, and of both buttons when
     * there are two or more; extra items map onto the second button again. Labels and tags are
     * left as they are.
     */
    private void disableButtons() {
        GLog.d("IMUniversalCard6MsgView", "disableButton");
        IMUniversalCard6Msg msg = (IMUniversalCard6Msg)imMessage;
        TextView buttonView=null;
        for(int i=0;i<msg.mCardButtonItems.size();i++){
            if(i == 0){
                buttonView = firstButton;
            }else if(i==1){
                buttonView = secondButton;
            }
            if(buttonView != null){
                buttonView.setClickable(false);
            }
        }
    }

    /**
     * Checks that this view's current message still lists the item, because the view may have been
     * rebound to another message by the time a reply arrives.
     */
    private boolean showsItem(IMUniversalCard6Msg.CardButtonItem item) {
        return imMessage instanceof IMUniversalCard6Msg
                && ((IMUniversalCard6Msg) imMessage).mCardButtonItems != null
                && ((IMUniversalCard6Msg) imMessage).mCardButtonItems.contains(item);
    }

    /**
     * 设置按钮状态
     */
    private void sendButtonClick(IMUniversalCard6Msg.CardButtonItem button, String selfUserId, long messageId,String state) {
        // The key path is "WIM/<selfId>/<msgId>/<buttonId>". With self id "u1", message 42 and
        // button "b", the URL ends in "WIM/u1/42/b&value=1" after the set base URL.
        String functionName = "WIM/" + selfUserId + "/" + messageId + "/" + button.cardSubBtnId;
        String url = CustomerDefine.luaSetUrl + functionName + "&value=" + state;
        JsonRequest setButtonStateRequest = new JsonRequest(0, url, "", new ButtonRequestCallback(this, true, button));
        RequestManager.getInstance().postRequest(setButtonStateRequest);
        GLog.d( "IMUniversalCard6MsgView","setButtonState url:"+url);
    }

    /**
     * 查询按钮状态
     */
    private void queryButtonState(IMUniversalCard6Msg.CardButtonItem button, String selfUserId, long messageId) {
        // Uses the same key as the submit request, appended to the get base URL with no value, so
        // a query and a submit for one button address the same server entry.
        String functionName = "WIM/" + selfUserId + "/" + messageId + "/" + button.cardSubBtnId;
        String url = CustomerDefine.luaGetUrl + functionName;
        JsonRequest getButtonStateRequest = new JsonRequest(0, url, "", new ButtonRequestCallback(this, false, button));
        RequestManager.getInstance().postRequest(getButtonStateRequest);
        GLog.d( "IMUniversalCard6MsgView","getButtonState url:"+url);
    }

    /**
     * Holds the view and the button item weakly, so a pending request does not keep a recycled
     * view or its message data in memory. If either has been collected, success replies are
     * dropped.
     */
    private static class ButtonRequestCallback extends RequestCallback {
        WeakReference<IMUniversalCard6MsgView> viewRef;
        boolean isSubmit;
        WeakReference<IMUniversalCard6Msg.CardButtonItem> itemRef;
        ButtonRequestCallback(IMUniversalCard6MsgView viewRef,boolean isSubmit, IMUniversalCard6Msg.CardButtonItem itemRef) {
            this.viewRef = new WeakReference<>(viewRef);
            this.isSubmit = isSubmit;
            this.itemRef = new WeakReference<>(itemRef);
        }

        /**
         * Errors are only logged and shown as a toast of the result text; the button state is left
         * unchanged.
         */
        @Override
        public void onErrorCallback(String result) {
            GLog.d("IMUniversalCard6MsgView", "onErrorCallback result= " + result);
            ToastUtil.showToast(result);
        }

        @Override
        public void onSuccessCallback(final String result) {
            GLog.d("IMUniversalCard6MsgView", "onSuccessCallback result= " + result);
            final IMUniversalCard6MsgView view = viewRef.get();
            final IMUniversalCard6Msg.CardButtonItem item = itemRef.get();
            if (view == null || item == null) {
                return;
            }
            // A submit counts as done only when the reply is exactly "true"; any other reply
            // leaves the state alone.
            if (isSubmit) {
                if("true".equals(result)){
                    item.cardSubBtnState = doneState;
                    ExecutorUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view.showsItem(item)) {
                                view.disableButtons();
                            }
                        }
                    });
                }

            } else {
                // A query reply is stored as the state verbatim, whatever it is. Only "1" disables
                // the buttons, and that view work is posted to the UI thread.
                item.cardSubBtnState = result;
                if (doneState.equals(result)) {
                    ExecutorUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view.showsItem(item)) {
                                view.disableButtons();
                            }
                        }
                    });
                }
            }
        }
    }

}
