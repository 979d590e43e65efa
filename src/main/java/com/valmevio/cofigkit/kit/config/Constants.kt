/*
 * Holds the text that full platform permission names start with.
 */
package com.valmevio.cofigkit.kit.config

object Constants {
    const val permissionPrefix = "android.permission."
}
