package com.dortefen.loginsdk.utils;

import android.app.Activity;
import android.os.Bundle;

import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.views.ProtocolDialog;

/**
 * The protocol consent of the login pages: until the user agreed (privacy granted), a page that
 * needs it asks with a ProtocolDialog first; agreeing grants privacy.
 */
public class ProtocolDialogHelper {
    private static final ProtocolDialogHelper instance = new ProtocolDialogHelper();

    public interface Callback {
        void onChecked();
    }

    private Bundle params;
    private int tips;

    public static ProtocolDialogHelper getInstance() {
        return instance;
    }

    /**
     * Remembers the params and tips kind of the page for later dialogs.
     */
    public void init(Activity activity, Bundle params, int tips) {
        this.params = params;
        this.tips = tips;
    }

    public void bindProtocol(Activity activity, Bundle params, int tips) {
        init(activity, params, tips);
    }

    /**
     * onChecked at once when the user already agreed, else after agreeing in the dialog.
     */
    public void checkProtocol(Activity activity, Bundle bundle, int tipsKind, final Callback callback) {
        if (!LoginSetting.isGuestMode()) {
            if (callback != null) {
                callback.onChecked();
            }
            return;
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new ProtocolDialog(activity, bundle != null ? bundle : params, tipsKind, new ProtocolDialog.Callback() {
            @Override
            public void confirm() {
                LoginClient.setPrivacyGranted(true);
                if (callback != null) {
                    callback.onChecked();
                }
            }

            @Override
            public void cancel() {
            }
        }).show();
    }
}
