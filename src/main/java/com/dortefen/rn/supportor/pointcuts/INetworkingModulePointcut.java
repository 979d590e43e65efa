package com.dortefen.rn.supportor.pointcuts;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Around the requests of React Native's networking module.
 */
public interface INetworkingModulePointcut {
    Object pointcut(ProceedingJoinPoint proceedingJoinPoint);
}
