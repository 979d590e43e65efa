/*
 * Hosts a React Native page in a fragment container, with the JSON protocol passed in by
 * startRNActivity as the "protocol" extra. Creation stores the protocol, runs the base setup,
 * inflates the layout, and adds the RN fragment. It then gets a bridge processor, reusing the one
 * registered in RNDataCenter if there is one, or else creating a fresh one. Activity and
 * permission results go to that processor, title bar requests go to the current RNCommonFragment,
 * and back presses go to JS while a loaded page keeps native back disabled. On destroy the
 * processor is torn down and the activity is removed from CollegeActivityManager.
 */
package com.valmevio.collegernimpl.kit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.valmevio.collegernimpl.R;
import com.valmevio.collegernimpl.kit.config.CollegeActivityManager;
import com.valmevio.collegernimpl.kit.rnbridge.RNBridgeProcessor;
import com.valmevio.collegernimpl.kit.rnbridge.RNDataCenter;
import com.dortefen.rn.WubaRNTrigger;
import com.dortefen.rn.base.WubaRNActivity;
import com.dortefen.rn.common.ITitileBarPosition;
import com.dortefen.rn.common.RNCommonFragment;

public class RNActivity extends WubaRNActivity implements ITitileBarPosition, DefaultHardwareBackBtnHandler {

    private static final String PROTOCOL_KEY = "protocol";

    private String protocol;
    private RNBridgeProcessor bridgeProcessor;

    public static void startRNActivity(Context context, String protocol) {
        Intent intent = new Intent(context, RNActivity.class);
        intent.putExtra(PROTOCOL_KEY, protocol);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so getProtocol already returns the extra if it is called
        // during base class creation.
        protocol = getIntent().getStringExtra(PROTOCOL_KEY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rn_activity_rndemo);
        addRNFragment();
        parseProtocol();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseProtocol();
    }

    private void parseProtocol() {
        // Runs on each new intent as well, so the processor reference is taken again from
        // RNDataCenter, or replaced.
        boolean isHasProcessor = RNDataCenter.getInstance().isHasProcessor();
        if (isHasProcessor) {
            bridgeProcessor = (RNBridgeProcessor) RNDataCenter.getInstance().getProcessor();
        } else {
            bridgeProcessor = new RNBridgeProcessor();
            // Only a freshly created processor gets onCreate; one taken from RNDataCenter is used
            // as is.
            bridgeProcessor.onCreate();
        }
    }

    private void createFragmentTag() {
        // Tears down the bridge processor and clears the reference; the null check covers a
        // processor that was never obtained.
        if (bridgeProcessor != null) {
            bridgeProcessor.onDestroy();
        }
        bridgeProcessor = null;
    }

    @Override
    public int getFragmentContainerLayoutID() {
        return R.id.activity_hybrid_rn_container;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public boolean isStartForResult() {
        return false;
    }

    @Override
    public boolean isAutoFinish() {
        return false;
    }

    /**
     * 控制标题栏在rn中的位置
     */

    @Override
    public void titleFloat(boolean isFloat) {
        // Does nothing when no RN fragment is current.
        RNCommonFragment rnCommonFragment = getCurrentRNFragment();
        if (rnCommonFragment != null) {
            rnCommonFragment.floatTitle(isFloat);
        }
    }

    /**
     * 控制标题栏在rn中的显示与隐藏
     *
     * @param isShow true为显示 false为隐藏
     */

    @Override
    public void showTitleBar(boolean isShow) {
        RNCommonFragment rnCommonFragment = getCurrentRNFragment();
        if (rnCommonFragment != null) {
            rnCommonFragment.showTitleBarOrNot(isShow);
        }
    }

    /**
     * 带动画效果的显示隐藏titlebar
     */
    @Override
    public void showTitleWiteAnimation(boolean isShow, boolean isAnimation) {
        RNCommonFragment rnCommonFragment = getCurrentRNFragment();
        if (rnCommonFragment != null) {
            rnCommonFragment.showTitleBarOrNot(isShow, isAnimation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after the base handling, so the bridge sees results only after the base class
        // has processed them.
        bridgeProcessor.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridgeProcessor.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment instanceof RNCommonFragment) {
            RNCommonFragment rnCommonFragment = (RNCommonFragment) fragment;
            // While the page is loaded and has not enabled native back, the press goes to JS as
            // "hardwareBackPress"; otherwise, or for a non-RN fragment, the default back handling
            // runs.
            if (rnCommonFragment.isRNHadLoaded() && !rnCommonFragment.isBackEnable()) {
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
        // Called by React when JS does not consume the back event; it finishes directly, because
        // calling onBackPressed would run the same check and emit the event to JS again.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The processor is destroyed before super.onDestroy, while the activity is still fully
        // alive.
        createFragmentTag();
        super.onDestroy();
        CollegeActivityManager.getInstance().removeActivity(RNActivity.this);
    }
}
