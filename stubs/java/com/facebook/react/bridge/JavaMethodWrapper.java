// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see CatalystInstanceImpl).
// Converts the JS arguments to the Java parameters (callback ids become Callbacks, two ids a
// Promise) and calls the @ReactMethod.
package com.facebook.react.bridge;

import com.facebook.react.common.JavascriptException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaMethodWrapper {
    private final Method mMethod;
    private final JavaModuleWrapper mModuleWrapper;
    private final Class<?>[] mParameterTypes;
    private final int mJSArgumentsNeeded;
    private Object[] mArguments;

    public JavaMethodWrapper(JavaModuleWrapper module, Method method) {
        mModuleWrapper = module;
        mMethod = method;
        mMethod.setAccessible(true);
        mParameterTypes = method.getParameterTypes();
        int needed = 0;
        for (Class<?> type : mParameterTypes) {
            needed += type == Promise.class ? 2 : 1;
        }
        mJSArgumentsNeeded = needed;
    }

    public Method getMethod() {
        return mMethod;
    }

    public Class<?>[] getParameterTypes() {
        return mParameterTypes;
    }

    public void invoke(JSInstance jsInstance, ReadableArray jsArguments) {
        String traceName = mModuleWrapper.getName() + "." + mMethod.getName();
        // A count mismatch throws JavascriptException here, where React Native throws
        // NativeArgumentsParseException with the same message.
        if (mJSArgumentsNeeded != jsArguments.size()) {
            throw new JavascriptException(traceName + " got " + jsArguments.size() + " arguments, expected " + mJSArgumentsNeeded);
        }
        mArguments = new Object[mParameterTypes.length];
        int jsIndex = 0;
        for (int i = 0; i < mParameterTypes.length; i++) {
            Class<?> type = mParameterTypes[i];
            if (type == Promise.class) {
                mArguments[i] = new PromiseImpl(new CallbackImpl(jsInstance, jsArguments.getInt(jsIndex)),
                        new CallbackImpl(jsInstance, jsArguments.getInt(jsIndex + 1)));
                jsIndex += 2;
                continue;
            }
            boolean isNull = jsArguments.isNull(jsIndex);
            if (type == Callback.class) {
                mArguments[i] = isNull ? null : new CallbackImpl(jsInstance, jsArguments.getInt(jsIndex));
            } else if (type == String.class) {
                mArguments[i] = isNull ? null : jsArguments.getString(jsIndex);
            } else if (type == int.class || type == Integer.class) {
                mArguments[i] = isNull && type == Integer.class ? null : (int) jsArguments.getDouble(jsIndex);
            } else if (type == double.class || type == Double.class) {
                mArguments[i] = isNull && type == Double.class ? null : jsArguments.getDouble(jsIndex);
            } else if (type == float.class || type == Float.class) {
                mArguments[i] = isNull && type == Float.class ? null : (float) jsArguments.getDouble(jsIndex);
            } else if (type == boolean.class || type == Boolean.class) {
                mArguments[i] = isNull && type == Boolean.class ? null : jsArguments.getBoolean(jsIndex);
            } else if (type == ReadableMap.class) {
                mArguments[i] = isNull ? null : jsArguments.getMap(jsIndex);
            } else if (type == ReadableArray.class) {
                mArguments[i] = isNull ? null : jsArguments.getArray(jsIndex);
            } else {
                throw new RuntimeException("Got unknown argument class: " + type.getSimpleName());
            }
            jsIndex++;
        }
        try {
            mMethod.invoke(mModuleWrapper.getModule(), mArguments);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new RuntimeException("Could not invoke " + traceName, e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException("Could not invoke " + traceName, e.getCause());
        }
    }
}
