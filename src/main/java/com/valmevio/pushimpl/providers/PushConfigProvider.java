/*
 * Prepares push delivery when the configPush route opens. It stores the activity and callbacks in
 * the inherited fields, and connects Push to the activity when Room.isEmui() is true. It then
 * registers notification channels through WPushChannelRegister. No success or failure callback is
 * sent.
 */
package com.valmevio.pushimpl.providers;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.pushimpl.kit.config.Room;
import com.valmevio.pushimpl.lib.model.NotificationChannelBean;
import com.valmevio.pushimpl.lib.notification.WPushChannelRegister;
import com.valmevio.pushimpl.lib.services.IPushChannelRegister;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.dortefen.wbpush.Push;

import java.util.HashMap;

@Route(path = "college://push/configPush")
public class PushConfigProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> extras, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        // These fields are assigned directly instead of through super.onCreate.
        super.activity = activity;
        super.requestCallBack = requestCallBack;
        super.delegateCallBack = delegateCallBack;

        if (Room.isEmui()) {
            Push.getInstance().connectService(activity);
        }

        // Runs after the optional connect, with the activity as the context for channel
        // registration.
        configNotificationChannel(activity);
    }


    /**
     * 配置消息通知渠道
     */
    private void configNotificationChannel(Context context) {
        IPushChannelRegister pushChannelRegister = new WPushChannelRegister();
        NotificationChannelBean employ = new NotificationChannelBean("employ", "推送通知");
        NotificationChannelBean im = new NotificationChannelBean("im-notification", "新消息通知");

        // When Room.isMiui() is true, a high_system channel is added first, so three channels
        // reach registerChannels; otherwise two do.
        if (Room.isMiui()) {
            NotificationChannelBean miSystemChannel = new NotificationChannelBean("high_system", "服务提醒");
            pushChannelRegister.addChannel(miSystemChannel);
        }

        pushChannelRegister.addChannel(employ);
        pushChannelRegister.addChannel(im);

        // Called once after every addChannel, so all added beans are present when registration
        // runs.
        pushChannelRegister.registerChannels(context);
    }

}
