/*
 * Builds and shows an AlertDialog on the given activity and returns it, or returns null without
 * showing anything when the activity is null or finishing. Each button goes through clickThrough,
 * which dismisses the dialog and then calls the caller's View listener; a zero message id leaves
 * the message out.
 */
package com.dortefen.android.wrtckit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * 通话中的提示对话框。资源 id 为 0 时：标题不显示，按钮用“取消”“确定”。
 */
public class ShowDialogUtil {

    public static AlertDialog showSingleButtonDialog(Activity activity, int titleRes, int messageRes, int buttonRes,
                                                     final View.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // The dialog is not cancelable, so back presses and outside taps cannot close it; a button
        // is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (messageRes != 0) {
            builder.setMessage(messageRes);
        }
        builder.setPositiveButton(buttonRes != 0 ? activity.getString(buttonRes) : "确定", clickThrough(listener));
        return builder.show();
    }

    /**
     * The left button is the negative one (cancel), the right one the positive one.
     */
    public static AlertDialog showDoubleButtonDialog(Activity activity, int titleRes, int messageRes,
                                                     int leftButtonRes, int rightButtonRes,
                                                     final View.OnClickListener leftListener,
                                                     final View.OnClickListener rightListener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (messageRes != 0) {
            builder.setMessage(messageRes);
        }
        builder.setNegativeButton(leftButtonRes != 0 ? activity.getString(leftButtonRes) : "取消", clickThrough(leftListener));
        builder.setPositiveButton(rightButtonRes != 0 ? activity.getString(rightButtonRes) : "确定", clickThrough(rightListener));
        return builder.show();
    }

    /**
     * Adapts a View.OnClickListener to the dialog's button callback. The dialog is dismissed
     * first; then the listener, if any, receives the Button that was pressed, looked up by which
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). A null listener only dismisses.
     */
    private static DialogInterface.OnClickListener clickThrough(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    // The cast holds because this adapter is only attached to AlertDialogs built
                    // above.
                    listener.onClick(((AlertDialog) dialog).getButton(which));
                }
            }
        };
    }
}
