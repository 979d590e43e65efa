/*
 * Callbacks a dialog fires for confirm, deny and neutral choices and for taps on linked content.
 */
package com.wb.college.kitimpl.kit.listeners

interface IDialogListener {

    fun confirm()
    fun deny()
    fun neutral()
    fun onClickContent(content: String?)

}
