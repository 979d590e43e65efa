/*
 * Receives push SDK callbacks and forwards message arrivals and notification clicks to a
 * PushEventProcessor it owns. The error, device ID and notification status callbacks do nothing,
 * and permission requests only log the first requested permission name.
 */
package com.valmevio.pushimpl.kit.listeners;

import android.util.Log;

import com.valmevio.pushimpl.kit.utils.PushEventProcessor;
import com.dortefen.wbpush.Push;

/**
 * 作用: 事件监听器
 */
public class PushEventListener implements Push.WPushListener {

    /**
     * Each listener has its own processor, which caches its router and Gson across calls.
     */
    private PushEventProcessor eventProcessor = new PushEventProcessor();

    @Override
    public void onMessageArrived(Push.PushMessage pushMessage) {
        Log.d("CollegePush", "receive the message arrive event");
        eventProcessor.handleMessageArrived(pushMessage);
    }

    @Override
    public void onNotificationClicked(Push.PushMessage pushMessage) {
        Log.d("CollegePush", "the notification is clicked");
        eventProcessor.handleNotificationClick(pushMessage);

    }

    @Override
    public void onError(int errorCode, String reason) {

    }

    @Override
    public void onDeviceIDAvailable(String deviceId) {

    }

    @Override
    public void onRequiredPermissions(String[] permissions) {
        Log.d("PushImpl", permissions[0]);
    }

    @Override
    public void onNotificationStatus(int status) {

    }
}
