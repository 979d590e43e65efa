/*
 * Builds a cancelable alert telling the user that location service is off. The positive button
 * opens the system location settings screen, and the negative button only closes the dialog.
 */
package com.valmevio.mapimpl.kit.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.valmevio.mapimpl.R

/**
 * 定位服务开启弹窗提示
*/
class LocationServiceTipDialogFragment() : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.MapAlertDialogTheme)
        builder.setTitle("权限申请")
        builder.setMessage("未开启位置服务，请前往开启")
        builder.setNegativeButton("取消") { dialogInterface, i ->

        }
        builder.setPositiveButton("设置") { dialogInterface, i ->
            val intent = Intent()
            // This action string is the platform's location source settings action.
            intent.action = "android.settings.LOCATION_SOURCE_SETTINGS"
            intent.addCategory("android.intent.category.DEFAULT")
            // If the fragment is no longer attached, activity is null and nothing opens.
            activity?.startActivity(intent)
        }
        // Back or a tap outside closes the dialog without starting either button action.
        builder.setCancelable(true)
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
