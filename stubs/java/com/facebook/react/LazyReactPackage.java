// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see bridge/CatalystInstanceImpl).
package com.facebook.react;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class LazyReactPackage implements ReactPackage {

    /** No module info is generated here (no annotation processor), so the map is empty. */
    public static ReactModuleInfoProvider getReactModuleInfoProviderViaReflection(LazyReactPackage lazyReactPackage) {
        return new ReactModuleInfoProvider() {
            @Override
            public Map<String, ReactModuleInfo> getReactModuleInfos() {
                return Collections.emptyMap();
            }
        };
    }

    public abstract List<ModuleSpec> getNativeModules(ReactApplicationContext reactContext);

    public abstract ReactModuleInfoProvider getReactModuleInfoProvider();

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        for (ModuleSpec holder : getNativeModules(reactContext)) {
            modules.add(holder.getProvider().get());
        }
        return modules;
    }
}
