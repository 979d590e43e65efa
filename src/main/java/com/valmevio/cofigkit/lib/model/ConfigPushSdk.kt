/*
 * Holds the push SDK settings; all three fields take part in equality.
 */
package com.valmevio.cofigkit.lib.model

data class ConfigPushSdk(
    val appId: String,
    val appKey: String,
    val isOnline: Boolean
)
