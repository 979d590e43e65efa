package com.dortefen.rn.supportor.pointcuts;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Around the destroy of React Native's web views.
 */
public interface IReactWebViewManagerPointcut {
    void pointcut(ProceedingJoinPoint joinPoint) throws Throwable;
}
