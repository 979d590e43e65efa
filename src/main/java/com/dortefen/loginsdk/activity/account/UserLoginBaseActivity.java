package com.dortefen.loginsdk.activity.account;

import android.os.CountDownTimer;

import com.dortefen.loginsdk.activity.LoginBaseFragmentActivity;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.external.Request;

/**
 * Base of the SDK's login pages: the request the page was started with, its countdown, and
 * whether leaving the page is reported as a cancelled login.
 */
public class UserLoginBaseActivity extends LoginBaseFragmentActivity {
    protected Request request;
    protected CountDownTimer countDownTimer;

    /**
     * Leaving a login page counts as a cancelled login unless the user is logged in by then.
     */
    public boolean needReportExit() {
        return !LoginClient.isLogin();
    }

    public boolean shouldCallbackOnExit() {
        return needReportExit();
    }

    protected void notifyFragmentLoadFinished() {
    }

    protected void resetViewState() {
    }

    /**
     * The account changed while this page was open: a page whose login is done closes.
     */
    protected void onAccountChanged() {
        if (LoginClient.isLogin() && !isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
