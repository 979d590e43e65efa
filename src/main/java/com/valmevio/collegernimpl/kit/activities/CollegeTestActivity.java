/*
 * Test variant of the RN container, routed at "/rn/test", that hosts one CollegeRNFragment and
 * turns RNDebugSwitcher on in onCreate and in onNewIntent and off after onDestroy. Startup matches
 * the main container: extras are read into rnParams and configProtocol, a bridge processor is
 * created, the status bar is styled from the parsed jump protocol, and the fragment is committed
 * under its class-name tag. Unlike the main container, initBridge releases any earlier processor
 * itself and addRnFragment destroys the current fragment and uses replace, so onNewIntent only
 * repeats the setup steps.
 */
package com.valmevio.collegernimpl.kit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.google.gson.Gson;
import com.valmevio.basekit.kit.basekit.BaseActivity;
import com.valmevio.collegernimpl.R;
import com.valmevio.collegernimpl.kit.fragments.CollegeRNFragment;
import com.valmevio.collegernimpl.kit.interfaces.IRNCollegeContainer;
import com.valmevio.collegernimpl.kit.rnbridge.RNBridgeProcessor;
import com.valmevio.collegernimpl.kit.utils.StatusBarUtil;
import com.valmevio.collegernimpl.lib.jump.JumpProtocolParse;
import com.valmevio.collegernimpl.lib.model.JumpProtocolParams;
import com.valmevio.collegernimpl.lib.model.RouterControl;
import com.valmevio.collegernimpl.lib.model.RouterUiConfig;
import com.valmevio.collegernimpl.lib.reposityImp.CollegeJumpProtocolCacheImpl;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.rn.WubaRNTrigger;
import com.dortefen.rn.common.bean.RNCommonBean;
import com.dortefen.rn.switcher.RNDebugSwitcher;

/**
 * RN页面容器页
 */
@Route(path = "/rn/test")
public class CollegeTestActivity extends BaseActivity implements DefaultHardwareBackBtnHandler, IRNCollegeContainer {

    /**
     * Extra holding a ready-made RN params string, read only when no bundle id extra is present.
     */
    public static final String EXTRA_PROTOCOL = "protocol";
    /**
     * Extra holding the jump protocol used for status bar settings and recorded in the protocol
     * cache.
     */
    public static final String EXTRA_CONFIG_PROTOCOL = "configProtocol";
    /**
     * A non-empty value here makes buildRnParams produce rnParams.
     */
    public static final String EXTRA_BUNDLE_ID = "bundleId";
    private RNBridgeProcessor bridgeProcessor;
    private String rnParams;
    private String configProtocol = "";
    /**
     * Last parse of configProtocol, given a default RouterUiConfig when its settings were missing.
     */
    private JumpProtocolParams<RouterUiConfig, RouterControl> jumpParams = null;

    /**
     * Sets only the protocol extra, so configProtocol is null and status bar styling is skipped.
     */
    public static void startCustomActivity(Context context, String protocol) {
        final Intent intent = new Intent(context, CollegeTestActivity.class);
        intent.putExtra(EXTRA_PROTOCOL, protocol);
        context.startActivity(intent);
    }

    /**
     * Builds the same defaulted RNCommonBean JSON as the main container: bundle id "abc" yields
     * bundleId "abc", page type "RN", hideBar 1 and module "index.android", with async update set
     * only when the "KEY_ASYNC_UPDATE" preference is true.
     */
    private static String buildRnParams(Context context, String bundleid) {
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
        SharedPreferences sp = context.getSharedPreferences("KEY_RN_INIT_SP", Context.MODE_PRIVATE);
        boolean useAsyncUpdate = sp.getBoolean("KEY_ASYNC_UPDATE", false);
        if (useAsyncUpdate) {
            rnCommonBean.setAsyncUpdate(true);
        }
        return new Gson().toJson(rnCommonBean);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Switched on before anything else so the page is set up with the debug switcher already
        // on.
        setDebugSwitcher(true);
        readIntentExtras();
        initBridge();
        applyStatusBarStyle();
        setupContent();
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initViewModel() {

    }

    private void setupContent() {
        addRnFragment();
    }

    private void addRnFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment destFragment = CollegeRNFragment.create(rnParams, configProtocol);
        if (destFragment == null) {
            finish();
            return;
        }
        // Runs realDestroy on the existing tagged fragment before replace removes it; with no
        // fragment yet it does nothing.
        destroyFragment();
        // replace removes whatever occupies the container, leaving one tagged fragment.
        ft.replace(R.id.activity_hybrid_rn_container, destFragment,
                CollegeRNFragment.class.getSimpleName());
        ft.commitAllowingStateLoss();
        // Cached only after a fragment was committed; a null fragment finishes the activity first.
        CollegeJumpProtocolCacheImpl.getInstance().add(configProtocol);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent's extras are not read, so the rebuilt page reuses the rnParams and
        // configProtocol already held.
        super.onNewIntent(intent);
        setDebugSwitcher(true);
        initBridge();
        applyStatusBarStyle();
        setupContent();
    }

