package com.dortefen.rn.hack.pointcut;

import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.supportor.pointcuts.IReactWebViewManagerPointcut;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Destroying a React Native web view whose page is already gone may throw; that is only logged.
 */
public class ReactWebViewManagerPointcut implements IReactWebViewManagerPointcut {
    @Override
    public void pointcut(ProceedingJoinPoint joinPoint) {
        try {
            joinPoint.proceed();
        } catch (Throwable throwable) {
            WubaRNLogger.e(throwable);
        }
    }
}
