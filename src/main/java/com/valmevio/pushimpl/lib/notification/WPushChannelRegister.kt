/*
 * Collects channel descriptions, and on Android O and later registerChannels creates one
 * NotificationChannel for each, with default importance, through the system NotificationManager;
 * on older versions it does nothing.
 */
package com.valmevio.pushimpl.lib.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.valmevio.pushimpl.lib.model.NotificationChannelBean
import com.valmevio.pushimpl.lib.services.IPushChannelRegister

class WPushChannelRegister : IPushChannelRegister {

    /**
     * Kept in insertion order, so channels are created in the order they were added.
     */
    private val channels = ArrayList<NotificationChannelBean>()

    override fun addChannel(channelBean: NotificationChannelBean) {
        channels.add(channelBean)
    }

    override fun registerChannels(context: Context) {
        val size = channels.size
        // With no channels, returns before looking up the system service.
        if (size <= 0) return
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The !! throws if the service lookup returns null.
            val nm: NotificationManager = context.getSystemService(
                NotificationManager::class.java
            )!!
            for (i in 0 until size) {
                val channelBean = channels[i]
                val channel = NotificationChannel(channelBean.id, channelBean.name, importance)
                nm.createNotificationChannel(channel)
            }
        }
    }
}
