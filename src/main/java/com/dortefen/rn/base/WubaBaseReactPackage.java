/*
 * Base React package that gives each subclass a ReactApplicationContextWrapper tagged with this
 * package's fragment id and bundle id, so the native modules and view managers it creates know
 * their page. Each getNativeModules call builds a new wrapper. createViewManagers reuses that
 * wrapper when one exists, so modules and view managers share it. The setters update both the
 * stored values and any wrapper already built. Module info is found by reflection.
 */
package com.dortefen.rn.base;

import android.text.TextUtils;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class WubaBaseReactPackage extends LazyReactPackage {
    private int fragmentId;
    private String bundleId;
    private ReactApplicationContextWrapper contextWrapper;

    @Override
    public List<ModuleSpec> getNativeModules(ReactApplicationContext reactContext) {
        // Replaces any earlier wrapper, so a later createViewManagers call and the setters act on
        // this one.
        contextWrapper = new ReactApplicationContextWrapper(reactContext);
        contextWrapper.setFragmentid(fragmentId);
        // An empty or null bundle id is not copied, which leaves the new wrapper's bundle id null.
        if (!TextUtils.isEmpty(bundleId)) {
            contextWrapper.setBundleID(bundleId);
        }
        List<ModuleSpec> nativeModules = getNativeModuleSpecs(contextWrapper);
        // A subclass may return null; an empty immutable list goes back instead.
        if (nativeModules == null) {
            nativeModules = Collections.emptyList();
        }
        return nativeModules;
    }

    protected abstract List<ModuleSpec> getNativeModuleSpecs(ReactApplicationContextWrapper wrapper);

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Built here only if getNativeModules has not run yet.
        if (contextWrapper == null) {
            contextWrapper = new ReactApplicationContextWrapper(reactContext);
        }
        contextWrapper.setFragmentid(fragmentId);
        if (!TextUtils.isEmpty(bundleId)) {
            contextWrapper.setBundleID(bundleId);
        }

        List<ViewManager> viewManagers = new ArrayList<>();
        // Copied into a new List<ViewManager> because a List<WubaViewManager> cannot be returned
        // as that type; a null list gives an empty result.
        List<WubaViewManager> managers = createViewManagerList(contextWrapper);
        if (managers != null) {
            viewManagers.addAll(managers);
        }
        return viewManagers;
    }

    protected abstract List<WubaViewManager> createViewManagerList(ReactApplicationContextWrapper wrapper);

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return LazyReactPackage.getReactModuleInfoProviderViaReflection(this);
    }

    protected abstract List<Class<? extends WubaJavaScriptModule>> getJavaScriptModules();

    /**
     * The id goes to an existing wrapper and is kept in this field, so a wrapper rebuilt later by
     * getNativeModules gets it too.
     */
    public void setFragmentId(int fragmentId) {
        this.fragmentId = fragmentId;
        if (contextWrapper != null) {
            contextWrapper.setFragmentid(fragmentId);
        }
    }

    /**
     * Kept like the fragment id. Unlike getNativeModules, this passes an empty id on to an
     * existing wrapper.
     */
    public void setBundleID(String bundleId) {
        this.bundleId = bundleId;
        if (contextWrapper != null) {
            contextWrapper.setBundleID(bundleId);
        }
    }
}
