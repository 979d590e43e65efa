/*
 * A debug setup screen where the user enters the React Native debug server address. It is saved
 * through WubaRNDebugSupport, and CollegeTestActivity is then opened with the protocol received in
 * the RN_ENTRANCE_PROTOCOL extra. The field is prefilled with the saved address without ":8081".
 * onPause turns RNDebugSwitcher off once the screen is finishing.
 */
package com.valmevio.collegernimpl.kit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valmevio.collegernimpl.R;
import com.dortefen.rn.debug.WubaRNDebugSupport;
import com.dortefen.rn.switcher.RNDebugSwitcher;

public class RNTestIPConfigActivity extends Activity {


    private static final String EXTRA_PROTOCOL_KEY = "RN_ENTRANCE_PROTOCOL";

    private EditText ipEditText;
    private Button collegeDebugButton;
    private Button mainDebugButton;

    private String protocol;

    /**
     * Puts the protocol under the same key as MainActivity's direct putExtra, so readProtocolExtra
     * finds it either way.
     */
    public static Intent createIntent(Context context, String protocol) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PROTOCOL_KEY, protocol);
        Intent intent = new Intent(context, RNTestIPConfigActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rn_activity_rn_test_config);
        // Views are set up before the protocol is read; this is fine because protocol is only used
        // later, inside the click handlers.
        initViews();
        readProtocolExtra();
    }

    private void initViews() {
        ipEditText = findViewById(R.id.activity_rn_test_config_ip_et);
        // The cursor is placed before the saved address is filled in, so it sits at the end of the
        // layout's preset text.
        ipEditText.setSelection(ipEditText.getText().length());
        String ip = WubaRNDebugSupport.getInstance().getServerIP(this);
        if (!TextUtils.isEmpty(ip)) {
            String lip = ip.replace(":8081", "");
            ipEditText.setText(lip);
        }
        collegeDebugButton = findViewById(R.id.rn_college_debug_page);
        mainDebugButton = findViewById(R.id.rn_main_debug_page);
        collegeDebugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newip = ipEditText.getText().toString();
                // The text is not trimmed, so only a truly empty field is rejected; in that case a
                // toast asks for the debug server IP and nothing is saved or opened.
                if (!TextUtils.isEmpty(newip)) {
                    WubaRNDebugSupport.getInstance().saveServerIP(RNTestIPConfigActivity.this, newip);
                    CollegeTestActivity.startCustomActivity(RNTestIPConfigActivity.this, protocol);
                } else {
                    Toast.makeText(RNTestIPConfigActivity.this, "请配置Debug服务器IP", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Behaves exactly like the college button: it saves the address and opens
        // CollegeTestActivity.
        mainDebugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newip = ipEditText.getText().toString();
                if (!TextUtils.isEmpty(newip)) {
                    WubaRNDebugSupport.getInstance().saveServerIP(RNTestIPConfigActivity.this, newip);
                    CollegeTestActivity.startCustomActivity(RNTestIPConfigActivity.this, protocol);
                } else {
                    Toast.makeText(RNTestIPConfigActivity.this, "请配置Debug服务器IP", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void readProtocolExtra() {
        Bundle bundle = getIntent().getExtras();
        protocol = bundle.getString(EXTRA_PROTOCOL_KEY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing is true only when the screen is leaving for good; pausing to open
        // CollegeTestActivity keeps the debug switch on.
        if (isFinishing()) {
            // 退出时将debug开关置为false
            RNDebugSwitcher.getInstance().turnOff();
        }
    }
}
