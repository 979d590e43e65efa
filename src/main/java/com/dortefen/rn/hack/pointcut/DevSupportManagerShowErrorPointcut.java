/*
 * Around-advice for React Native's error display. It first runs the intercepted showNewError, then
 * in debug mode posts a call to the UI thread. That call uses the private RedBoxHandler of
 * DevSupportManagerImpl, read by reflection from the join point target. A failure of the original
 * call is only logged, so the handler is still invoked afterwards.
 */
package com.dortefen.rn.hack.pointcut;

import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.devsupport.DevSupportManagerImpl;
import com.facebook.react.devsupport.RedBoxHandler;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.supportor.pointcuts.IDevSupportManagerShowErrorPointcut;
import com.dortefen.rn.switcher.RNDebugSwitcher;

import java.lang.reflect.Field;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * 拦截RN的showNewError，调试模式下再交给RedBoxHandler处理的拦截器.
 *
 */
public class DevSupportManagerShowErrorPointcut implements IDevSupportManagerShowErrorPointcut {

    @Override
    public void showNewError(final ProceedingJoinPoint proceedingJoinPoint) {
        try {
            proceedingJoinPoint.proceed();
        } catch (Throwable throwable) {
            // Logged at debug level, so nothing appears unless WubaRNLogger was initialised with
            // logging on.
            WubaRNLogger.d("DevSupportManagerShowErrorPointcut", "", throwable);
        }

        if (RNDebugSwitcher.getInstance().isDebug()) {
            final Object target = proceedingJoinPoint.getTarget();
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final RedBoxHandler mRedBoxHandler =
                            (RedBoxHandler) getPrivateField(target, "mRedBoxHandler");
                    if (mRedBoxHandler != null) {
                        mRedBoxHandler.handleRedbox("0x00", null, null);
                    }
                }
            });
        }
    }

    /**
     * Looks the field up on DevSupportManagerImpl itself, not on the target's class; a missing
     * field or denied access is printed and yields null, which the caller treats as having no
     * handler.
     */
    private static Object getPrivateField(Object instance, String fieldName) {
        Object value = null;
        try {
            Field privateField =
                    DevSupportManagerImpl.class.getDeclaredField(fieldName);
            privateField.setAccessible(true);
            value = privateField.get(instance);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return value;
    }
}
