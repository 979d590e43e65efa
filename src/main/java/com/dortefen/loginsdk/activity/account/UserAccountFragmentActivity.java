/*
 * Shows one account fragment at a time in R.id.container: the intent's EXTRA_TAG picks the
 * register or the login fragment, replaceFragment swaps them later, and back presses go to the
 * shown fragment first. Each new fragment gets the params of the request parsed from the launching
 * intent.
 */
package com.dortefen.loginsdk.activity.account;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dortefen.loginsdk.R;
import com.dortefen.loginsdk.external.OnBackListener;
import com.dortefen.loginsdk.internal.LoginReporter;

/**
 * Hosts the phone login page ("login") or the register page ("register") and switches between
 * them.
 */
public class UserAccountFragmentActivity extends UserLoginBaseActivity {
    public static final String EXTRA_TAG = "com.dortefen:loginsdk:fragment_tag";
    public static final String TAG_LOGIN = "login";
    public static final String TAG_REGISTER = "register";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dropping the saved fragment state keeps the FragmentManager from restoring old
        // fragments, so onCreate always starts with one fresh fragment.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginsdk_account_gateway_login);
        request = LoginReporter.parseRequest(getIntent());
        String tag = getIntent().getStringExtra(EXTRA_TAG);
        replaceFragment(tag == null ? TAG_LOGIN : tag);
    }

    public void replaceFragment(String tag) {
        // Only "register" gives the register fragment; "login", null or any other tag gives the
        // login fragment, while the tag itself is stored as given.
        Fragment fragment = TAG_REGISTER.equals(tag) ? new PhoneRegisterFragment() : new LoginNewFragment();
        fragment.setArguments(LoginReporter.parseRequest(getIntent()).getParams());
        // commitAllowingStateLoss lets a switch happen after the state was saved without throwing;
        // such a switch may be lost if the activity is restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // A fragment that implements OnBackListener and returns true has handled back itself, so
        // the activity stays.
        if (fragment instanceof OnBackListener && ((OnBackListener) fragment).onBack()) {
            return;
        }
        super.onBackPressed();
    }
}
