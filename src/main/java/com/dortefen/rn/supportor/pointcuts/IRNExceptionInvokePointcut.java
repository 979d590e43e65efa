package com.dortefen.rn.supportor.pointcuts;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Gets an exception that a React context handles.
 */
public interface IRNExceptionInvokePointcut {
    void pointcut(ProceedingJoinPoint proceedingJoinPoint, Throwable throwable);
}
