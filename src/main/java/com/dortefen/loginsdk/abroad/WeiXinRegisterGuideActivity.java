/*
 * Builds its layout in code: an optional logo, a tip and one button. The button hands a new login
 * request to LoginReporter.launch and then finishes this page, so the guide is not left beneath
 * the flow it started.
 */
package com.dortefen.loginsdk.abroad;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortefen.loginsdk.activity.LoginBaseFragmentActivity;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.LoginReporter;

/**
 * For users abroad without a Chinese mobile number: explains that they register through WeChat,
 * and starts the WeChat login.
 */
public class WeiXinRegisterGuideActivity extends LoginBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // These padding values are raw pixels, not density-independent units, so the spacing looks
        // smaller on denser screens.
        root.setPadding(48, 96, 48, 48);
        // The logo resource id comes from the launching intent. When the extra is missing, the
        // default -1 fails the > 0 test, as does 0, and no image view is added.
        int logo = getIntent().getIntExtra("com.dortefen:loginsdk:logo_res", -1);
        if (logo > 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            root.addView(logoView);
        }
        TextView tip = new TextView(this);
        tip.setText("海外用户可使用微信注册并登录");
        tip.setPadding(0, 48, 0, 48);
        root.addView(tip);
        Button wechat = new Button(this);
        wechat.setText("微信登录");
        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh request with only operate 11 set is launched; nothing from this page's
                // own intent is passed on.
                LoginReporter.launch(WeiXinRegisterGuideActivity.this, new Request.Builder().setOperate(11).create());
                finish();
            }
        });
        root.addView(wechat);
        setContentView(root);
    }
}
