/*
 * Holds fixed IM settings: source 48, app id, client type "app", and env 0.
 */
package com.wb.college.imimpl.lib.config

class IMSdkConfigInfo {
    val source = 48
    val imAppId = "YOUR_IM_APP_ID"  // IM云上的源生id
    val imClientType = "app"
    val env: Int
        get() {
            return 0
        }
}
