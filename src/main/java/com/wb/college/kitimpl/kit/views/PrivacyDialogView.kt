/*
 * Shows a non-cancelable terms-and-privacy consent dialog with an HTML body whose links open in an
 * external viewer. Construction stores the message and context, resolves the theme accent color
 * and builds the main MaterialDialog, so show and hide only act on that instance. Agreeing calls
 * the listener's confirm. Declining does not reach the listener directly; it opens a second
 * non-cancelable dialog whose first button shows the main dialog again and whose second calls
 * deny. The listener is read only when a button is pressed, so it may be set after construction.
 */
package com.wb.college.kitimpl.kit.views

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Browser
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.Log
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.wb.college.kitimpl.kit.dialogviews.IDialogView
import com.wb.college.kitimpl.kit.listeners.IDialogListener
import com.wb.college.kitimpl.lib.model.IDialogMsg
import com.wb.college.kitimpl.lib.model.IPrivacyDialogMsg
import com.wb.college.kitimpl.lib.model.PrivacyContentBean
import com.wb.college.kitimpl.lib.utils.ColorUtil

class PrivacyDialogView(data: IPrivacyDialogMsg, context: Context) : IDialogView {

    private val privacyMsg: IPrivacyDialogMsg
    private var context: Context? = null
    private var dialog: MaterialDialog? = null
    private var listener: IDialogListener? = null
    private var themeAccentColor: Int = 0

    init {
        privacyMsg = data
        setData(data)
        this.context = context
        // Needs context assigned on the previous line, since createDialog and the link rewrite
        // also dereference it with !!.
        themeAccentColor = ColorUtil.getThemeAccentColor(this.context!!, android.R.attr.colorAccent)
        createDialog()
    }

    override fun setData(msg: IDialogMsg) {
    }


    override fun show() {
        dialog?.show()
    }

    override fun hide() {
        dialog?.hide()
    }

    override fun setPrivacyListener(dialogListener: IDialogListener) {
        listener = dialogListener
    }

    private fun createDialog() {
        // Throws ClassCastException unless content is a PrivacyContentBean.
        val content = privacyMsg.content as PrivacyContentBean

        var tipTitle = "使用协议和隐私政策"
        // TextUtils.isEmpty treats null and "" alike, so an absent or empty title keeps the
        // default text, while a title such as "Terms" replaces it.
        content.title.apply {
            tipTitle = if (!TextUtils.isEmpty(this)) {
                this
            } else {
                tipTitle
            }
        }
        var tipContent = Html.fromHtml(content.tipContent)
                .replaceUrlSpans()

        val confirmText = "同意"
        val denyText = "暂不同意"

        dialog = MaterialDialog(context!!).apply {
            title(text = tipTitle)
            cancelable(false)
            message(text = tipContent) {
                messageTextView.movementMethod = LinkMovementMethod.getInstance()
            }
            positiveButton(text = confirmText) {
                listener?.confirm()
            }
            negativeButton(text = denyText) {
                // Declining goes through a second confirmation instead of calling deny here.
                showConfirmDialog()
            }
        }

        dialog!!.getActionButton(WhichButton.POSITIVE).updateTextColor(themeAccentColor)
        dialog!!.getActionButton(WhichButton.NEGATIVE)
                .updateTextColor(context!!.resources.getColor(android.R.color.darker_gray))

    }


    private fun Spanned.replaceUrlSpans(): SpannableString {
        val ss = SpannableString(this)
        val spans = ss.getSpans(0, ss.length, URLSpan::class.java)
        spans.forEach {
            val url = it.url
            val span = CollegeUrlSpan(url, context!!)
            // Positions are taken from the original span before it is removed; after removal they
            // would read as -1.
            ss.setSpan(span, ss.getSpanStart(it), ss.getSpanEnd(it), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ss.removeSpan(it)
        }
        return ss
    }

    /**
     * A new confirmation dialog is built on every deny. Like the main dialog, it calls
     * cancelable(false).
     */
    private fun showConfirmDialog() {
        val confirmContent = "若不同意隐私政策，很遗憾我们将无法为你提供服务"
        val confirmTitle = "您需要同意隐私政策才可继续使用应用"

        val confirmDialog = MaterialDialog(context!!).apply {
            title(text = confirmTitle)
            cancelable(false)
            message(text = confirmContent)
            positiveButton(text = "查看提示") {
                // Reopens the same main dialog instance built in createDialog rather than a new
                // one.
                dialog?.show()
            }
            negativeButton(text = "退出应用") {
                listener?.deny()
            }
        }
        confirmDialog.getActionButton(WhichButton.POSITIVE).updateTextColor(themeAccentColor)
        confirmDialog.getActionButton(WhichButton.NEGATIVE)
                .updateTextColor(context!!.resources.getColor(android.R.color.darker_gray))

        confirmDialog.show()
    }

    private inner class CollegeUrlSpan(url: String, val context: Context) : URLSpan(url) {

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
            ds.color = themeAccentColor // 更改链接的颜色
        }

        override fun onClick(widget: View) {
            val uri = Uri.parse(url)
            // Uses the clicked view's context, which shadows the constructor's context property.
            val context = widget.context
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Tags the intent with this app's package name as the calling application.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.w("URLSpan", "Actvity was not found for intent, $intent")
            }

        }

    }

}
