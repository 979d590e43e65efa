/*
 * A singleton that passes push events on to every registered listener. Push.initPush calls attach
 * with the context and config; onTokenReceived, onMessageReceived and onError take incoming
 * events, and WPushGActivity reports clicks. Each fan-out loops over a copy of the listener list
 * made under the list's lock. Without attach, no notification is shown and a click never opens the
 * app.
 */
package com.dortefen.wbpush.core;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dortefen.wbpush.Push;
import com.dortefen.wbpush.PushConfig;
import com.dortefen.wbpush.activity.WPushGActivity;
import com.dortefen.wbpush.parameter.bean.PushMessageModel;
import com.dortefen.wbpush.receiver.PushErrorHelper;
import com.dortefen.wbpush.util.ListUtils;
import com.dortefen.wbpush.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands what the channels receive to the WPushListeners. A message that the app's own receiver got
 * and that has a title or a description is also shown as a notification; its click comes back
 * through WPushGActivity to onNotificationClicked.
 */
public class PushDispatcher {
    private static final String TAG = "PushDispatcher";
    /** Channel for notifications whose message names none. */
    public static final String DEFAULT_CHANNEL_ID = "wpush";
    private static final String DEFAULT_CHANNEL_NAME = "推送通知";

    private static final PushDispatcher INSTANCE = new PushDispatcher();

    /**
     * Callbacks iterate only copies of this list made by snapshot.
     */
    private final ArrayList<Push.WPushListener> listeners = new ArrayList<>();
    /**
     * Starts at 1 and increases with each shown notification. The same number is both the
     * notification id and the PendingIntent request code, so each notification keeps its own click
     * intent and FLAG_UPDATE_CURRENT does not overwrite an earlier one's extras.
     */
    private final AtomicInteger notificationId = new AtomicInteger(1);
    private Context context;
    private PushConfig config;

    private PushDispatcher() {
    }

    public static PushDispatcher getInstance() {
        return INSTANCE;
    }

    public void attach(Context context, PushConfig config) {
        // Keeping the application context stops the singleton from holding on to an activity.
        this.context = context.getApplicationContext();
        this.config = config;
    }

    public void addListener(Push.WPushListener listener) {
        ListUtils.addToList(listeners, listener);
    }

    public void onTokenReceived(String pushType, String token, boolean success) {
        Logger.debug(TAG, "onTokenReceived " + pushType + " success:" + success);
        // A failed or empty token reaches no listener; only a usable device id is announced.
        if (!success || TextUtils.isEmpty(token)) {
            return;
        }
        for (Push.WPushListener listener : snapshot()) {
            listener.onDeviceIDAvailable(token);
        }
    }

    public void onMessageReceived(PushMessageModel model) {
        Push.PushMessage message = new Push.PushMessage();
        message.messageID = model.serveMessage.messageId;
        message.messageContent = model.serveMessage.messageContent;
        message.messageContentType = model.serveMessage.messageContentType;
        message.messageType = model.messageType;
        message.pushType = model.pushType;
        message.title = model.title;
        message.description = model.description;
        Logger.debug(TAG, "onMessageReceived " + message);

        // Only messages that the app's own receiver took and that have some visible text are
        // shown; e.g. an empty title with description "x" shows a notification with no title.
        // Listeners are told in every case, after the notification is posted.
        if (model.isReceiver && (!TextUtils.isEmpty(model.title) || !TextUtils.isEmpty(model.description))) {
            showNotification(message, model.serveMessage.channelId);
        }
        for (Push.WPushListener listener : snapshot()) {
            listener.onMessageArrived(message);
        }
    }

    /**
     * Called by WPushGActivity when a notification shown here is clicked.
     */
    public void onNotificationClicked(Activity activity, Push.PushMessage message) {
        Logger.debug(TAG, "onNotificationClicked " + message);
        for (Push.WPushListener listener : snapshot()) {
            listener.onNotificationClicked(message);
        }
        // A null config, meaning attach never ran, skips the launch even though listeners were
        // told.
        if (config != null && config.isEnableJump()) {
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                activity.startActivity(launch);
            }
        }
    }

    public void onError(int code, String message) {
        Logger.error(TAG, "onError " + code + " " + message);
        for (Push.WPushListener listener : snapshot()) {
            listener.onError(code, message);
        }
    }

    public void onNotificationStatus(int status) {
        for (Push.WPushListener listener : snapshot()) {
            listener.onNotificationStatus(status);
        }
    }

    private void showNotification(Push.PushMessage message, String channelId) {
        if (context == null) {
            return;
        }
        // Messages without a channel id share the default channel.
        if (TextUtils.isEmpty(channelId)) {
            channelId = DEFAULT_CHANNEL_ID;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Each is created the first time its id is used and is
        // named after its id, except the default one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(new NotificationChannel(channelId,
                    DEFAULT_CHANNEL_ID.equals(channelId) ? DEFAULT_CHANNEL_NAME : channelId,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        int id = notificationId.getAndIncrement();
        Intent click = new Intent(context, WPushGActivity.class)
                .putExtra(WPushGActivity.EXTRA_MESSAGE, message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is added only from Android M, where the constant exists; newer Android
        // versions refuse PendingIntents that have no mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, click, flags);
        // Falls back to a platform icon when the application declares none (icon id 0).
        int icon = context.getApplicationInfo().icon != 0
                ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(message.title)
                .setContentText(message.description)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        try {
            // A SecurityException, e.g. when posting notifications is refused, is logged and
            // passed to the listeners through onError; it never reaches the caller of
            // onMessageReceived.
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException e) {
            onError(PushErrorHelper.CODE_NOTIFICATION_FAILED,
                    PushErrorHelper.getInstance().getErrorMessage(context, PushErrorHelper.CODE_NOTIFICATION_FAILED));
        }
    }

    /**
     * Copied under the list's lock, so callbacks run without holding it and a listener can add
     * listeners from inside a callback.
     */
    private ArrayList<Push.WPushListener> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}
