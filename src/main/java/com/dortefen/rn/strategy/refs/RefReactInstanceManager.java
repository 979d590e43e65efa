/*
 * Wraps a ReactInstanceManager to reach its private members by reflection. It reads the mPackages
 * list and calls recreateReactContextInBackground with a loader for a bundle file.
 * attachReactRootView2Instance only writes a debug log and does not use its arguments.
 */
package com.dortefen.rn.strategy.refs;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSCJavaScriptExecutorFactory;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.dortefen.rn.common.log.WubaRNLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class RefReactInstanceManager {
    private final ReactInstanceManager reactInstanceManager;

    private RefReactInstanceManager(ReactInstanceManager reactInstanceManager) {
        this.reactInstanceManager = reactInstanceManager;
    }

    public static RefReactInstanceManager wrap(ReactInstanceManager reactInstanceManager) {
        return new RefReactInstanceManager(reactInstanceManager);
    }

    public List<ReactPackage> getReactPackages() throws NoSuchFieldException, IllegalAccessException {
        // The field is looked up by name on ReactInstanceManager itself. The returned reference is
        // the manager's own list, so changes to it affect the manager.
        Field packagedFiled = ReactInstanceManager.class.getDeclaredField("mPackages");
        packagedFiled.setAccessible(true);
        // This cast is unchecked, so the element types are not verified here.
        return (List<ReactPackage>) packagedFiled.get(reactInstanceManager);
    }

    public void attachReactRootView2Instance(ReactRootView reactRootView, CatalystInstance catalystInstance)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        WubaRNLogger.d("attachReactRootView2Instance");
    }

    public void recreateReactContextInBackground(String bundlePath) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // The lookup runs on the runtime class rather than ReactInstanceManager.class.
        // getDeclaredMethod does not search superclasses, so a subclass instance fails with
        // NoSuchMethodException unless it declares this two-argument method itself.
        Method targetMethod = reactInstanceManager.getClass().getDeclaredMethod("recreateReactContextInBackground", JavaScriptExecutorFactory.class, JSBundleLoader.class);
        targetMethod.setAccessible(true);
        // Each call builds a new JSC executor factory from two empty strings, and the loader reads
        // the bundle from the given file path.
        targetMethod.invoke(reactInstanceManager, new JSCJavaScriptExecutorFactory("", ""), JSBundleLoader.createFileLoader(bundlePath));
    }
}
