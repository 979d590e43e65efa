/*
 * Supplies this app's React Native native modules and view managers through the
 * WubaBaseReactPackage hooks. Each module is declared as a ModuleSpec named after the module's
 * class. The spec's Provider builds the module from the shared context wrapper only when get() is
 * called. No JavaScript modules are declared, and WBErrorView is the one view manager.
 */
package com.valmevio.collegernimpl.kit.rnbridge;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.valmevio.collegernimpl.kit.module.ReactNativeExceptionHandler;
import com.valmevio.collegernimpl.kit.rnbridge.cookmanager.CookManagerModule;
import com.valmevio.collegernimpl.kit.view.WBErrorView;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaBaseReactPackage;
import com.dortefen.rn.base.WubaJavaScriptModule;
import com.dortefen.rn.base.WubaViewManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

/**
 * Function: 注册WBRCTBridgeManager、CookManagerModule、ReactNativeExceptionHandler和WBErrorView
 */
public class ValmeVioReactPackage extends WubaBaseReactPackage {


    @Override
    protected List<ModuleSpec> getNativeModuleSpecs(final ReactApplicationContextWrapper reactApplicationContext) {
        List<ModuleSpec> moduleSpecList = new ArrayList<>();
        // The anonymous Providers capture reactApplicationContext, which is why that parameter is
        // declared final.
        moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                return new WBRCTBridgeManager(reactApplicationContext);
            }
        }, WBRCTBridgeManager.class.getName()));
        moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                return new CookManagerModule(reactApplicationContext);
            }
        }, CookManagerModule.class.getName()));
        moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                return new ReactNativeExceptionHandler(reactApplicationContext);
            }
        }, ReactNativeExceptionHandler.class.getName()));
        // Returns three specs, in the order they were added.
        return moduleSpecList;
    }

    @Override
    protected List<Class<? extends WubaJavaScriptModule>> getJavaScriptModules() {
        // No JavaScript modules are contributed; the value is null rather than an empty list.
        return null;
    }

    @Override
    protected List<WubaViewManager> createViewManagerList(ReactApplicationContextWrapper reactApplicationContextWrapper) {
        List<WubaViewManager> result = new ArrayList<>();
        // Each call builds a new WBErrorView instance.
        result.add(new WBErrorView());
        return result;
    }


}
