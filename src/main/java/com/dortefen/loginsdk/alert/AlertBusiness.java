/*
 * Shows two-button dialogs on an activity and turns each way out of the dialog into one
 * IDialogCallback call: positive button, negative button, or cancel. The activity of the last
 * shown dialog is kept so later dialogs can be shown without passing one.
 */
package com.dortefen.loginsdk.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dortefen.loginsdk.login.LoginSetting;

/**
 * Two-button alerts of the SDK pages.
 */
public class AlertBusiness {
    /**
     * Set only when a dialog was actually shown; it holds that activity until the next successful
     * showDialog.
     */
    private Activity lastActivity;

    /**
     * Shown on the activity of the last showDialog(activity, ...); nothing without one.
     */
    public void showDialog(String title, String msg, String positive, String negative, IDialogCallback callback) {
        showDialog(lastActivity, title, msg, positive, negative, callback);
    }

    public void showDialog(Activity activity, String title, String msg, String positive, String negative,
                           final IDialogCallback callback) {
        // A null or finishing activity, or no app context yet, shows nothing and calls no callback
        // method.
        if (activity == null || activity.isFinishing() || LoginSetting.appContext == null) {
            return;
        }
        lastActivity = activity;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onPositiveBtnClick();
                        }
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onNegativeBtnClick();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onBackClick();
                        }
                    }
                })
                .show();
    }
}
