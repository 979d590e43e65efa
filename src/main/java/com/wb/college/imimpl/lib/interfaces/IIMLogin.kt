/*
 * Contract for IM login, which takes a needLong flag, and for logout.
 */
package com.wb.college.imimpl.lib.interfaces

interface IIMLogin {

    fun loginIM(needLong: Boolean)

    fun loginOut()
}
