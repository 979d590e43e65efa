/*
 * Resolves a theme attribute id against the context's theme and returns the resolved TypedValue
 * data.
 */
package com.wb.college.kitimpl.lib.utils

import android.content.Context
import android.util.TypedValue

class ColorUtil {
    companion object {
        @JvmStatic
        fun getThemeAccentColor(context: Context, color: Int): Int {
            val outValue = TypedValue()
            // The boolean result is ignored, so an unresolved attribute returns data 0.
            context.theme.resolveAttribute(color, outValue, true)
            return outValue.data

        }
    }
}
