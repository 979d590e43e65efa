/*
 * Checks notification permission and prompts the user to turn it on. checkNotificationPermission
 * is the entry point: when Room.isOppo() is true it asks Push to request permission, and when
 * Room.isVivo() is true it runs isChannelEnabled, which may create the channel. If that check
 * fails, it shows a dialog whose positive button opens the app's notification settings. Every step
 * uses the context and channel values given to the constructor.
 */
package com.valmevio.pushimpl.lib.responsityimpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.valmevio.pushimpl.kit.config.Room;
import com.dortefen.wbpush.Push;

public class PushPermissionHandle {

    private Context context;

    /**
     * The only constructor replaces both defaults, and channelName is used only when the channel
     * has to be created.
     */
    private String channelId = "flexibleemployment";

    private String channelName = "推送通知";

    public PushPermissionHandle(@NonNull Context context, @NonNull String channelId, String channelName) {
        this.context = context;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    /**
     * Returns false only for a null context and true otherwise, whatever the checks find, so the
     * result does not say whether notifications are enabled. Both branches run if both tests are
     * true.
     */
    public boolean checkNotificationPermission() {

        if (context == null) {
            return false;
        }

        if (Room.isOppo()) {
            Push.getInstance().requestOppoNotificationPermission();
        }
        if (Room.isVivo()) {
            checkChannelOrPrompt(context, channelId);
        }
        return true;
    }

    private void checkChannelOrPrompt(Context context, String channelId) {
        if (!isChannelEnabled(context, channelId)) {
            showPermissionDialog(context);
        }
    }

    private boolean isChannelEnabled(Context context, String channelId) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        boolean notificationsEnabled = managerCompat.areNotificationsEnabled();

        // Channels exist only from API 26, so older systems fall back to the app-wide switch
        // alone.
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // A missing channel is created with high importance and read back, so the check also
            // registers it. A new channel then counts as enabled whenever the app-wide switch is
            // on.
            if (channel == null) {
                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
                channel = notificationManager.getNotificationChannel(channelId);
            }
            // Example: notifications on but this channel set to none by the user gives true &&
            // false, so false, and the dialog is shown.
            return notificationsEnabled && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }

        return notificationsEnabled;
    }

    private void openNotificationSettings(Context context) {
        Intent localIntent = new Intent();
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
        // otherwise startActivity throws.
        if (!(context instanceof Activity)) {
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // The package extra makes the settings screen open on this app's own notification
            // page.
            context.startActivity(localIntent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName()));
        } else {
            localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            context.startActivity(localIntent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName()));
        }
    }

    /**
     * Shown every time the check fails. It can be cancelled with back, and the negative button
     * only closes it.
     */
    private void showPermissionDialog(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setMessage("当前应用需要通知权限，请前往设置界面，打开通知渠道权限")
                .setCancelable(true)
                .setPositiveButton("前往", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openNotificationSettings(context);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        alertDialogBuilder.create().show();

    }
}
