/*
 * Keeps the app in the foreground during a call with a low-importance notification that reopens
 * WRTCRoomActivity when tapped. On creation it registers the notification channel where channels
 * exist, builds the notification and calls startForeground. Each start command subscribes the
 * service to session state on the WRTCManager singleton, and a finished session stops the service.
 * The service cannot be bound and ignores the started callback.
 */
package com.dortefen.android.wrtckit.controller

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.dortefen.android.wrtckit.R
import com.dortefen.android.wrtckit.WRTCRoomActivity
import com.dortefen.android.wrtckit.util.WRTCEnvi

class ChattingForegroundService : Service(), WRTCManager.SessionStateSubscriber {

    lateinit var notification: Notification

    override fun onCreate() {
        // Notification channels exist only from Android O on; the channel id here must match the
        // one given to the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "wrtc_chatting",
                "微聊音视频通话",
                NotificationManager.IMPORTANCE_MIN
            )
            // The channel is registered through WRTCEnvi.context, so when that context is null no
            // channel is created here.
            WRTCEnvi.context?.let {
                (it.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .createNotificationChannel(channel)
            }
        }

        val intent = Intent(this, WRTCRoomActivity::class.java)
        // Request code 0 with FLAG_IMMUTABLE, so the intent cannot be altered by whoever fires it.
        val pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        notification =
            NotificationCompat.Builder(this, "wrtc_chatting")
                .setContentTitle("正在通话中")
                .setContentText("点击返回微聊音视频通话")
                .setSmallIcon(R.drawable.wrtc_ic_to_phone_normal)
                .setContentIntent(pi)
                .build()
        // The id is the clock in ms modulo 10000, with 0 taken as 1, e.g. 1700000012345 gives 2345.
        startForeground((System.currentTimeMillis() % 10000).toInt().coerceAtLeast(1), notification)
    }

    override fun onFinished() {
        // An explicit intent naming this class stops this service.
        stopService(Intent(baseContext, ChattingForegroundService::class.java))
    }

    override fun onStarted() {

    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Subscribing on every start command, not once in onCreate, so session callbacks are wired
        // only once the service has really been started.
        WRTCManager.getInstance().setSessionStateSubscriber(this)
        return super.onStartCommand(intent, flags, startId)
    }

}
