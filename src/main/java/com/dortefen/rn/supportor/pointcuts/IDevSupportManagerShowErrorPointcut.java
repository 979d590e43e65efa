package com.dortefen.rn.supportor.pointcuts;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Around the red box of React Native's dev support.
 */
public interface IDevSupportManagerShowErrorPointcut {
    void showNewError(ProceedingJoinPoint proceedingJoinPoint);
}
