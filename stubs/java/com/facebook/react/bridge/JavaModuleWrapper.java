// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see CatalystInstanceImpl).
// Holds one native module and its @ReactMethod methods, as JS sees them.
package com.facebook.react.bridge;

import com.facebook.react.common.JavascriptException;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaModuleWrapper {
    private final JSInstance mJSInstance;
    private final BaseJavaModule mModule;
    private final String mClassName;
    private final Map<String, JavaMethodWrapper> mMethods = new LinkedHashMap<>();

    public JavaModuleWrapper(JSInstance jsInstance, BaseJavaModule module) {
        mJSInstance = jsInstance;
        mModule = module;
        mClassName = module.getClass().getName();
        for (Method method : module.getClass().getMethods()) {
            if (method.getAnnotation(ReactMethod.class) != null) {
                if (mMethods.containsKey(method.getName())) {
                    throw new IllegalArgumentException("Java Module " + getName() + " method name already registered: " + method.getName());
                }
                mMethods.put(method.getName(), new JavaMethodWrapper(this, method));
            }
        }
    }

    public BaseJavaModule getModule() {
        return mModule;
    }

    public String getName() {
        return mModule.getName();
    }

    /** The method JS calls by name, or null when the module has no such @ReactMethod. */
    public JavaMethodWrapper getMethod(String name) {
        return mMethods.get(name);
    }

    public void invoke(String methodName, ReadableArray parameters) {
        JavaMethodWrapper method = mMethods.get(methodName);
        if (method == null) {
            throw new JavascriptException("TypeError: NativeModules." + getName() + "." + methodName + " is not a function");
        }
        method.invoke(mJSInstance, parameters);
    }
}
