/*
 * Holds IM login data from a token response. clientType and imEnv sit outside the primary
 * constructor, so they default to "app" and "qa" and are left out of equals, hashCode, copy and
 * toString.
 */
package com.wb.college.imimpl.lib.model

data class CollegeIMInfo(
        val appid: String,
        val imToken: String,
        val tokenTTL: Int,
        val userId: String,
        val userSource: Int) {
    var clientType: String = "app"
    var imEnv = "qa"

    constructor(appid: String, imToken: String, tokenTTL: Int, userId: String, userSource: Int, clientType: String, imEnv: String) : this(appid, imToken, tokenTTL, userId, userSource) {
        this.clientType = clientType
        this.imEnv = imEnv
    }
}
