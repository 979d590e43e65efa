/*
 * Provides debug helpers through one eagerly created instance: saving and reading the packager
 * host, and reporting exceptions as notifications. saveServerIP appends the packager port to a
 * host and stores the result under the debug_http_host key in the default shared preferences.
 * getServerIP reads the host back through React Native's PackagerConnectionSettings. showError
 * posts a separate notification for each throwable, and tapping it opens
 * WubaRNExceptionDetialActivity with that throwable's message and stack trace.
 */
package com.dortefen.rn.debug;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.packagerconnection.PackagerConnectionSettings;
import com.dortefen.rn.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Debug support: packager server host and error notifications.
 *
 */
public class WubaRNDebugSupport {
    private static final WubaRNDebugSupport instance = new WubaRNDebugSupport();
    /**
     * Hands out a new notification id and PendingIntent request code on each showError call;
     * getAndIncrement keeps them distinct across threads.
     */
    private AtomicInteger notificationIdCounter = new AtomicInteger(9988);
    // The packager's port: 8081, or the port of the URL in the system property jiuyetong.rn.packager.
    private static final String serverAddressFormat = "%s:" + packagerPort();

    /**
     * URI.create throws IllegalArgumentException for a malformed property value, and this surfaces
     * while the class is initialised; a URL without a port gives -1 and so falls back to the
     * default.
     */
    private static String packagerPort() {
        String packager = System.getProperty("jiuyetong.rn.packager");
        int port = packager == null ? -1 : java.net.URI.create(packager).getPort();
        return port == -1 ? "8081" : String.valueOf(port);
    }

    public static WubaRNDebugSupport getInstance() {
        return instance;
    }

    private WubaRNDebugSupport() {
    }

    public void saveServerIP(Context context, String ip) {
        // For the host "host", with the property unset, this stores "host:8081".
        String realIP = String.format(serverAddressFormat, ip);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the value is saved before the method returns.
        sharedPreferences.edit().putString("debug_http_host", realIP).commit();
    }


    public String getServerIP(Context context) {
        PackagerConnectionSettings packagerConnectionSettings =
                new PackagerConnectionSettings(context);
        return packagerConnectionSettings.getDebugServerHost();
    }

    public void showError(Context context, Throwable e) {
        // Returns silently for a null context or a null throwable.
        if (e == null || context == null) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent =
                WubaRNExceptionDetialActivity.createIntent(context, e.getLocalizedMessage(),
                        Log.getStackTraceString(e));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the id as the request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT cannot overwrite the title and stack trace held by an earlier one.
        int notificationId = notificationIdCounter.getAndIncrement();
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "redbox")
                        .setSmallIcon(R.drawable.icon_wubarn_error)
                        .setContentTitle("WubaRN Exception")
                        .setContentText(e.getClass().getSimpleName())
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, notificationId,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT))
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
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
