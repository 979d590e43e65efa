/*
 * Abstract activity that hosts one React Native page in an RNCommonFragment. onCreate reads a
 * trade id from the protocol JSON. addRNFragment, called by subclasses, adds the fragment under a
 * tag built from that id and registers the tag for the base activity's back-press check. That tag
 * then finds the fragment for back press, activity results and the fragment and protocol queries.
 * The fragment's realDestroy runs when the activity is finishing or destroyed.
 */
package com.dortefen.rn.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dortefen.rn.common.IRNInitialInterface;
import com.dortefen.rn.common.RNCommonFragment;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WubaRNActivity extends WubaRNBaseFragmentActivity implements IRNInitialInterface {

    private static final String PROTOCOL_KEY = "protocol";
    private static final String IS_START_FOR_RESULT_KEY = "is_start_for_result";
    private static final String IS_AUTO_FINISH_KEY = "is_auto_finish";
    private static final String PARAMS_KEY = "params";
    private static final String TRADE_ID_KEY = "tradeid";
    /**
     * Only request codes with this bit set are forwarded to the RN fragment: 0x1001 is forwarded,
     * 0x0001 is not.
     */
    private final static int RN_REQUEST_CODE_FLAG = 0x1000;

    /**
     * Stays empty when the protocol has no params.tradeid, which gives the tag RN_FRAGMENT_TAG_.
     */
    protected String tradeId = "";
    /**
     * Set by addRNFragment; until then every lookup by tag uses the empty string.
     */
    protected String fragmentTag = "";

    /**
     * activityClass is the concrete subclass to start, e.g. RNActivity; this class is abstract.
     */
    public static Intent createIntent(Context context, Class<? extends WubaRNActivity> activityClass, String protocol, boolean isStartForResult, boolean isAutoFinish) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(PROTOCOL_KEY, protocol);
        intent.putExtra(IS_START_FOR_RESULT_KEY, isStartForResult);
        intent.putExtra(IS_AUTO_FINISH_KEY, isAutoFinish);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseProtocol();
    }

    @Override
    protected void onDestroy() {
        releaseRNFragment();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the RN page on a finishing stop, before onDestroy; onDestroy calls
        // releaseRNFragment again if the fragment is still found.
        if (isFinishing()) {
            releaseRNFragment();
        }
    }

    private void releaseRNFragment() {
        RNCommonFragment rnCommonFragment = getCurrentRNFragment();
        if (rnCommonFragment != null) {
            rnCommonFragment.realDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // If no RNCommonFragment carries fragmentTag, back press goes to the default handling.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment instanceof RNCommonFragment) {
            RNCommonFragment rnCommonFragment = (RNCommonFragment) fragment;
            // While the RN page is loaded and has not enabled back, JS is told to finish the page
            // instead of the activity going back; before loading, back takes the normal path.
            if (rnCommonFragment.isRNHadLoaded() && !rnCommonFragment.isBackEnable()) {
                rnCommonFragment.notifyJSPageFinish();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bit test, e.g. 0x1003 & 0x1000 equals 0x1000, so that result is forwarded.
        if ((requestCode & RN_REQUEST_CODE_FLAG) == RN_REQUEST_CODE_FLAG) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment instanceof RNCommonFragment) {
                RNCommonFragment rnCommonFragment = (RNCommonFragment) fragment;
                // Results without data are dropped; otherwise the start-for-result and auto-finish
                // flags are added to the intent so the fragment can read them with the result.
                if (data != null) {
                    data.putExtra(IS_START_FOR_RESULT_KEY, isStartForResult());
                    data.putExtra(IS_AUTO_FINISH_KEY, isAutoFinish());
                    rnCommonFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private void parseProtocol() {
        // An empty or null protocol finishes the activity at once, and no trade id is read.
        if (!TextUtils.isEmpty(getProtocol())) {
            try {
                JSONObject protocolBean = new JSONObject(getProtocol());
                if (protocolBean.has(PARAMS_KEY)) {
                    JSONObject ext = protocolBean.getJSONObject(PARAMS_KEY);
                    if (ext.has(TRADE_ID_KEY)) {
                        tradeId = ext.getString(TRADE_ID_KEY);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    protected void addRNFragment() {
        if (getFragmentContainerLayoutID() == 0) {
            finish();
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // WubaRNFragment builds a new RNCommonFragment from the protocol and becomes its delegate;
        // only that real fragment is added to the container.
        Fragment destFragment = WubaRNFragment.create(getProtocol()).getRealFragment();
        fragmentTag = createFragmentTag();
        ft.add(getFragmentContainerLayoutID(), destFragment, fragmentTag);
        // Allowing state loss lets the add go through even after the activity state has been
        // saved.
        ft.commitAllowingStateLoss();
        // Lets the base onBackPressed ask this fragment too, if it implements
        // OnBackPressedListener.
        addBackPressedFragmentByTag(fragmentTag);
    }

    private String createFragmentTag() {
        // E.g. tradeId "42" gives "RN_FRAGMENT_TAG_42"; an empty tradeId gives "RN_FRAGMENT_TAG_".
        return !TextUtils.isEmpty(tradeId) ? "RN_FRAGMENT_TAG_" + tradeId : "RN_FRAGMENT_TAG_";
    }

    @Override
    public RNCommonFragment getCurrentRNFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment instanceof RNCommonFragment) {
            return (RNCommonFragment) fragment;
        }
        return null;
    }

    @Override
    public String getProtocolContent() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment instanceof RNCommonFragment) {
            RNCommonFragment rnCommonFragment = (RNCommonFragment) fragment;
            return rnCommonFragment.getProtocol();
        }
        // Returns an empty string, not null, when no RNCommonFragment carries the tag.
        return "";
    }

    public abstract boolean isAutoFinish();

    /**
     * 是否需要从RN接收返回值
     */
    public abstract boolean isStartForResult();

    /**
     * 获取fragment容器的id
     */
    public abstract int getFragmentContainerLayoutID();

    /**
     * 获取协议
     */
    public abstract String getProtocol();

}