    private void initBridge() {
        // Releasing here lets onCreate and onNewIntent both call initBridge without leaving an old
        // processor running.
        releaseBridge();
        bridgeProcessor = new RNBridgeProcessor();
        bridgeProcessor.onCreate();
    }

    private void readIntentExtras() {
        String bundleId = getIntent().getStringExtra(EXTRA_BUNDLE_ID);
        // A non-empty bundle id wins; the protocol extra is then ignored.
        if (!TextUtils.isEmpty(bundleId)) {
            rnParams = buildRnParams(this, bundleId);
        } else {
            rnParams = getIntent().getStringExtra(EXTRA_PROTOCOL);
        }
        configProtocol = getIntent().getStringExtra(EXTRA_CONFIG_PROTOCOL);
    }

    protected void applyStatusBarStyle() {
        if (TextUtils.isEmpty(configProtocol)) {
            return;
        }
        // A null result returns below without styling; missing settings are replaced by defaults
        // so styling still runs.
        jumpParams = JumpProtocolParse.parseJumpProtocol(configProtocol);
        if (jumpParams != null && jumpParams.getSetting() == null) {
            jumpParams.setSetting(new RouterUiConfig());
        }
        RouterUiConfig routerUiConfig = jumpParams == null ? null : jumpParams.getSetting();
        if (routerUiConfig == null) {
            return;
        }
        // Only the exact string "dark" selects the dark style.
        boolean statusBarMode = routerUiConfig.getStatusBarMode().equals("dark");
        // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB". A missing or unknown
        // string keeps the default white.
        int statusBarColor = Color.WHITE;
        try {
            statusBarColor = Color.parseColor(routerUiConfig.getStatusBarColor());
        } catch (RuntimeException e) {
        }
        StatusBarUtil.setStatusBarStyle(this, routerUiConfig.isFullScreen(), routerUiConfig.isHeaderImage(), statusBarMode, statusBarColor);

    }

    private void setDebugSwitcher(boolean toggle) {
        if (toggle) {
            RNDebugSwitcher.getInstance().turnOn();
        } else {
            RNDebugSwitcher.getInstance().turnOff();
        }
    }

    @Override
    public CollegeRNFragment getCurrentRNFragment() {
        // Null when nothing carries the class-name tag or the tagged fragment is another type.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CollegeRNFragment.class.getSimpleName());
        if (fragment instanceof CollegeRNFragment) {
            return (CollegeRNFragment) fragment;
        }
        return null;
    }

    private void releaseBridge() {
        if (bridgeProcessor != null) {
            bridgeProcessor.onDestroy();
        }
        // Nulling makes repeated release calls no-ops.
        bridgeProcessor = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bridgeProcessor.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridgeProcessor.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When finishing, the fragment is destroyed at stop; onDestroy calls realDestroy again.
        if (isFinishing()) {
            destroyFragment();
        }
    }

    private void destroyFragment() {
        CollegeRNFragment collegeRNFragment = getCurrentRNFragment();
        if (collegeRNFragment != null) {
            collegeRNFragment.realDestroy();
        }
    }

    @Override
    protected void onDestroy() {
        CollegeRNFragment collegeRNFragment = getCurrentRNFragment();
        if (collegeRNFragment != null) {
            collegeRNFragment.realDestroy();
        }
        releaseBridge();
        super.onDestroy();
        // Turned off only after the fragment and bridge are torn down and super.onDestroy has run.
        setDebugSwitcher(false);
    }

    @Override
    public void onBackPressed() {
        CollegeRNFragment fragment = getCurrentRNFragment();
        if (fragment != null) {
            // JS receives the event only when the fragment's back button is disabled and RN has
            // loaded; otherwise default back handling applies.
            if (!fragment.isBackBtnEnable() && fragment.isRNHadLoaded()) {
                WubaRNTrigger.get(fragment).emitEvent2JS("hardwareBackPress", null);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // React Native calls this when JS leaves the back press unhandled; finishing directly
        // avoids re-entering onBackPressed.
        this.finish();
    }

    @Override
    public void loadEngine() {
        CollegeRNFragment collegeRNFragment = getCurrentRNFragment();
        if (collegeRNFragment == null) {
            return;
        }
        // Picks debug or release loading from the trigger's debug flag; with no fragment the
        // method returns earlier.
        if (WubaRNTrigger.get(collegeRNFragment).isDebug()) {
            WubaRNTrigger.get(collegeRNFragment).loadDebug();
        } else {
            WubaRNTrigger.get(collegeRNFragment).loadRelease();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.rn_activity_rndemo;
    }
}
