/*
 * Hosts the gateway login screen. On creation it parses the login request from the launching
 * intent, then places the fragment supplied by Router into the container and passes it the
 * request's parameters as arguments. A back press is first offered to the container fragment
 * through OnBackListener. Only when that fragment does not consume it is a cancel event reported
 * with the request and the default back handling run.
 */
package com.dortefen.loginsdk.activity.account.gatewaylogin;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dortefen.loginsdk.R;
import com.dortefen.loginsdk.activity.IPageAction;
import com.dortefen.loginsdk.activity.account.UserLoginBaseActivity;
import com.dortefen.loginsdk.external.OnBackListener;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.router.Router;

public class GatewayLoginActivity extends UserLoginBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removing the saved fragment state before super.onCreate stops the FragmentManager from
        // restoring the previous fragment, so the fragment added by loadGatewayLoginFragment is
        // the only one in the container.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginsdk_account_gateway_login);
        // Kept so that onBackPressed can report the cancel event together with this request.
        request = LoginReporter.parseRequest(getIntent());
        loadGatewayLoginFragment();
    }

    private void loadGatewayLoginFragment() {
        Fragment fragment = Router.get().getGatewayLoginFragmentPage();
        // The intent is parsed again so the fragment gets the params bundle as its arguments;
        // GatewayLoginFragment reads them through getArguments for its protocol controller.
        Bundle params = LoginReporter.parseRequest(getIntent()).getParams();
        fragment.setArguments(params);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment);
        // Commits even after state has been saved; the transaction may then be lost on restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void notifyFragmentLoadFinished() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment instanceof IPageAction) {
            ((IPageAction) fragment).onLoadFinished();
        }
    }

    public boolean dispatchFragmentBack() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            return false;
        }
        if (fragment instanceof OnBackListener) {
            return ((OnBackListener) fragment).onBack();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Runs when the container is empty, its fragment is not an OnBackListener, or onBack
        // returned false. GatewayLoginFragment.onBack always returns false, so with that fragment
        // in place this branch runs on every back press.
        if (!dispatchFragmentBack()) {
            LoginReporter.reportEvent("登录取消", request);
            super.onBackPressed();
        }
    }
}
