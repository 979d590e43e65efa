/*
 * Debounces notifications: showNotify queues the message on a lazily started background
 * HandlerThread with a 50 ms delay, first removing any still-queued message with the same what, so
 * rapid calls for one user and notifyId leave only the last one; subclasses handle it in
 * dispatchMessage on that thread.
 */
package com.android.gmacs.logic;

import android.app.Notification;
import android.os.Handler;
import android.os.HandlerThread;

import com.common.gmacs.parse.message.Message;

public abstract class NotifyHelper {
    public int notifyId;
    Handler handler;
    HandlerThread handlerThread;

    public NotifyHelper(int notifyId) {
        this.notifyId = notifyId;
    }

    public static int generateNotifyId(int notifyId, String gmacsUserId) {
        return (gmacsUserId + notifyId).hashCode();
    }

    public void showNotify(Message msg, String gmacsUserId) {
        if (msg == null) return;
        if (msg.getMsgContent() == null) return;
        if (handlerThread == null) {
            handlerThread = new HandlerThread("NotificationDispatcher");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(android.os.Message message) {
                    super.handleMessage(message);
                    NotifyHelper.this.dispatchMessage((Message) message.obj);
                }
            };
        }
        android.os.Message message = handler.obtainMessage();
        // The same value generateNotifyId returns; for example, user "u1" with notifyId 5 hashes
        // the string "u15".
        message.what = (gmacsUserId + notifyId).hashCode();
        message.obj = msg;
        handler.removeMessages(message.what);
        handler.sendMessageDelayed(message, 50);
    }

    protected abstract Notification buildNotification(Notification notification);

    protected abstract void dispatchMessage(Message msg);
}
