/*
 * Contract for a message-driven dialog: fill it with data, show or hide it, and register a
 * listener for its buttons.
 */
package com.wb.college.kitimpl.kit.dialogviews

import com.wb.college.kitimpl.kit.listeners.IDialogListener
import com.wb.college.kitimpl.lib.model.IDialogMsg

interface IDialogView {

    fun setData(msg: IDialogMsg)
    fun show()
    fun hide()
    fun setPrivacyListener(dialogListener: IDialogListener)

}
