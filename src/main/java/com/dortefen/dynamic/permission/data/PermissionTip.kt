/*
 * Mutable title and message pair that DefaultDialog renders as one styled entry.
 */
package com.dortefen.dynamic.permission.data

data class PermissionTip(var title: String, var message: String)
