/*
 * Builds a dialog in code with a fixed title, the protocol text that
 * LoginProtocolController.parseCompact renders for the given tips kind, and disagree and agree
 * buttons, all wrapped in a BaseDialog. Agree dismisses and calls confirm, and disagree dismisses
 * and calls cancel. A cancel of the dialog itself, such as a back press, also calls cancel.
 * Touches outside do not close it.
 */
package com.dortefen.loginsdk.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.dortefen.loginsdk.utils.LoginProtocolController;
import com.dortefen.loginsdk.views.base.BaseDialog;

/**
 * Asks the user to agree to the protocols of the page (the tips kind of LoginProtocolController)
 * before going on.
 */
public class ProtocolDialog {

    public interface Callback {
        void confirm();

        void cancel();
    }

    /**
     * Adds nothing to Callback.
     */
    public interface ConfirmListener extends Callback {
    }

    private final BaseDialog dialog;

    public ProtocolDialog(Activity activity, Bundle params, int tips, final Callback callback) {
        TextView protocolText = new TextView(activity);
        protocolText.setPadding(0, 24, 0, 24);
        // The text is rendered before the view goes into the layout; a null bundle is replaced
        // with an empty one.
        new LoginProtocolController().parseCompact(params != null ? params : new Bundle(), protocolText, tips);
        android.widget.LinearLayout root = new android.widget.LinearLayout(activity);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 24);
        TextView title = new TextView(activity);
        title.setText("请阅读并同意以下协议");
        title.setTextSize(17);
        root.addView(title);
        root.addView(protocolText);
        android.widget.LinearLayout buttons = new android.widget.LinearLayout(activity);
        android.widget.Button cancel = new android.widget.Button(activity);
        cancel.setText("不同意");
        android.widget.Button agree = new android.widget.Button(activity);
        agree.setText("同意");
        buttons.addView(cancel);
        buttons.addView(agree);
        root.addView(buttons);
        // Uses the content-view form of BaseDialog.Builder, so the builder makes no buttons and
        // the two below are wired by hand.
        dialog = new BaseDialog.Builder(activity).setContentView(root).create();
        dialog.setCanceledOnTouchOutside(false);
        agree.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.confirm();
                }
            }
        });
        cancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // dismiss does not fire the cancel listener, so one disagree click calls cancel
                // exactly once.
                dialog.dismiss();
                if (callback != null) {
                    callback.cancel();
                }
            }
        });
        // Reached through the dialog's cancel, such as a back press that BaseDialog passes on to
        // its default handling.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (callback != null) {
                    callback.cancel();
                }
            }
        });
    }

    /**
     * Construction alone shows nothing; show must be called afterwards.
     */
    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
