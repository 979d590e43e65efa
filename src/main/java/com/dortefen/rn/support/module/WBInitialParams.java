/*
 * Returns the page's startup parameters to React Native JavaScript through one callback, with a
 * bit mask choosing what to include. The HTTP part is the common request headers, without
 * Accept-Encoding, as a Gson JSON string. The jump-protocol part is resolved once into
 * mJumpProtocol and reused. It comes first from the fragment delegate's real fragment, else from a
 * fragment implementing IWubaDataVector (wrapped under "content"), else from WubaRNCache by
 * fragment id. handleNestedJson then strips backslashes. Failures are logged, and header and
 * protocol-parse failures are also reported through a BeiDou collect request.
 */
package com.dortefen.rn.support.module;

import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.dortefen.rn.WubaRNCache;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;
import com.dortefen.rn.common.RNCommonFragment;
import com.dortefen.rn.common.RNCommonFragmentDelegate;
import com.dortefen.rn.common.bean.BeiDouBean;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.common.vector.IWubaDataVector;
import com.dortefen.rn.net.WubaRNNetCenter;
import com.dortefen.rn.net.bean.BeiDouCollectRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WBInitialParams extends WubaReactContextBaseJavaModule {

    /**
     * Bit values for the type argument: 2 requests headers, 4 requests the jump protocol, 6
     * requests both, and 1024 requests everything whatever the other bits are.
     */
    private static final int WB_HTTP_HEAD = 1 << 1; // heade头参数
    private static final int WB_JUMPER = 1 << 2;  // jumpProtocal字符串
    private static final int WB_ALL_INITIAL_DATA = 1 << 10; // RN初始化时候所需要的数据
    /**
     * Filled at most once per module instance: once non-empty, later calls skip both the fragment
     * lookups and the cache lookup and reuse this string.
     */
    private String mJumpProtocol;

    public WBInitialParams(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
    }


    /**
     * Does nothing when callback is null; otherwise the callback is invoked exactly once. For
     * example, type 6 yields both WB_HTTP_HEAD and WB_JUMPER, type 2 only WB_HTTP_HEAD, and type 0
     * an empty map.
     */
    @ReactMethod
    public void obtainInitialParams(int type, final Callback callback) {
        if (callback != null) {
            WritableMap map = new WritableNativeMap();
            try {
                // When the 1024 bit is set, the individual bits are not consulted, so 1024 and
                // 1030 behave the same.
                if (isMask(type, WB_ALL_INITIAL_DATA)) {
                    putHttpHeaderDataToMap(map);
                    putJumpProtocalDataToMap(map);
                } else {
                    if (isMask(type, WB_HTTP_HEAD)) {
                        putHttpHeaderDataToMap(map);
                    }
                    if (isMask(type, WB_JUMPER)) {
                        putJumpProtocalDataToMap(map);
                    }
                }
            } catch (Exception e) {
                WubaRNManager.getInstance().writeLog(WBInitialParams.class, "obtainInitialParams error", e);
                WubaRNLogger.d("obtainInitialParams error", e);
            }

            // Runs after the catch, so an exception mid-way still answers JavaScript with whatever
            // keys were already put.
            callback.invoke(map);
        }

    }

    /**
     * Leaves WB_HTTP_HEAD unset on any failure. The exception is logged and sent to BeiDou rather
     * than rethrown, so the caller's catch never sees it.
     */
    private void putHttpHeaderDataToMap(WritableMap map) {
        try {
            Map<String, String> commonHeads = WubaRNManager.getInstance().getCommonHeaders("http://m.example");
            // Removed before serialization so the JSON handed to JavaScript carries no
            // Accept-Encoding entry.
            commonHeads.remove("Accept-Encoding");
            String headersJson = new Gson().toJson(commonHeads);
            map.putString("WB_HTTP_HEAD", headersJson);
            WubaRNManager.getInstance().writeLog(WBInitialParams.class, "putHttpHeaderDataToMap", headersJson);
            // Reads the value back from the map just written, so the debug log shows exactly what
            // JavaScript will receive.
            WubaRNLogger.d("header is " + map.getString("WB_HTTP_HEAD"));
        } catch (Exception e) {
            WubaRNLogger.e(e);
            WubaRNManager.getInstance().writeLog(WBInitialParams.class, "putHttpHeaderDataToMap error", e);
            BeiDouCollectRequest.BeiDouException exception = new BeiDouCollectRequest.BeiDouException("WBInitialParams-putHttpHeaderDataToMapError异常", e);
            beidouCollectRequest(exception);
        }
    }

    /**
     * Wraps the given exception with a fixed-label BeiDouBean and hands it to WubaRNNetCenter.
     */
    private void beidouCollectRequest(BeiDouCollectRequest.BeiDouException exception) {
        BeiDouBean bean = new BeiDouBean("RNSDK初始化");
        BeiDouCollectRequest request = new BeiDouCollectRequest(bean, exception);
        WubaRNNetCenter.beidouCollectRequest(request);
    }

    /**
     * True only when every bit of targetMask is set in data: 6 & 4 = 4 gives true, 2 & 4 = 0 gives
     * false.
     */
    private boolean isMask(int data, int targetMask) {
        return (data & targetMask) == targetMask;
    }

    /**
     * The protocol sources are tried in a fixed order, and each later step runs only while
     * mJumpProtocol is still empty. The value is put under WB_JUMPER only if something was found.
     */
    private void putJumpProtocalDataToMap(WritableMap map) {
        if (TextUtils.isEmpty(mJumpProtocol)) {
            // The delegate path wins whenever a delegate exists; the IWubaDataVector fragment is
            // consulted only when there is none.
            final RNCommonFragmentDelegate rnCommonFragmentDelegate = getFragmentDelegate();
            if (rnCommonFragmentDelegate != null) {
                RNCommonFragment realFragment = rnCommonFragmentDelegate.getRealFragment();
                // A null real fragment leaves mJumpProtocol empty, so resolution falls through to
                // the cache lookup below.
                if (realFragment != null) {
                    mJumpProtocol = realFragment.getProtocolContent();
                    WubaRNManager.getInstance().writeLog(WBInitialParams.class, "putJumpProtocalDataToMap getRealFragment", mJumpProtocol);
                }
            } else {
                Fragment fragment = getFragment();
                if (fragment instanceof IWubaDataVector) {
                    mJumpProtocol = ((IWubaDataVector) fragment).getProtocol();
                    try {
                        // The fragment's protocol is wrapped as {"content": <protocol>} so
                        // handleNestedJson can find allowNestedJson under "content".
                        JSONObject item = new JSONObject(mJumpProtocol);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("content", item);
                        mJumpProtocol = jsonObject.toString();
                        WubaRNManager.getInstance().writeLog(WBInitialParams.class, "putJumpProtocalDataToMap getFragment", mJumpProtocol);
                    } catch (JSONException e) {
                        WubaRNManager.getInstance().writeLog(WBInitialParams.class, "putJumpProtocalDataToMap getFragment err", e);
                        // Here mJumpProtocol still holds the raw, unwrapped protocol, because the
                        // reassignment above was not reached; that raw string goes into the report
                        // and is still used below.
                        BeiDouCollectRequest.BeiDouException exception = new BeiDouCollectRequest.BeiDouException("WBInitialParams-getFragmentProtoError", e.getMessage() + "; protocol=" + mJumpProtocol, Log.getStackTraceString(e));
                        beidouCollectRequest(exception);
                    }
                }
            }
        }

        // Called unconditionally, but it only acts when the steps above produced nothing.
        tryGetJumpProtocolFromCache();

        // When every source came up empty, WB_JUMPER is simply absent from the map.
        if (!TextUtils.isEmpty(mJumpProtocol)) {
            WubaRNLogger.d("protocol is " + mJumpProtocol);
            String string = handleNestedJson(mJumpProtocol);
            map.putString("WB_JUMPER", string);
            WubaRNManager.getInstance().writeLog(WBInitialParams.class, "putJumpProtocalDataToMap getFragment putWB_JUMPER", string);
        }
    }

    /**
     * 根据content里的allowNestedJson数据来判断是否进行\\的去除
     */
    private String handleNestedJson(String protocolContent) {
        // Example: {"content":{"allowNestedJson":true}} is returned unchanged, while a protocol
        // lacking "content", lacking the flag, or not parsing as JSON has every backslash removed.
        try {
            JSONObject jsonObject = new JSONObject(protocolContent);
            JSONObject content = jsonObject.optJSONObject("content");
            boolean optBoolean = content != null && content.optBoolean("allowNestedJson");
            if (!optBoolean) {
                protocolContent = protocolContent.replace("\\", "");
            }
        } catch (JSONException e) {
            protocolContent = protocolContent.replace("\\", "");
        }

        return protocolContent;
    }

    /**
     * Looks the protocol up in WubaRNCache by this page's fragment id. A JSON object that already
     * has "content" is kept as-is, and any other JSON object is wrapped under "content". A string
     * that does not parse as a JSON object is kept raw.
     */
    private void tryGetJumpProtocolFromCache() {
        if (TextUtils.isEmpty(mJumpProtocol)) {
            mJumpProtocol = WubaRNCache.getInstance().getJumpProtocol(getFragmentId());
            if (!TextUtils.isEmpty(mJumpProtocol)) {
                WubaRNManager.getInstance().writeLog(WBInitialParams.class, "tryGetJumpProtocolFromCache jumpProtocol", mJumpProtocol);
                try {
                    JSONObject jsonObject = new JSONObject(mJumpProtocol);
                    if (jsonObject.has("content")) {
                        WubaRNManager.getInstance().writeLog(WBInitialParams.class, "tryGetJumpProtocolFromCache is json format, return");
                        return ; // parse ok
                    }
                } catch (Exception e) {
                }

                // Reached when the cached string parsed without a "content" key or did not parse
                // at all; in the second case this parse fails too and mJumpProtocol keeps the raw
                // cached string.
                try {
                    JSONObject jsonObject = new JSONObject(mJumpProtocol);
                    JSONObject newObject = new JSONObject();
                    newObject.put("content", jsonObject);
                    mJumpProtocol = newObject.toString();
                    WubaRNManager.getInstance().writeLog(WBInitialParams.class, "tryGetJumpProtocolFromCache format to json");

                } catch (JSONException e) {
                }

            }
        }

    }

}
