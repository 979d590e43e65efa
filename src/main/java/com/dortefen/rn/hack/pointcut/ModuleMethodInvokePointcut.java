/*
 * Around-advice for a native module method called from JavaScript, where the join point target is
 * the method wrapper. It runs the call. On failure it swallows the error and returns null, and for
 * any error other than JavascriptException it sends a crash report through WubaRNNetCenter. On
 * success it reads the module class name, method and arguments from the wrapper's private fields
 * by reflection, then logs the call through WubaRNManager and Logger, skipping modules under
 * com.facebook. Any reflection failure is printed, and the call's result is still returned.
 */
package com.dortefen.rn.hack.pointcut;

import android.text.TextUtils;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.JavaMethodWrapper;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.common.JavascriptException;
import com.orhanobut.logger.Logger;
import com.dortefen.rn.IWubaRNTrigger;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;
import com.dortefen.rn.common.bean.BeiDouBean;
import com.dortefen.rn.net.WubaRNNetCenter;
import com.dortefen.rn.net.bean.BeiDouCollectRequest;
import com.dortefen.rn.supportor.pointcuts.INativeModuleMethodInvokePointcut;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;

public class ModuleMethodInvokePointcut implements INativeModuleMethodInvokePointcut {
    @Override
    public Object pointcut(ProceedingJoinPoint proceedingJoinPoint) {
        Object object;
        Object target = proceedingJoinPoint.getTarget();

        try {
            // Anything thrown here ends in the catch below, so the caller gets a value or null and
            // never the exception.
            object = proceedingJoinPoint.proceed();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (!(throwable instanceof JavascriptException)) {
                //RN通用Java异常
                BeiDouCollectRequest.BeiDouException exception =
                        new BeiDouCollectRequest.BeiDouException("NativeModule崩溃", throwable);
                BeiDouCollectRequest request =
                        new BeiDouCollectRequest(createCrashBean(target), exception);
                WubaRNNetCenter.beidouCollectRequest(request);
            }

            return null;
        }

        try {
            Field mFieldModuleWrapper = target.getClass().getDeclaredField("mModuleWrapper");
            mFieldModuleWrapper.setAccessible(true);
            Object mModuleWrapper = mFieldModuleWrapper.get(target);

            Field mFiledClassName = mModuleWrapper.getClass().getDeclaredField("mClassName");
            mFiledClassName.setAccessible(true);
            String mClassName = (String) mFiledClassName.get(mModuleWrapper);

            // 忽略系统自带module的调用
            if (TextUtils.isEmpty(mClassName) || mClassName.startsWith("com.facebook")) {
                return object;
            }

            Field methodFiled = target.getClass().getDeclaredField("mMethod");
            methodFiled.setAccessible(true);
            Method method = (Method) methodFiled.get(target);
            String methodName = method.getName();

            Field argsFiled = target.getClass().getDeclaredField("mArguments");
            argsFiled.setAccessible(true);
            Object[] args = (Object[]) argsFiled.get(target);

            // Arrays.deepToString also expands nested arrays; a call open(1, "a") on MyModule logs
            // "MyModule invoke 『 open ([1, a]) 』".
            WubaRNManager.getInstance().writeLog(ModuleMethodInvokePointcut.class,
                    mClassName + " invoke 『 " + methodName + " (" + Arrays.deepToString(args) + ") 』");
            Logger.v(mClassName + " invoke 『 " + methodName + " (" + Arrays.deepToString(args) + ") 』");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return object;
    }

    /**
     * Prefers the BeiDouBean of the page trigger that owns the failed module, reached through the
     * wrapper's private mModuleWrapper. A generic bean is returned instead in four cases: the
     * target is not a JavaMethodWrapper, the module is not a WubaReactContextBaseJavaModule, it
     * has no trigger, or reflection fails.
     */
    private BeiDouBean createCrashBean(Object target) {
        if (target instanceof JavaMethodWrapper) {
            try {
                //NativeModule执行出现异常
                Field mModuleWrapperField = target.getClass().getDeclaredField("mModuleWrapper");
                mModuleWrapperField.setAccessible(true);
                Object mModuleWrapper = mModuleWrapperField.get(target);
                if (mModuleWrapper instanceof JavaModuleWrapper) {
                    BaseJavaModule baseJavaModule = ((JavaModuleWrapper) mModuleWrapper).getModule();
                    if (baseJavaModule instanceof WubaReactContextBaseJavaModule) {
                        IWubaRNTrigger iWubaRNTrigger =
                                ((WubaReactContextBaseJavaModule) baseJavaModule).getPageRNTrigger();
                        if (iWubaRNTrigger != null) {
                            return iWubaRNTrigger.getBeiDouBean();
                        }
                    }
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return new BeiDouBean("NativeModule崩溃");
    }
}
