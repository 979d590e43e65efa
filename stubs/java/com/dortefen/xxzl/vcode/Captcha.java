// Stand-in for the verification code SDK (com.dortefen.xxzl.vcode), which no registry serves:
// only the members the chat kit calls. It asks for the code in a plain dialog.
package com.dortefen.xxzl.vcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Shows the verification code dialog of a server session.
 */
public class Captcha {

    public static void showCode(Context context, String sessionId, final CaptchaListener listener) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            listener.onFinish(-2, sessionId, "");
            return;
        }
        final EditText input = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle("请输入验证码")
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFinish(1, "", input.getText().toString());
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFinish(-1, "", "");
                    }
                })
                .show();
    }
}
