/*
 * Shows a permission-request dialog as a DialogFragment that the user can't cancel. Callers chain
 * the setters to store a title, a plain message or a list of PermissionTip entries, and button
 * labels with their listeners. Nothing is built until the framework calls onCreateDialog, which
 * then runs createDialog. createDialog inflates the layout, chooses between the plain message and
 * the styled list from buildMessage, and wires each button to its stored listener.
 */
package com.dortefen.dynamic.permission.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.Button
import android.widget.TextView
import com.dortefen.dynamic.permission.R
import com.dortefen.dynamic.permission.data.PermissionTip

internal class DefaultDialog : DialogFragment() {
    /**
     * Set only in onCreateDialog, so reading it earlier throws.
     */
    private lateinit var dialog: Dialog
    private lateinit var activity: Activity
    private var positiveButtonText: String? = null
    private var negativeButtonText: String? = null
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var negativeListener: DialogInterface.OnClickListener? = null
    private var permissionTips: Array<out PermissionTip>? = null
    private val titleColor = Color.parseColor("#333333")
    private val messageColor = Color.parseColor("#999999")
    private var title: String = ""
    private var message: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside touches don't close this dialog, so closing is left to the
        // button listeners.
        isCancelable = false
        activity = getActivity()
        dialog = createDialog()
        return dialog
    }

    /**
     * Each setter returns this for chaining and must be called before show, because the values are
     * read only when the dialog is created.
     */
    fun setTitle(title: String): DefaultDialog {
        this.title = title
        return this
    }

    fun setMessage(message: String): DefaultDialog {
        this.message = message
        return this
    }

    fun setPositiveButton(
        positiveButtonText: String,
        listener: DialogInterface.OnClickListener
    ): DefaultDialog {
        this.positiveButtonText = positiveButtonText
        this.positiveListener = listener
        return this
    }

    fun setNegativeButton(
        negativeButtonText: String,
        listener: DialogInterface.OnClickListener
    ): DefaultDialog {
        this.negativeButtonText = negativeButtonText
        this.negativeListener = listener
        return this
    }

    fun setPermissionTitleAndMessage(permissionTips: Array<out PermissionTip>): DefaultDialog {
        this.permissionTips = permissionTips
        return this
    }

    // Styled text listing each permission's title and message
    private fun buildMessage(): SpannableStringBuilder {
        val ssb = SpannableStringBuilder()
        if (permissionTips.isNullOrEmpty()) {
            return ssb
        }
        permissionTips?.forEachIndexed { index, permissionTip ->
            val title = permissionTip.title
            val message = permissionTip.message
            ssb.append(title)
            ssb.appendln()
            // The span start is the length minus the title length minus one, so it covers the
            // title and the line break just appended. For example, with title "Camera" appended to
            // an empty builder, the length is 7 and the span covers 0 to 7.
            ssb.setSpan(
                ForegroundColorSpan(titleColor),
                ssb.length - title.length - 1,
                ssb.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Titles are sized 15 and messages 14, and the true flag makes these sizes
            // density-independent.
            ssb.setSpan(
                AbsoluteSizeSpan(15, true),
                ssb.length - title.length - 1,
                ssb.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ssb.append(message)
            ssb.appendln()
            ssb.setSpan(
                ForegroundColorSpan(messageColor),
                ssb.length - message.length - 1,
                ssb.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ssb.setSpan(
                AbsoluteSizeSpan(14, true),
                ssb.length - message.length - 1,
                ssb.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Adds a blank line between entries but none after the last, so the text ends with a
            // single line break.
            if (index < permissionTips!!.size - 1) ssb.appendln()
        }
        return ssb
    }

    @SuppressLint("InflateParams")
    private fun createDialog(): Dialog {
        val defaultDialog = Dialog(activity, R.style.RequestDialog)
        val inflater =
            getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, then attached below through addContentView at wrap-content
        // size.
        val rootView = inflater.inflate(R.layout.defalut_dialog, null)
        val textViewTitle = rootView.findViewById<TextView>(R.id.title)
        val textViewMessage = rootView.findViewById<TextView>(R.id.message)
        textViewTitle.text = title
        if (permissionTips.isNullOrEmpty()) {
            textViewMessage.text = message
        } else {
            textViewMessage.text = buildMessage()
            // A tip list can span many lines, so the line cap is raised to 100, the text is left
            // unaligned, and the view with id view gets a 15-pixel top margin.
            textViewMessage.maxLines = 100
            textViewMessage.gravity = Gravity.NO_GRAVITY
            val view = rootView.findViewById<View>(R.id.view)
            val params = view.layoutParams as MarginLayoutParams
            params.topMargin = 15
        }
        val negativeButton = rootView.findViewById<Button>(R.id.negativeButton)
        val positiveButton = rootView.findViewById<Button>(R.id.positiveButton)
        negativeButtonText?.let {
            negativeButton.text = it
        }
        positiveButtonText?.let {
            positiveButton.text = it
        }
        // A click passes the dialog and 0 as the which argument to the listener. With no listener
        // set, a click does nothing and the dialog stays open.
        negativeButton.setOnClickListener {
            negativeListener?.onClick(defaultDialog, 0)
        }
        positiveButton.setOnClickListener {
            positiveListener?.onClick(defaultDialog, 0)
        }
        defaultDialog.addContentView(
            rootView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        return defaultDialog
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        // Exceptions from super.show, such as committing after the activity state is saved, are
        // printed and dropped, so in that case the dialog simply doesn't appear.
        try {
            super.show(manager, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
