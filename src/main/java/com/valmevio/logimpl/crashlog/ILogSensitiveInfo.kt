/*
 * Setters that record device identity values, each taking a Context.
 */
package com.valmevio.logimpl.crashlog

import android.content.Context

interface ILogSensitiveInfo {

    fun setDeviceID(context: Context, deviceId: String)

    fun setDeviceMode(context: Context, deviceModel: String)

}
