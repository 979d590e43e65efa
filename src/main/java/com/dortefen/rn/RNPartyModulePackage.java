/*
 * Lets host code add React Native modules through one shared instance. Callers register
 * ModuleHandler objects, and the three overridden factory methods merge what each handler returns:
 * native module specs, JavaScript module classes and view managers. Handlers are asked in
 * registration order and null results are skipped, so each call rebuilds its list from the
 * handlers registered at that moment.
 */
package com.dortefen.rn;

import com.facebook.react.bridge.ModuleSpec;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaBaseReactPackage;
import com.dortefen.rn.base.WubaJavaScriptModule;
import com.dortefen.rn.base.WubaViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Desc: 该类目的是让外部App能够向RN环境注册自己的Module
 */
@Deprecated
public class RNPartyModulePackage extends WubaBaseReactPackage {

    /**
     * Registration order sets the order of the merged lists; a handler added twice contributes its
     * modules twice.
     */
    private List<ModuleHandler> moduleHandlers = new ArrayList<>();

    public static RNPartyModulePackage getInstance() {
        return RNPartyModulePackageHolder.INSTANCE;
    }

    private RNPartyModulePackage() {

    }

    @Override
    protected List<ModuleSpec> getNativeModuleSpecs(ReactApplicationContextWrapper reactApplicationContext) {
        // With no handlers, an immutable empty list is returned instead of a new ArrayList.
        if (moduleHandlers.isEmpty())
            return Collections.emptyList();

        List<ModuleSpec> modules = new ArrayList<>();
        for (ModuleHandler handler : moduleHandlers) {
            List<ModuleSpec> tradeNativeModules = handler.handleNativeModules(reactApplicationContext);
            // A handler may return null to contribute nothing to this list.
            if (tradeNativeModules != null)
                modules.addAll(tradeNativeModules);
        }
        return modules;

    }

    @Override
    protected List<Class<? extends WubaJavaScriptModule>> getJavaScriptModules() {
        if (moduleHandlers.isEmpty())
            return Collections.emptyList();

        List<Class<? extends WubaJavaScriptModule>> modules = new ArrayList<>();
        for (ModuleHandler handler : moduleHandlers) {
            List<Class<? extends WubaJavaScriptModule>> tradeJSModules = handler.handleJavaScriptModules();
            if (tradeJSModules != null)
                modules.addAll(tradeJSModules);
        }
        return modules;
    }

    @Override
    protected List<WubaViewManager> createViewManagerList(ReactApplicationContextWrapper reactApplicationContext) {
        if (moduleHandlers.isEmpty())
            return Collections.emptyList();

        List<WubaViewManager> modules = new ArrayList<>();
        for (ModuleHandler handler : moduleHandlers) {
            List<WubaViewManager> tradeLineModules = handler.handleViewModules(reactApplicationContext);
            if (tradeLineModules != null)
                modules.addAll(tradeLineModules);
        }
        return modules;
    }

    /**
     * 外部App可以调用此方法向RN环境中注册自定义Module
     */
    public void registerModules(ModuleHandler nativeModuleHandler) {
        // Null handlers are dropped here instead of stored, so the merge loops never meet a null
        // handler.
        if (nativeModuleHandler == null)
            return;

        moduleHandlers.add(nativeModuleHandler);
    }

    /**
     * Each method feeds one of the three overrides above; a null return is allowed and counts as
     * empty.
     */
    public interface ModuleHandler {

        /**
         * 外部App必须实现该方法，这样SDK才能知道适配的Native Module
         */
        List<ModuleSpec> handleNativeModules(ReactApplicationContextWrapper reactApplicationContext);

        /**
         * 外部App必须实现该方法，这样SDK才能知道适配的JavaScript Module
         */
        List<Class<? extends WubaJavaScriptModule>> handleJavaScriptModules();

        /**
         * 外部App必须实现该方法，这样SDK才能知道适配的View Module
         */
        List<WubaViewManager> handleViewModules(ReactApplicationContextWrapper reactApplicationContext);
    }

    /**
     * Holder class: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialisation builds it once.
     */
    private static class RNPartyModulePackageHolder {

        private static RNPartyModulePackage INSTANCE = new RNPartyModulePackage();

    }
}
