/*
 * Registers this package's native modules with React Native lazily through ModuleSpec providers,
 * and supplies two view managers directly. getNativeModuleSpecs builds a list of ten specs, plus a
 * debug page module when EnvironmentUtils.IS_SNAPSHOT is true. Each provider constructs its module
 * only when get() is called, passing it the context wrapper captured from the method parameter.
 * Each spec is named by its module class's fully qualified name. The two wrapper-based hooks
 * return null, while createViewManagers overrides the React package hook itself and builds a fresh
 * list of gradient and Lottie managers on every call.
 */
package com.dortefen.rn.support;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaBaseReactPackage;
import com.dortefen.rn.base.WubaJavaScriptModule;
import com.dortefen.rn.base.WubaViewManager;
import com.dortefen.rn.support.module.ExtraDimensions;
import com.dortefen.rn.support.module.RCTWBFinishPage;
import com.dortefen.rn.support.module.RCTWBHttpClientHeader;
import com.dortefen.rn.support.module.WBAsyncUpdateModule;
import com.dortefen.rn.support.module.WBCarrierPage;
import com.dortefen.rn.support.module.WBGetToyBricks;
import com.dortefen.rn.support.module.WBInitialParams;
import com.dortefen.rn.support.module.WBPreFetchBusinessModule;
import com.dortefen.rn.support.module.WBPreloadModule;
import com.dortefen.rn.support.module.WBRNDebugPage;
import com.dortefen.rn.support.module.asyncstorage.AsyncStorageModule;
import com.dortefen.rn.support.view.LinearGradientManager;
import com.dortefen.rn.support.view.lottie.LottieAnimationViewManager;
import com.dortefen.rn.utils.EnvironmentUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

public class WubaRNRCTPackage extends WubaBaseReactPackage {

    @Override
    protected List<ModuleSpec> getNativeModuleSpecs(final ReactApplicationContextWrapper reactApplicationContext) {
        // Specs are appended in a fixed order. Each one pairs a Provider, whose get() builds the
        // module on demand, with the class's fully qualified name as the spec name.
        List<ModuleSpec> moduleSpecList = new ArrayList<>();

        // The anonymous Provider captures the final reactApplicationContext parameter, so every
        // module created below shares that one wrapper instance.
        moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                return new RCTWBFinishPage(reactApplicationContext);
            }
        }, RCTWBFinishPage.class.getName()));

        moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                return new RCTWBHttpClientHeader(reactApplicationContext);
            }
        }, RCTWBHttpClientHeader.class.getName()));

        moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                return new WBInitialParams(reactApplicationContext);
            }
        }, WBInitialParams.class.getName()));

        moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                return new WBGetToyBricks(reactApplicationContext);
            }
        }, WBGetToyBricks.class.getName()));

        moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                return new WBAsyncUpdateModule(reactApplicationContext);
            }
        }, WBAsyncUpdateModule.class.getName()));

        moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                return new ExtraDimensions(reactApplicationContext);
            }
        }, ExtraDimensions.class.getName()));

        moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                return new WBPreloadModule(reactApplicationContext);
            }
        }, WBPreloadModule.class.getName()));

        moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                return new AsyncStorageModule(reactApplicationContext);
            }
        }, AsyncStorageModule.class.getName()));

        moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                return new WBCarrierPage(reactApplicationContext);
            }
        }, WBCarrierPage.class.getName()));

        moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                return new WBPreFetchBusinessModule(reactApplicationContext);
            }
        }, WBPreFetchBusinessModule.class.getName()));

        // The debug page module is added only when IS_SNAPSHOT is true, so in other builds the
        // returned list holds exactly ten specs.
        if (EnvironmentUtils.IS_SNAPSHOT) {
            moduleSpecList.add(new ModuleSpec(new Provider<NativeModule>() {
                @Override
                public NativeModule get() {
                    return new WBRNDebugPage(reactApplicationContext);
                }
            }, WBRNDebugPage.class.getName()));
        }
        return moduleSpecList;
    }

    @Override
    protected List<Class<? extends WubaJavaScriptModule>> getJavaScriptModules() {
        // No JavaScript modules are declared by this package; the method returns null rather than
        // an empty list.
        return null;
    }

    @Override
    protected List<WubaViewManager> createViewManagerList(ReactApplicationContextWrapper reactApplicationContextWrapper) {
        // View managers come from createViewManagers below instead of this wrapper-based hook,
        // which returns null.
        return null;
    }


    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        // A new list and new manager instances are built on each call; the ReactApplicationContext
        // parameter is not read.
        List<ViewManager> list = new ArrayList<>();
        list.add(new LinearGradientManager());
        /**
         * for lottie view manager
         * */
        list.add(new LottieAnimationViewManager());
        return list;
    }
}
