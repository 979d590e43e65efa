/*
 * Shows a non-cancelable protocol-update notice whose HTML body has clickable links, and forwards
 * agree, disagree and link taps to a registered IDialogListener. The constructor stores the
 * message and context, resolves the theme accent color and builds the MaterialDialog at once, so
 * show and hide only act on that built dialog. Links are rewritten into an inner span class that
 * reads the listener and accent color from the enclosing view when drawn or clicked, so a listener
 * set after construction still receives the taps.
 */
package com.wb.college.kitimpl.kit.views

import android.content.Context
import android.net.Uri
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.wb.college.kitimpl.kit.dialogviews.IDialogView
import com.wb.college.kitimpl.kit.listeners.IDialogListener
import com.wb.college.kitimpl.lib.model.IDialogMsg
import com.wb.college.kitimpl.lib.model.PrivacyAlterMsg
import com.wb.college.kitimpl.lib.model.PrivacyContentBean
import com.wb.college.kitimpl.lib.utils.ColorUtil

class PrivacyAlterDialogView(data: PrivacyAlterMsg, context: Context) : IDialogView {

    private val alterMsg: PrivacyAlterMsg
    private var context: Context? = null
    private var dialog: MaterialDialog? = null
    private var listener: IDialogListener? = null
    private var themeAccentColor: Int = 0

    init {
        alterMsg = data
        setData(data)
        this.context = context
        // Context must be assigned first, since both this line and createDialog below dereference
        // it with !!.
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
        // The cast throws ClassCastException if content is not a PrivacyContentBean.
        val content = alterMsg.content as PrivacyContentBean

        var tipContent = Html.fromHtml(content.tipContent)
                .replaceUrlSpans()

        val tipTitle = "协议更新通知"
        val confirmText = "同意"
        val denyText = "不同意退出"

        dialog = MaterialDialog(context!!).apply {
            title(text = tipTitle)
            // Back presses and outside taps do not close it, so only the two buttons end it.
            cancelable(false)
            message(text = tipContent) {
                // Without LinkMovementMethod the text view would not route taps to the link spans'
                // onClick.
                messageTextView.movementMethod = LinkMovementMethod.getInstance()
            }
            positiveButton(text = confirmText) {
                listener?.confirm()
            }
            negativeButton(text = denyText) {
                listener?.deny()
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
            // Start and end are read before removeSpan runs; once detached, the original span's
            // positions read as -1.
            ss.setSpan(span, ss.getSpanStart(it), ss.getSpanEnd(it), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ss.removeSpan(it)
        }
        return ss
    }

    private inner class CollegeUrlSpan(url: String, val context: Context) : URLSpan(url) {

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
            ds.color = themeAccentColor // 更改链接的颜色
        }

        override fun onClick(widget: View) {
            val uriParse = Uri.parse(url)
            // Reports the link to the listener instead of opening it, leaving the caller to decide
            // what to do with the URL.
            listener?.onClickContent(uriParse.toString())
        }

    }

}
