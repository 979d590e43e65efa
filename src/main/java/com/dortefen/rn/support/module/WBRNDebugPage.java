/*
 * Exposes two debug-only bridge methods to JavaScript: one logs the render timing options it
 * receives, and one throws an exception on the native side.
 */
package com.dortefen.rn.support.module;

import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.dortefen.rn.WubaRN;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;

public class WBRNDebugPage extends WubaReactContextBaseJavaModule {
    public WBRNDebugPage(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
    }

    /**
     * Logs the whole options map under the WubaRN class tag, then reads the execute_start and
     * render_finish numbers from it.
     */
    @ReactMethod
    public void renderPageFinish(ReadableMap options) {
        WubaRNManager.getInstance().writeLog(WubaRN.class, "renderPageFinish: " + options);
        // 获取options中的值
        double executeScriptStartTime = options.getDouble("execute_start");
        double renderFinishTime = options.getDouble("render_finish");
    }

    /**
     * Throws a checked Exception every time it is called from JavaScript.
     */
    @ReactMethod
    public void executeNativeCrash() throws Exception {
        throw new Exception("啊啊啊啊");
    }
}
