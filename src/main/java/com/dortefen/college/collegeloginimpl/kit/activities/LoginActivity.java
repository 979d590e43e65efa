/*
 * Shows the login screen registered at LoginActivityPath.mainPagePath. When its button is tapped,
 * it starts login through the LoginServiceImp held in a field and passes the activity as the
 * context. Every method of the callback handed to login has an empty body, so a login result does
 * not change the screen.
 */
package com.dortefen.college.collegeloginimpl.kit.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBack;
import com.dortefen.college.collegeloginapi.interfaces.ILoginService;
import com.dortefen.college.collegeloginapi.path.LoginActivityPath;
import com.dortefen.college.collegeloginimpl.R;
import com.dortefen.college.collegeloginimpl.lib.reposityImp.LoginServiceImp;
import com.dortefen.mobile.annotation.Route;

@Route(path = LoginActivityPath.mainPagePath)
public class LoginActivity extends AppCompatActivity {

    /**
     * Each activity instance creates its own LoginServiceImp, and the static getter reads it from
     * the activity it is given.
     */
    public ILoginService loginService = new LoginServiceImp();

    public static ILoginService getLoginService(LoginActivity loginActivity) {
        return loginActivity.loginService;
    }

    public Button loginButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_main);
        // This lookup must come after setContentView, because the button lives in the login_main
        // layout; any earlier, findViewById would return null.
        loginButton = findViewById(R.id.login_btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LoginActivity.this is required because a bare this inside the listener refers to
                // the anonymous OnClickListener, not the activity.
                getLoginService(LoginActivity.this).login(LoginActivity.this, new ILoginCallBack() {
                    @Override
                    public void onLoginFinish(boolean isSuccess, String exception) {

                    }

                    @Override
                    public void loginSuccess(String ppu, String source) {

                    }

                    @Override
                    public void loginFailure(int errorCode, String msg) {

                    }

                    @Override
                    public void loginOutSuccess() {

                    }

                    @Override
                    public void loginOutFailures() {

                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
