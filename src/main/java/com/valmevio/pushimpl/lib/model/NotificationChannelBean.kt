/*
 * Holds an id and a display name for one notification channel.
 */
package com.valmevio.pushimpl.lib.model

data class NotificationChannelBean(val id: String, val name: String)
