/*
 * Contract for a setup step that takes no arguments, not even a Context.
 */
package com.wb.college.imimpl.lib.interfaces

interface IWrtcInit {
    fun init()
}
