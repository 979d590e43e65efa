/*
 * A test launcher screen that turns a bundle id into a JSON entrance protocol and opens it in one
 * of two React Native hosts, or in the debug IP setup screen first. onCreate wires four buttons to
 * onClick, a radio button to RNHostSwitcher, and three switches to boolean flags in the private
 * SharedPreferences file KEY_RN_INIT_SP. buildEntranceProtocol reads KEY_ASYNC_UPDATE from that
 * same file on every click, so that switch affects the next launch. The other two flags are only
 * written here, and their toasts ask for an app restart.
 */
package com.valmevio.collegernimpl.kit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.valmevio.collegernimpl.R;
import com.dortefen.rn.common.bean.RNCommonBean;
import com.dortefen.rn.switcher.RNHostSwitcher;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the bundle id input; its text is read again on each button click rather than cached.
     */
    public EditText bundleIdEditText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rn_activity_main);
        bundleIdEditText = findViewById(R.id.rn_test_bundleid_et);
        // Moves the cursor to the end of any text preset by the layout.
        bundleIdEditText.setSelection(bundleIdEditText.getText().length());
        findViewById(R.id.btn_debug).setOnClickListener(this);
        findViewById(R.id.btn_local).setOnClickListener(this);
        findViewById(R.id.btn_remote).setOnClickListener(this);
        findViewById(R.id.btn_remote_custom).setOnClickListener(this);
        final RadioButton radioButton = findViewById(R.id.rb_test_domain);
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Maps checked to 1 and unchecked to 0 on the shared switcher singleton; the
                    // listener is set without first syncing the button to the switcher's current
                    // state.
                    RNHostSwitcher.getInstance().switchState(1);
                } else {
                    RNHostSwitcher.getInstance().switchState(0);
                }
            }
        });

        final SharedPreferences sp = getSharedPreferences("KEY_RN_INIT_SP",Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written.
        boolean asyncUpadate = sp.getBoolean("KEY_ASYNC_UPDATE", false);
        final Switch asyncUpdateSwitch = findViewById(R.id.switch_async_update);
        // The stored state is applied before the listener is attached, so restoring it does not
        // trigger a write or a toast.
        asyncUpdateSwitch.setChecked(asyncUpadate);
        asyncUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // commit writes synchronously, so the next buildEntranceProtocol call reads the
                // new value.
                sp.edit().putBoolean("KEY_ASYNC_UPDATE",isChecked).commit();
            }
        });
        boolean activityAnimation = sp.getBoolean("KEY_ACTIVITY_ANIM",false);
        final Switch activityAnimSwitch = findViewById(R.id.switch_activity_anim);
        activityAnimSwitch.setChecked(activityAnimation);
        activityAnimSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sp.edit().putBoolean("KEY_ACTIVITY_ANIM",isChecked).commit();
                // The message text tells the user to restart the app for the change to take
                // effect.
                Toast.makeText(MainActivity.this, isChecked ? "RNActivity动画已打开请重启app" : "RNActivity动画已关闭请重启APP", Toast.LENGTH_LONG).show();
            }
        });
        boolean moudleoveride = sp.getBoolean("KEY_MOUDLE_OVERRIDE",false);
        final Switch moudleOverrrideSwitch = findViewById(R.id.switch_moudle_override);
        moudleOverrrideSwitch.setChecked(moudleoveride);
        moudleOverrrideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sp.edit().putBoolean("KEY_MOUDLE_OVERRIDE",isChecked).commit();
                Toast.makeText(MainActivity.this, isChecked ? "Moudle允许覆盖配置已打开请重启app" : "Moudle允许覆盖配置已关闭请重启APP", Toast.LENGTH_LONG).show();
            }
        });

        boolean addsamemoudle = sp.getBoolean("KEY_ADD_SAME_MOUDLE_OVERRIDE",false);
        final Switch addSameMoudleSwitch = findViewById(R.id.switch_add_same_moudle);
        addSameMoudleSwitch.setChecked(addsamemoudle);
        addSameMoudleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sp.edit().putBoolean("KEY_ADD_SAME_MOUDLE_OVERRIDE",isChecked).commit();
                Toast.makeText(MainActivity.this, isChecked ? "同名Moudle添加已打开请重启app" : "同名Moudle添加已关闭请重启APP", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fills an RNCommonBean with fixed values (no login, hideBar 1, page state "create", page type
     * "RN", protocol "https:", main module "index.android") plus the given bundle id, and returns
     * it serialized by Gson, so the JSON keys follow the bean's field names.
     */
    private String buildEntranceProtocol(String bundleid) {
        RNCommonBean rnCommonBean = new RNCommonBean();
        RNCommonBean.ParamsBean paramsBean = new RNCommonBean.ParamsBean();
        paramsBean.setNeedlogin(false);
        paramsBean.setHideBar(1);
        paramsBean.setInfoid("");
        paramsBean.setCateid("");
        paramsBean.setCatename("");
        paramsBean.setType("");
        paramsBean.setShow_error_navi(false);
        paramsBean.setPagestate("create");
        rnCommonBean.setParams(paramsBean);
        rnCommonBean.setTitle("");
        rnCommonBean.setBundleId(bundleid);
        rnCommonBean.setPagetype("RN");
        rnCommonBean.setProtocol("https:");
        rnCommonBean.setUrl("");
        rnCommonBean.setmMainModuleName("index.android");
        // Read fresh on each call, so the current switch position is what counts.
        boolean asyncupdate = getSharedPreferences("KEY_RN_INIT_SP",Context.MODE_PRIVATE).getBoolean("KEY_ASYNC_UPDATE",false);
        // The flag is only set when true; otherwise the bean keeps its own default.
        if (asyncupdate){
            rnCommonBean.setAsyncUpdate(true);
        }
        return new Gson().toJson(rnCommonBean);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_debug) {
            // The text is trimmed but not checked; a blank field yields an empty bundle id.
            String jumpProtocoldebug = buildEntranceProtocol(bundleIdEditText.getText().toString().trim());
            Intent intent = new Intent(this, RNTestIPConfigActivity.class);
            // This key equals RNTestIPConfigActivity's EXTRA_PROTOCOL_KEY, and that activity reads
            // it back through getExtras.
            intent.putExtra("RN_ENTRANCE_PROTOCOL", jumpProtocoldebug);
            startActivity(intent);
        } else if (id == R.id.btn_remote) {
            String jumpProtocol = buildEntranceProtocol(bundleIdEditText.getText().toString().trim());
            RNActivity.startRNActivity(MainActivity.this, jumpProtocol);
        } else if (id == R.id.btn_local) {
            // Ignores the text field and always uses the fixed bundle id "184".
            String jumpProtocol = buildEntranceProtocol("184");
            RNActivity.startRNActivity(this, jumpProtocol);
        } else if (id == R.id.btn_remote_custom) {
            String jumpProtocol = buildEntranceProtocol(bundleIdEditText.getText().toString().trim());
            // Same protocol as the remote button, but it is opened in CollegeActivity instead of
            // RNActivity.
            CollegeActivity.startCustomActivity(this, jumpProtocol);
        }
    }
}
