/*
 * Builds a shop card's body at bind time from a tree of element items and turns taps on its text
 * and button views into chat actions. setDataForView clears the container found in initView and
 * adds one view per top-level element, while createElementView recurses through group-like
 * elements. Tappable views carry their ElementItem as a tag and share this view as click listener,
 * so onClick reads the tag to choose between sending a text message, opening a browser page or
 * posting a request. initView must run first, since it stores the container and the context used
 * to create every element view.
 */
package com.android.gmacs.chat.view.card;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.logic.BangBangLogic;
import com.android.gmacs.utils.GmacsUiUtil;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMShopCommonCard1Msg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.parse.message.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class IMShopCommonCard1View extends IMMessageView {
    /**
     * Container that setDataForView empties and refills on each bind.
     */
    LinearLayout autoChangeView;
    IMShopCommonCard1Msg cardMsg;
    /**
     * Taken from the parent in initView; every element view created here is built with it.
     */
    Context context;

    /**
     * Maps one element to a view by its type, recursing into childs for group, submits and
     * buttons. An unrecognised type gives an empty padded View, so unknown elements take up space
     * but show nothing.
     */
    private View createElementView(IMShopCommonCard1Msg.ElementItem item) {
        View result = null;
        switch (item.type) {
            case "group": {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                for (IMShopCommonCard1Msg.ElementItem ele : item.childs) {
                    View ii = createElementView(ele);
                    layout.addView(ii);
                }
                layout.setPadding(5, 5, 5, 5);
                result = layout;
            }
            break;

            case "text": {
                TextView textView = new TextView(context);
                textView.setText(item.text);
                // Text with an action is colored like a button to show it can be tapped; without
                // one it is black, and onClick ignores it.
                if (TextUtils.isEmpty(item.action)) {
                    textView.setTextColor(Color.BLACK);
                } else {
                    textView.setTextColor(context.getResources().getColor(R.color.shop_common_card_button_text));
                }
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.shop_card1_text_size));
                textView.setGravity(Gravity.LEFT);
                textView.setPadding(5, 5, 5, 5);
                // The tag and listener let onClick recover this element's action data.
                textView.setOnClickListener(this);
                textView.setTag(item);
                result = textView;
            }
            break;

            case "submits": {
                LinearLayout layout = new LinearLayout(context);
                layout.setPadding(5, 0, 5, 0);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                for (IMShopCommonCard1Msg.ElementItem ele : item.childs) {
                    View ii = createElementView(ele);
                    layout.addView(ii);
                }
                // This padding replaces the one set right after construction, so the row ends with
                // 5 px on every side.
                layout.setPadding(5, 5, 5, 5);
                result = layout;
            }
            break;

            case "button":
            case "submit": {
                TextView textView = new TextView(context);
                textView.setText(item.text);
                textView.setTextColor(context.getResources().getColor(R.color.shop_common_card_button_text));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.shop_card1_button_size));

                textView.setBackgroundResource(R.drawable.shop_common_card_bt);
                // Long labels stay on one line and end in an ellipsis instead of wrapping.
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setOnClickListener(this);
                textView.setTag(item);
                result = textView;
            }
            break;

            case "buttons": {
                LinearLayout layout = new LinearLayout(context);
                layout.setPadding(5, 0, 5, 0);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                // Only the first two children become buttons, and any later child is dropped. Each
                // child must build a TextView (text, button or submit), or the cast below fails.
                int count = 0;
                for (IMShopCommonCard1Msg.ElementItem ele : item.childs) {
                    if (count < 2) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = 5;
                        params.rightMargin = 5;
                        TextView ii = (TextView) createElementView(ele);
                        ii.setLayoutParams(params);
                        layout.addView(ii);
                        count++;
                    } else {
                        break;
                    }
                }
                layout.setPadding(5, 5, 5, 10);
                result = layout;
            }
            break;

            default: {
                result = new View(context);
                result.setPadding(5, 5, 5, 5);
            }
            break;
        }
        return result;
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parent, int widthSpec) {
        if (sentBySelf) {
            view = inflater.inflate(R.layout.gmacs_adapter_msg_kf_common_card_right, parent, false);
        } else {
            view = inflater.inflate(R.layout.gmacs_adapter_msg_kf_common_card_left, parent, false);
        }
        view.setLayoutParams(new LinearLayout.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
        autoChangeView = (LinearLayout) view.findViewById(R.id.auto_change_view);
        context = parent.getContext();
        return view;
    }

    @Override
    public void onClick(View v) {
        // Cards the user sent are display-only, so taps on them do nothing.
        if (sentBySelf) {
            return;
        }
        IMShopCommonCard1Msg.ElementItem item = (IMShopCommonCard1Msg.ElementItem) v.getTag();
        // Plain text elements may carry no action
        if (item.action == null) {
            return;
        }
        // Unknown actions match no case and have no effect.
        switch (item.action) {
            case "sendMsg": {
                IMTextMsg textMsg = new IMTextMsg();
                textMsg.mMsg = item.text;
                // The element's qaLog goes along as the message extra in a one-key JSON object.
                JSONObject tempObj = new JSONObject();
                try {
                    tempObj.put("qaLog", item.qaLog);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                textMsg.extra = tempObj.toString();
                // Addressed to the chat's other party, with the device id left empty.
                Message.MessageUserInfo toUserInfo = new Message.MessageUserInfo();
                toUserInfo.mDeviceId = "";
                toUserInfo.mUserId = chat.getOtherId();
                toUserInfo.mUserSource = chat.getOtherSource();

                // Sent through the message manager for the chat's shop params, with the element's
                // text as the message body.
                chat.getWChatClient().getMessageManager(chat.getShopParams())
                        .sendIMMsg(chat.getTalkType(), textMsg, "", toUserInfo, null, null);
            }
            break;

            case "openURL": {
                Bundle extras = new Bundle();
                // actionData is the page URL, and the element text becomes the browser title.
                extras.putString("extra_url", item.actionData);
                extras.putString("extra_title", item.text);
                GmacsUiUtil.startBrowserActivity(view.getContext(), extras);
            }
            break;

            case "ajax":
                // Posts actionData and actionPostData as a session request for the chat's shop
                // params.
                new BangBangLogic(chat.getWChatClient()).smartCardRequestSessionPost(chat.getShopParams(), item.actionData, item.actionPostData);
                break;
        }

    }

    @Override
    public void setDataForView(IMMessage data) {
        super.setDataForView(data);
        cardMsg = (IMShopCommonCard1Msg) data;
        // Views are recycled, so elements from a card bound earlier are removed before the new
        // ones are built; a null element list leaves the card empty.
        autoChangeView.removeAllViews();
        if (cardMsg.mElementList != null) {
            for (IMShopCommonCard1Msg.ElementItem item : cardMsg.mElementList) {
                View v = createElementView(item);
                autoChangeView.addView(v);
            }
        }
    }
}
