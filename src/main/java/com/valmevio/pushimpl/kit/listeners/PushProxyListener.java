/*
 * Sits between the push SDK and PushEventListener and filters callbacks before forwarding them.
 * Message arrivals are passed on only while the app is in the foreground. Clicks first run through
 * a PushMsgHandlerChain that holds an IMPushMsgHandler, and then reach the event listener. The
 * other callbacks do nothing.
 */
package com.valmevio.pushimpl.kit.listeners;

import com.valmevio.pushimpl.lib.messageintercept.IMPushMsgHandler;
import com.valmevio.pushimpl.lib.messageintercept.PushMsgHandlerChain;
import com.valmevio.utilimpl.appstatus.AppStatusUtil;
import com.dortefen.wbpush.Push;

public class PushProxyListener implements Push.WPushListener {

    private PushEventListener eventListener;
    private PushMsgHandlerChain msgHandlerChain;

    public PushProxyListener() {
        eventListener = new PushEventListener();
        msgHandlerChain = new PushMsgHandlerChain();
        // The chain is built once per proxy, with IMPushMsgHandler as its only registered handler.
        msgHandlerChain.addMsgHandler(new IMPushMsgHandler());
    }

    @Override
    public void onMessageArrived(Push.PushMessage pushMessage) {
        // Arrivals received while the app is in the background are dropped, not queued for later.
        if (AppStatusUtil.isOnForeground()) {
            eventListener.onMessageArrived(pushMessage);
        }
    }

    @Override
    public void onNotificationClicked(Push.PushMessage pushMessage) {
        // The chain runs first, and the event listener call that follows does not depend on
        // anything the chain does.
        msgHandlerChain.handle(pushMessage);
        eventListener.onNotificationClicked(pushMessage);
    }

    @Override
    public void onError(int errorCode, String reason) {

    }

    @Override
    public void onDeviceIDAvailable(String deviceId) {

    }

    @Override
    public void onRequiredPermissions(String[] permissions) {

    }

    @Override
    public void onNotificationStatus(int status) {

    }
}
