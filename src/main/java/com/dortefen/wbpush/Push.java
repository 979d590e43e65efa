package com.dortefen.wbpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.dortefen.wbpush.core.PushDispatcher;
import com.dortefen.wbpush.getui.GetuiManager;
import com.dortefen.wbpush.mob.MobManager;
import com.dortefen.wbpush.util.Logger;
import com.mob.pushsdk.MobPush;

import java.io.Serializable;

/**
 * Entry point of the push SDK. initPush registers the Mob and Getui channels; messages and clicks
 * from them reach the listeners added with addPushListener through PushDispatcher. The user and
 * the alias are bound on the Mob channel, which delivers the app's messages.
 */
public class Push {

    private static final String TAG = "Push";

    /** Status given to onNotificationStatus. */
    public static final int NOTIFICATION_STATUS_OFF = 0;
    public static final int NOTIFICATION_STATUS_ON = 1;

    private static volatile Push instance;

    private Context context;
    private MobManager mobManager;
    private GetuiManager getuiManager;

    private Push() {
    }

    public static Push getInstance() {
        if (instance == null) {
            synchronized (Push.class) {
                if (instance == null) {
                    instance = new Push();
                }
            }
        }
        return instance;
    }

    public void addPushListener(WPushListener listener) {
        PushDispatcher.getInstance().addListener(listener);
    }

    /**
     * To be called once the user has agreed to the privacy rules: the grant is passed on to the
     * Mob SDK before it registers. The channels are registered once a process; a later call only
     * takes the new context and config.
     */
    public void initPush(Context context, PushConfig config) {
        this.context = context.getApplicationContext();
        Logger.setEnableLog(config.isEnableLog());
        Logger.debug(TAG, "initPush appId:" + config.getAppId() + " online:" + config.isOnlineEnvironment());
        PushDispatcher.getInstance().attach(this.context, config);
        if (mobManager != null) {
            return;
        }

        mobManager = new MobManager(this.context);
        mobManager.grantPolicy(true);
        mobManager.doRegister();

        getuiManager = new GetuiManager(this.context);
        getuiManager.doRegister();
        getuiManager.dynamicGuard();
    }

    /**
     * Connects the push service again from an activity if it was dropped.
     */
    public void connectService(Activity activity) {
        Logger.debug(TAG, "connectService stopped:" + MobPush.isPushStopped());
        if (MobPush.isPushStopped()) {
            MobPush.restartPush();
        }
    }

    /**
     * Reports to the listeners whether notifications are on; when they are off it opens the
     * app's notification settings so the user can turn them on.
     */
    public void requestOppoNotificationPermission() {
        if (context == null) {
            Logger.error(TAG, "requestOppoNotificationPermission, push is not initialized.");
            return;
        }
        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        PushDispatcher.getInstance().onNotificationStatus(enabled ? NOTIFICATION_STATUS_ON : NOTIFICATION_STATUS_OFF);
        if (!enabled) {
            Intent settings = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settings);
        }
    }

    public void bindUser(String userID) {
        bindUser(userID, null);
    }

    /**
     * The user is kept as the device's one tag ("userID" or "userID@source"); an empty user ID
     * clears it.
     */
    public void bindUser(String userID, String source) {
        Logger.debug(TAG, "bindUser " + userID + " source:" + source);
        MobPush.cleanTags();
        if (!TextUtils.isEmpty(userID)) {
            String tag = TextUtils.isEmpty(source) ? userID : userID + "@" + source;
            MobPush.addTags(new String[]{tag});
        }
    }

    /**
     * An empty alias deletes the alias.
     */
    public void bindAlias(String alias) {
        Logger.debug(TAG, "bindAlias " + alias);
        if (TextUtils.isEmpty(alias)) {
            MobPush.deleteAlias();
        } else {
            MobPush.setAlias(alias);
        }
    }

    public enum MessageType {
        Notify, PassThrough
    }

    public static class PushMessage implements Serializable {
        public String messageID;
        public String messageContent;
        public int messageContentType;
        public MessageType messageType;
        public String pushType;
        public String title;
        public String description;

        @Override
        public String toString() {
            return "PushMessage{messageID='" + messageID + "', messageContent='" + messageContent
                    + "', messageContentType=" + messageContentType + ", messageType=" + messageType
                    + ", pushType='" + pushType + "', title='" + title + "', description='"
                    + description + "'}";
        }
    }

    public interface WPushListener {
        void onMessageArrived(PushMessage pushMessage);

        void onNotificationClicked(PushMessage pushMessage);

        void onError(int errorCode, String reason);

        void onDeviceIDAvailable(String deviceId);

        void onRequiredPermissions(String[] permissions);

        void onNotificationStatus(int status);
    }
}
