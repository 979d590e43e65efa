/*
 * Adapts MobPush callbacks to the library's own dispatcher. Only custom pass-through messages lead
 * to further work. Their extras map supplies title, content and a JSON custom_content field, which
 * are packed into a PushMessageModel tagged "mob" and passed to PushDispatcher. When
 * custom_content is absent or cannot be parsed, an invalid-message error is reported instead. The
 * notification, open, tag and alias callbacks only log what they received.
 */
package com.dortefen.wbpush.mob;

import android.content.Context;
import android.text.TextUtils;

import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.MobPushReceiver;
import com.dortefen.wbpush.Push;
import com.dortefen.wbpush.core.PushDispatcher;
import com.dortefen.wbpush.parameter.bean.MessageInfo;
import com.dortefen.wbpush.parameter.bean.PushMessageModel;
import com.dortefen.wbpush.receiver.PushErrorHelper;
import com.dortefen.wbpush.util.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MobReceiver  implements MobPushReceiver {
    private String tag = MobReceiver.class.getSimpleName();
    @Override
    public void onCustomMessageReceive(Context context, MobPushCustomMessage mobPushCustomMessage) {
        Logger.debug(tag,"onCustomMessageReceive "+mobPushCustomMessage.toString());
        mobPushCustomMessage.getContent();//所有数据的传输都为串类型。此键值用于用户对信息的描述字段，或者消息标准
        mobPushCustomMessage.getMessageId();//自定义消息的id，每条消息都会有一个唯一id
        // The extras map is read by key. An absent key yields null for that field, and the null is
        // stored as is in title or description.
        HashMap<String, String> customValue = mobPushCustomMessage.getExtrasMap();
        String title = customValue.get("title");
        String content = customValue.get("content");
        //解析自定义透传消息，用来做业务处理。
        String customerContent = customValue.get("custom_content");
        PushMessageModel msg = new PushMessageModel();
        msg.messageType = Push.MessageType.PassThrough;
        msg.pushType = "mob";
        msg.isReceiver = true;
        msg.title = title;
        msg.description = content;
        MessageInfo messageInfo = new MessageInfo();
        // The message is dispatched only when custom_content decodes. A title and content alone
        // are not enough to reach onMessageReceived.
        if (customerContent != null && !TextUtils.isEmpty(customerContent)) {
            try {
                // new JSONObject needs JSON object text. So custom_content "abc" throws
                // JSONException and takes the error branch, while a well-formed object such as {}
                // goes on to MessageInfo.decode.
                messageInfo.decode(new JSONObject(customerContent));
                msg.serveMessage = messageInfo;
                PushDispatcher.getInstance().onMessageReceived(msg);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.error(tag, "onCustomMessageReceive customerContent decode error," + e.toString());
                // The error carries CODE_INVALID_MESSAGE with a message looked up through
                // PushErrorHelper for this context, the same pair used for the empty case below.
                PushDispatcher.getInstance().onError(PushErrorHelper.CODE_INVALID_MESSAGE, PushErrorHelper.getInstance().getErrorMessage(context, PushErrorHelper.CODE_INVALID_MESSAGE));
            }
        } else {
            Logger.error(tag, "onCustomMessageReceive customerContent is null or empty.");
            PushDispatcher.getInstance().onError(PushErrorHelper.CODE_INVALID_MESSAGE, PushErrorHelper.getInstance().getErrorMessage(context, PushErrorHelper.CODE_INVALID_MESSAGE));
        }
    }



    @Override
    public void onNotifyMessageReceive(Context context, MobPushNotifyMessage mobPushNotifyMessage) {
        // Notification arrivals are not forwarded to PushDispatcher and only appear in the log,
        // and the same holds for the open, tag and alias callbacks below.
        Logger.debug(tag,"onNotifyMessageReceive "+mobPushNotifyMessage.toString());
    }

    @Override
    public void onNotifyMessageOpenedReceive(Context context, MobPushNotifyMessage mobPushNotifyMessage) {
        Logger.debug(tag,"onNotifyMessageOpenedReceive "+mobPushNotifyMessage.toString());
    }

    @Override
    public void onTagsCallback(Context context, String[] strings, int i, int i1) {
        Logger.debug(tag,"onTagsCallback ");
    }

    @Override
    public void onAliasCallback(Context context, String s, int i, int i1) {
        Logger.debug(tag,"onAliasCallback ");
    }
}
