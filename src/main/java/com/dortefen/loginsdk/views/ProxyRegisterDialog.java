/*
 * Wraps a BaseDialog with a fixed title and message and cancel and confirm buttons, keeping the
 * reg token so the caller can read it back when confirm arrives. Each button dismisses first and
 * then calls the callback.
 */
package com.dortefen.loginsdk.views;

import android.content.Context;
import android.content.DialogInterface;

import com.dortefen.loginsdk.views.base.BaseDialog;

/**
 * Shown when the passport registered the phone on the user's behalf (proxy registration): the
 * user confirms to take the account over with the reg token, or cancels.
 */
public class ProxyRegisterDialog {

    public interface Callback {
        void cancel();

        void confirm();
    }

    public interface OnActionListener extends Callback {
    }

    private final BaseDialog dialog;
    /**
     * Kept only for getRegToken; the dialog itself does nothing with it.
     */
    private final String regToken;

    public ProxyRegisterDialog(Context context, String regToken, final Callback callback) {
        this.regToken = regToken;
        // No cancel listener is set, so a back press closes the dialog without calling either
        // callback method.
        dialog = new BaseDialog.Builder(context)
                .setTitle("提示")
                .setMessage("该手机号已由他人代为注册，确认后即可使用此账号登录")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        if (callback != null) {
                            callback.cancel();
                        }
                    }
                })
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        if (callback != null) {
                            callback.confirm();
                        }
                    }
                })
                .create();
    }

    public String getRegToken() {
        return regToken;
    }

    public void show() {
        dialog.show();
    }
}
