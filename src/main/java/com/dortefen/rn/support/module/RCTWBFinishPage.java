/*
 * Lets JavaScript close the hosting Activity. finish() posts Activity.finish() to the UI thread,
 * or logs an error when no Activity is attached. finishWithOptions forwards to finish() only when
 * its string is non-empty.
 */
package com.dortefen.rn.support.module;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.react.bridge.ReactMethod;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;
import com.dortefen.rn.common.log.WubaRNLogger;

public class RCTWBFinishPage extends WubaReactContextBaseJavaModule {
    private static final String CACHE = "cache";
    private static final String BUNDLE_ID = "bundleid";

    public RCTWBFinishPage(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void finish() {
        final Activity activity = getActivity();
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }else{
            WubaRNLogger.e("WubaRN", "RCTWBFinishPage:getCurrentActivity is null");
        }
    }

    @Deprecated
    @ReactMethod
    public void finishWithOptions(String options) {
        // The options content is never parsed. Any non-empty string, for example "{}", finishes
        // the page, while null or "" does nothing.
        if (TextUtils.isEmpty(options)) {
            return;
        }
        finish();
    }
}
