package com.dortefen.rn.base;

import android.view.View;

import com.facebook.react.uimanager.SimpleViewManager;

/**
 * A view manager of a WubaBaseReactPackage. Like WubaReactContextBaseJavaModule, the name JS uses
 * is the simple class name.
 */
public abstract class WubaViewManager<T extends View> extends SimpleViewManager<T> {

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
