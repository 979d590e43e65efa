/*
 * Singleton that hands out WubaRN instances and keeps one prebuilt for the next caller, so later
 * callers get an instance whose core bundle preload already started.
 */
package com.dortefen.rn;

import android.content.Context;

import com.dortefen.rn.switcher.RNDebugSwitcher;

public class WubaRNFactory {

    private static class WubaRNFactoryHolder {
        private static WubaRNFactory instance = new WubaRNFactory();
    }

    public static WubaRNFactory getInstance() {
        return WubaRNFactoryHolder.instance;
    }

    private WubaRNFactory() {

    }

    private String mainComponentName;
    private WubaRN wubaRN;

    public void init(Context context, String mainComponentName) {
        // In debug mode the name stays null, so each WubaRN falls back to its default module.
        if (RNDebugSwitcher.getInstance().isDebug()) {
            return;
        }
        this.mainComponentName = mainComponentName;
    }

    /**
     * The first call builds two instances, returning one and keeping the other; every call builds
     * one replacement.
     */
    public WubaRN getWubaRN(Context context) {
        // 返回已预建的实例，同时为下次调用预建一个新实例
        WubaRN result = wubaRN;
        if (result == null) {
            result = createWubaRN(context);
        }
        wubaRN = createWubaRN(context);
        return result;
    }

    private WubaRN createWubaRN(Context context) {
        return new WubaRN(context, mainComponentName);
    }
}
