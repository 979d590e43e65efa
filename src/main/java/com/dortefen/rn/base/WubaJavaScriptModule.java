package com.dortefen.rn.base;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * A JS module that a WubaBaseReactPackage declares.
 */
public interface WubaJavaScriptModule extends JavaScriptModule {
}
