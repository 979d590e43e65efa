/*
 * App-level settings with placeholder defaults that can be changed only inside this module;
 * equals, hashCode and toString compare only id.
 */
package com.valmevio.cofigkit.lib.model

data class ConfigParams (val id: String){
    var deviceKey: String = "YOUR_DEVICE_KEY"
        internal set

    var certifyAppId: String = "YOUR_CERTIFY_APP_ID"
        internal set
    var certifyPid: String = "63"
        internal set

    var productId: String = "example-flexibleemployment"
        internal set
    var bizPath: String = "example"
        internal set
    var bizDomain: String = ".portal.example"
        internal set
    var loginResourceId: Int = 0
        internal set
    var useProtocolLink: String = "https://portal.example/#/useProtocol"
        internal set
    var policyProtocol: String = "https://portal.example/#/privacyPolicy"
        internal set
    var wxId: String = "YOUR_WX_APP_ID"
        internal set
    var wxSecret: String = ""
        internal set
    /**
     * Holds JSON array text, empty by default, in the shape that PermissionManager.parsePermission
     * reads.
     */
    var permissionInfo = "[]"
        internal set
}
