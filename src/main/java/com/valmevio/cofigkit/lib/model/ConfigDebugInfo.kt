/*
 * Debug settings that can be changed only inside this module; equals, hashCode and toString use
 * only id.
 */
package com.valmevio.cofigkit.lib.model

data class ConfigDebugInfo(val id: String = "default") {

    /**
     * Always uses id "default"; isDebug is set after the primary constructor runs.
     */
    constructor(isDebug: Boolean) : this("default") {
        this.isDebug = isDebug
    }

    var buglyAppID: String = "YOUR_BUGLY_APP_ID"
        internal set

    var isOpenLog: Boolean = true
        internal set

    var isDebug: Boolean = false
        internal set
}
