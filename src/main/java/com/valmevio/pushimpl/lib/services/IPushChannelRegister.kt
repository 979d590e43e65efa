/*
 * Contract for queueing notification channels and later creating them with a Context.
 */
package com.valmevio.pushimpl.lib.services

import android.content.Context
import com.valmevio.pushimpl.lib.model.NotificationChannelBean

interface IPushChannelRegister {
    fun addChannel(channelBean: NotificationChannelBean)
    fun registerChannels(context: Context)
}
