/*
 * Wraps one Dialog that holds a bare ProgressBar on a transparent background. showLoading builds
 * the dialog on first use and reuses it afterwards. dismissLoading and isShowing act on that same
 * instance.
 */
package com.android.gmacs.loading;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A waiting spinner over a screen while a request runs.
 */
public class LoadingManager {

    private final Activity activity;
    private final boolean cancelable;
    private Dialog dialog;

    public LoadingManager(Activity activity, boolean cancelable) {
        this.activity = activity;
        this.cancelable = cancelable;
    }

    public void showLoading() {
        // Showing a dialog over a finishing activity can fail, so the call does nothing then.
        if (activity.isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.setContentView(new ProgressBar(activity));
            dialog.setCancelable(cancelable);
            // getWindow can return null, so the transparent background is set only when a window
            // exists.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        dialog.show();
    }

    public void dismissLoading() {
        // Does nothing before the first show, or when the dialog is already dismissed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
