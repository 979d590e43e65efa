/*
 * Login parameters: user ID, source, token and device ID; only deviceId is read-only.
 */
package com.wb.college.imimpl.lib.model

data class IMLoginBean(var userID: String, var source: Int, var imToken: String, val deviceId: String)
