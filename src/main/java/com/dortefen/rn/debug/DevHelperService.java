/*
 * Runs a foreground service during debugging whose ongoing notification opens DevHelperActivity
 * when tapped, which triggers a JS reload. The notification is built and shown from onCreate, so
 * it appears once per service creation. Outside debug mode nothing is shown and startForeground is
 * not called. Binding returns null, so the service is used only through startService.
 */
package com.dortefen.rn.debug;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dortefen.rn.R;
import com.dortefen.rn.switcher.RNDebugSwitcher;

/**
 * DevHelperService
 * 调试期间显示常驻通知，点击通知打开DevHelperActivity去触发reload bundle操作.
 *
 */
public class DevHelperService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        DevHelperService.this.showNotification(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds against the "redbox" channel, which on Android 8.0 and later is created below before
     * the notification is posted, because notifications there need an existing channel.
     */
    public void showNotification(Context context) {
        if (!RNDebugSwitcher.getInstance().isDebug()) {
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated builds reuse one PendingIntent;
        // the intent carries no extras, so nothing is lost by the update.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "redbox")
                        .setSmallIcon(R.drawable.icon_wubarn_error)
                        .setContentTitle("WubaRN调试Helper")
                        .setContentText("点击重新加载JS页面")
                        .setAutoCancel(false)
                        .setContentIntent(PendingIntent.getActivity(context, 0,
                                new Intent(context, DevHelperActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                        .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notGroupId = "normalNotification";
            NotificationChannelGroup notNormalGroup =
                    new NotificationChannelGroup(notGroupId, "常规通知");
            notificationManager.createNotificationChannelGroup(notNormalGroup);

            NotificationChannel notificationChannel =
                    new NotificationChannel("redbox", "RN通知",
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setGroup(notGroupId);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Promotes the service to the foreground with this notification; the same id is used on
        // each call, so the notification is replaced rather than duplicated.
        startForeground(16, notificationBuilder.build());
    }
}
