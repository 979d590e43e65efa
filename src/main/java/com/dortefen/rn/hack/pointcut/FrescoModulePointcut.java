package com.dortefen.rn.hack.pointcut;

import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.supportor.pointcuts.IFrescoModuleAspect;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Fresco set-up by React Native's image module: the app may have set Fresco up already, so a
 * failure here is handed to WubaRNManager instead of crashing the page.
 */
public class FrescoModulePointcut implements IFrescoModuleAspect {
    @Override
    public Object pointcut(ProceedingJoinPoint proceedingJoinPoint) {
        try {
            return proceedingJoinPoint.proceed();
        } catch (Throwable throwable) {
            WubaRNLogger.e(throwable);
            WubaRNManager.getInstance().handleException(throwable);
            return null;
        }
    }
}
