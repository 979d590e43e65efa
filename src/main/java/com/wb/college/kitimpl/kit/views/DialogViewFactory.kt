/*
 * Picks the dialog view for a message by its type string, then checks the message's runtime class
 * before building the view. "privacy" needs an IPrivacyDialogMsg and "privacyAlter" needs a
 * PrivacyAlterMsg.
 */
package com.wb.college.kitimpl.kit.views

import android.content.Context
import com.wb.college.kitimpl.kit.dialogviews.IDialogView
import com.wb.college.kitimpl.lib.model.IDialogMsg
import com.wb.college.kitimpl.lib.model.IPrivacyDialogMsg
import com.wb.college.kitimpl.lib.model.PrivacyAlterMsg

class DialogViewFactory {

    fun createDialogView(dialogMsg: IDialogMsg, context: Context): IDialogView? {

        when (dialogMsg.type) {

            "privacy" -> {
                if (dialogMsg is IPrivacyDialogMsg) {
                    return PrivacyDialogView(dialogMsg, context)
                }
            }

            "privacyAlter" -> {
                if (dialogMsg is PrivacyAlterMsg) {
                    return PrivacyAlterDialogView(dialogMsg, context)
                }
            }
            else -> {
            }
        }
        // Reached for any other type, or when the class check fails, for example type
        // "privacyAlter" with a message that is not a PrivacyAlterMsg; callers must handle null.
        return null
    }


}
