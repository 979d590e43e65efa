/*
 * Contract for a single IM client setup step that takes a Context.
 */
package com.wb.college.imimpl.lib.interfaces

import android.content.Context

interface IIMClientInit {
    fun init(context: Context)
}
