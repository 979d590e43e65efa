/*
 * A Dialog subclass that adds nothing of its own: its three constructors hand the context, theme
 * or cancel settings straight to Dialog, and LoadingDialog and NetErrorDialog extend it.
 */
package com.telnetor.sdk.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * SDK 弹窗基类，与 R.style.BaseDialog 一起使用（无标题、透明背景）
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    protected BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
}
