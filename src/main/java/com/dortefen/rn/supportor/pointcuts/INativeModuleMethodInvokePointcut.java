package com.dortefen.rn.supportor.pointcuts;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Around the call of a native module method from JS.
 */
public interface INativeModuleMethodInvokePointcut {
    Object pointcut(ProceedingJoinPoint proceedingJoinPoint);
}
