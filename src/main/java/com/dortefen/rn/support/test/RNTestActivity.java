/*
 * Builds a manual launch screen for React Native test pages. Its radio groups and host spinner
 * change the shared host and debug switchers at once. The switches, text fields and loading
 * spinner only fill local state, which is read when the jump button is pressed. On jump, those
 * values are serialized with Gson into a protocol JSON, optionally merged with user-supplied
 * custom JSON, and stamped with the current host state under "rnenv". The result goes either to
 * the IP-config screen in debug mode or straight to the starter registered on WubaRNTestManager.
 */
package com.dortefen.rn.support.test;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.dortefen.rn.common.bean.RNCommonBean;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.support.R;
import com.dortefen.rn.switcher.RNDebugSwitcher;
import com.dortefen.rn.switcher.RNHostSwitcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RNTestActivity extends AppCompatActivity {
    private SharedPreferences mPrefs;
    /**
     * Index into the loading-type spinner list; 2 selects the third entry, full-screen loading,
     * and the value is copied into the config on jump.
     */
    private int mLoadingType = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened before init() because init reads the saved custom protocol from it, and the click
        // handler writes back into it.
        mPrefs = getSharedPreferences(Constant.SP_NAME_RN_INIT, MODE_PRIVATE);
        init();
    }

    private void init() {
        setContentView(R.layout.activity_rn_sdk_test);
        // 自定义协议
        String customProtocol = mPrefs.getString(Constant.DEBUG_CUSTOM_PROTOCOL_KEY, "");
        // This is the same view that is fetched again below as protocolEdit, so the restored text
        // is what the jump reads unless the user edits it.
        EditText protocolEt = findViewById(R.id.rn_protocol_et);
        protocolEt.setText(customProtocol);

        final Spinner parallelTestSpinner = findViewById(R.id.spinner_parallel_test);
        // Double-brace initialization creates an anonymous ArrayList subclass, and the
        // serialVersionUID is declared because ArrayList is Serializable.
        List<String> typeList = new ArrayList<String>() {
            private static final long serialVersionUID = -1644738625319376895L;

            {
                add("alpha");
                add("beta");
                add("gamma");
                add("delta");
                add("epsilon");
            }
        };
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, typeList);
        parallelTestSpinner.setAdapter(typeAdapter);
        parallelTestSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions 0 to 4 map to host states 2 to 6; for example, picking "gamma"
                // at position 2 switches to state 4.
                RNHostSwitcher.getInstance().switchState(position + 2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        Spinner spinnerLoadingType = findViewById(R.id.spinner_loading_type);
        List<String> loadingTypeList = new ArrayList<String>() {
            private static final long serialVersionUID = -1644738625319376895L;

            {
                add("不显示加载Loading");
                add("显示透明Loading Dialog");
                add("显示全屏Loading");
            }
        };
        final ArrayAdapter<String> loadingTypeApApter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, loadingTypeList);
        spinnerLoadingType.setAdapter(loadingTypeApApter);
        // mLoadingType starts at 2 in every new instance, so the spinner opens on full-screen
        // loading each time the screen is created.
        spinnerLoadingType.setSelection(mLoadingType);

        spinnerLoadingType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                 // Only recorded here; nothing takes effect until the jump handler builds the
                 // config.
                 mLoadingType = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        final RadioGroup hostRG = findViewById(R.id.activity_rn_test_host_rg);
        hostRG.setVisibility(View.VISIBLE);
        //Host设置开关默认为 state设置
        int hostState = RNHostSwitcher.getInstance().state();
        // States 0, 1, 7 and 8 each have their own button, and any other state is treated as a
        // parallel test state; for example, state 5 checks the parallel button and selects spinner
        // position 3.
        if (hostState == 0) {
            hostRG.check(R.id.activity_rn_test_host_app);
        } else if (hostState == 1) {
            hostRG.check(R.id.activity_rn_test_host_apptest);
        } else if (hostState == 7){
            hostRG.check(R.id.activity_rn_universal_release_host_app);
        } else if (hostState == 8) {
            hostRG.check(R.id.activity_rn_universal_debug_host_app);
        } else{
            hostRG.check(R.id.activity_rn_parallel_test_host_apptest);
            parallelTestSpinner.setVisibility(View.VISIBLE);
            parallelTestSpinner.setSelection(hostState - 2);
        }

        hostRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The spinner is hidden first on every change so it stays visible only while the
                // parallel test button is checked, which the last branch restores.
                parallelTestSpinner.setVisibility(View.GONE);
                if (checkedId == R.id.activity_rn_test_host_app) {
                    RNHostSwitcher.getInstance().switchState(0);
                } else if (checkedId == R.id.activity_rn_test_host_apptest) {
                    RNHostSwitcher.getInstance().switchState(1);
                } else if (checkedId == R.id.activity_rn_universal_release_host_app) {
                    RNHostSwitcher.getInstance().switchState(7);
                } else if (checkedId == R.id.activity_rn_universal_debug_host_app) {
                    RNHostSwitcher.getInstance().switchState(8);
                } else if (checkedId == R.id.activity_rn_parallel_test_host_apptest) {
                    // Choosing the parallel test button sets the state of the entry the spinner
                    // currently shows.
                    RNHostSwitcher.getInstance().switchState(parallelTestSpinner.getSelectedItemPosition() + 2);
                    parallelTestSpinner.setVisibility(View.VISIBLE);
                }
            }
        });

        // Holds the reset option, which is handled by the listener further down.
        final RadioGroup hostGroupView = findViewById(R.id.activity_rn_test_host_group);
        final RadioGroup loadGroupView = findViewById(R.id.activity_rn_test_load_rg);
        // The initial check mirrors the debug switcher's current mode so the screen matches it on
        // open.
        loadGroupView.check(RNDebugSwitcher.getInstance().isDebug() ? R.id.activity_rn_test_load_debug : R.id.activity_rn_test_load_release);
        loadGroupView.setVisibility(View.VISIBLE);
        loadGroupView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.activity_rn_test_load_release) {
                    RNDebugSwitcher.getInstance().turnOff();
                } else if (checkedId == R.id.activity_rn_test_load_debug) {
                    RNDebugSwitcher.getInstance().turnOn();
                }
            }
        });
        hostGroupView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Reset returns to release loading and host state 0. The check() calls below also
                // fire the other two groups' listeners, which repeat turnOff and switchState(0)
                // and hide the parallel spinner.
                if (checkedId == R.id.activity_rn_test_clear_selected) {
                    RNDebugSwitcher.getInstance().turnOff();
                    RNHostSwitcher.getInstance().switchState(0);
                    hostRG.setVisibility(View.VISIBLE);
                    hostRG.check(R.id.activity_rn_test_host_app);
                    loadGroupView.setVisibility(View.VISIBLE);
                    loadGroupView.check(R.id.activity_rn_test_load_release);
                    // Clearing the check lets the reset option be chosen again later; the
                    // resulting callback carries -1 and matches no branch.
                    group.clearCheck();
                }
            }
        });
        // One-element arrays give the anonymous listeners a mutable slot, because captured locals
        // must be effectively final; the jump handler reads slot 0.
        final boolean[] needLogin = {false};
        ((Switch) findViewById(R.id.activity_rn_test_needLogin_switch))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        needLogin[0] = isChecked;
                    }
                });
        // Holds the value passed to setHideBar: checked stores 0 and unchecked stores 1, and 1
        // applies until the switch is first toggled.
        final int[] showTitleBar = {1};
        ((Switch) findViewById(R.id.activity_rn_test_titlebar_switch))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        showTitleBar[0] = isChecked ? 0 : 1;
                    }
                });
        // Stays false until toggled, and is passed to setShow_error_navi on jump.
        final boolean[] exceptionTitleBar = new boolean[1];
        ((Switch) findViewById(R.id.activity_rn_test_exception_titlebar_switch))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        exceptionTitleBar[0] = isChecked ? true : false;
                    }
                });
        // When set, the bean gets asyncUpdate true; otherwise the setter is not called and the
        // bean keeps its own default.
        final boolean[] asyncUpdate = new boolean[1];
        ((Switch) findViewById(R.id.activity_rn_test_async_update_switch))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        asyncUpdate[0] = isChecked ? true : false;
                    }
                });

        final EditText bundleIdEdit = findViewById(R.id.rn_test_bundleid_et);
        final EditText titleEdit = findViewById(R.id.rn_test_title_et);
        final EditText protocolEdit = findViewById(R.id.rn_protocol_et);

        // Prefilled with the bundle id given to WubaRNTestManager.init, which is empty if init was
        // never called; the cursor is placed at the end for editing.
        bundleIdEdit.setText(WubaRNTestManager.getInstance().getTestBundleId());
        bundleIdEdit.setSelection(bundleIdEdit.length());

        findViewById(R.id.activity_rn_test_jump_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RNCommonBean rnCommonBean = new RNCommonBean();
                RNCommonBean.ParamsBean paramsBean = new RNCommonBean.ParamsBean();
                String title = titleEdit.getText().toString();
                String bundleid = bundleIdEdit.getText().toString();
                String customProtocol = protocolEdit.getText().toString();
                RNCommonBean.Config config = new RNCommonBean.Config();
                // Looked up on each click because the delay field is read only here.
                EditText et_delay_loading = findViewById(R.id.et_delay_loading);
                String time = et_delay_loading.getText().toString();

                // An empty or non-numeric delay throws NumberFormatException; the trace is printed
                // and the config keeps whatever delay its constructor set.
                try {
                    config.setDelayLoading(Integer.parseInt(time));
                } catch (Exception e){
                    e.printStackTrace();
                }
                config.setLoadingType(mLoadingType);
                paramsBean.setNeedlogin(needLogin[0]);

                paramsBean.setHideBar(showTitleBar[0]);
                paramsBean.setInfoid("");
                paramsBean.setCateid("");
                paramsBean.setCatename("");
                paramsBean.setType("");
                paramsBean.setShow_error_navi(exceptionTitleBar[0]);
                paramsBean.setPagestate("create");

                rnCommonBean.setConfig(config);
                rnCommonBean.setParams(paramsBean);
                rnCommonBean.setTitle(title);
                rnCommonBean.setBundleId(bundleid);
                rnCommonBean.setPagetype("RN");
                rnCommonBean.setProtocol("https:");
                rnCommonBean.setUrl("");
                rnCommonBean.setmMainModuleName("index.android");
                if (asyncUpdate[0]) {
                    rnCommonBean.setAsyncUpdate(true);
                }
                // 工程生成的协议
                String protocolJson = new Gson().toJson(rnCommonBean);
                try {
                    // The custom text is persisted only after both strings parse and the merge
                    // succeeds, and an empty field stores "" so the next launch starts blank. If
                    // parsing fails, a toast is shown, protocolJson stays the generated JSON, and
                    // the stored custom text is left unchanged.
                    if (!TextUtils.isEmpty(customProtocol)) {
                        // 自定义协议融合
                        protocolJson = JSONUtils.merge(
                                new JSONObject(customProtocol),
                                new JSONObject(protocolJson)
                        ).toString();
                        mPrefs.edit().putString(Constant.DEBUG_CUSTOM_PROTOCOL_KEY, customProtocol).apply();
                    } else {
                        mPrefs.edit().putString(Constant.DEBUG_CUSTOM_PROTOCOL_KEY, "").apply();
                    }
                }catch (Exception e){
                    Toast.makeText(RNTestActivity.this, "自定义json协议解析错误，请检查", Toast.LENGTH_LONG).show();
                }
                // 将当前 host 环境写入协议
                try {
                    // Added after the merge so rnenv carries the live host state, because
                    // JSONObject.put replaces any rnenv the custom JSON supplied. On failure the
                    // error is logged and the unstamped JSON is used.
                    JSONObject jsonObject = new JSONObject(protocolJson);
                    jsonObject.put("rnenv", RNHostSwitcher.getInstance().state());
                    protocolJson = jsonObject.toString();
                } catch (JSONException e) {
                    WubaRNLogger.e(e);
                }
                // Stores the bundle id text exactly as typed, even when it is empty.
                mPrefs.edit().putString(Constant.TEST_BUNDLE_ID_KEY, bundleid).apply();
                // In debug mode the IP screen takes over and calls the starter itself once an IP
                // is saved. In release mode the starter is called directly, and with no starter
                // registered the click does nothing further.
                if (RNDebugSwitcher.getInstance().isDebug()) {
                    // 调试模式下先配置调试服务器 IP
                    final RNTestActivity context = RNTestActivity.this;
                    context.startActivity(RNTestIPConfigActivity.createIntent(context, protocolJson));
                } else {
                    WubaRNTestManager.IRNActivityStarter rnActivityStarter = WubaRNTestManager.getInstance().getActivityStarter();
                    if (rnActivityStarter != null) {
                        rnActivityStarter.start(RNTestActivity.this, protocolJson);
                    }
                }
            }
        });
    }
}
