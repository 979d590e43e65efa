/*
 * Collects the debug server IP before a debug launch. It receives the protocol JSON from
 * RNTestActivity through an intent extra and prefills the field from the stored server IP. On
 * confirm it saves the typed IP and passes the unchanged protocol to the starter registered on
 * WubaRNTestManager.
 */
package com.dortefen.rn.support.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dortefen.rn.debug.WubaRNDebugSupport;
import com.dortefen.rn.support.R;

public class RNTestIPConfigActivity extends AppCompatActivity {

    private static final String PROTOCOL_EXTRA_KEY = "RN_ENTRANCE_PROTOCOL";

    /**
     * Package-private factory used by RNTestActivity; the key is private, so building the intent
     * here keeps it matched with what onCreate reads.
     */
    static Intent createIntent(Context context, String protocol) {
        Bundle bundle = new Bundle();
        bundle.putString(PROTOCOL_EXTRA_KEY, protocol);

        Intent intent = new Intent(context, RNTestIPConfigActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rn_sdk_test_config);

        Bundle bundle = getIntent().getExtras();
        final String protocol = bundle.getString(PROTOCOL_EXTRA_KEY);

        final EditText ipEdit = findViewById(R.id.activity_rn_test_config_ip_et);
        String ip = WubaRNDebugSupport.getInstance().getServerIP(this);
        if (!TextUtils.isEmpty(ip)) {
            // 去除端口部分
            final String lip = ip.replace(":8081", "");
            ipEdit.setText(lip);
        }

        findViewById(R.id.activity_rn_test_config_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ip = ipEdit.getText().toString();
                // Empty input only shows a toast, so nothing is saved and no page is started. With
                // no starter registered, the IP is still saved but nothing opens.
                if (!TextUtils.isEmpty(ip)) {
                    WubaRNDebugSupport.getInstance().saveServerIP(RNTestIPConfigActivity.this, ip);
                    WubaRNTestManager.IRNActivityStarter rnActivityStarter = WubaRNTestManager.getInstance().getActivityStarter();
                    if (rnActivityStarter != null) {
                        rnActivityStarter.start(RNTestIPConfigActivity.this, protocol);
                    }
                } else {
                    Toast.makeText(RNTestIPConfigActivity.this, "请配置 Debug 服务器 IP", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
