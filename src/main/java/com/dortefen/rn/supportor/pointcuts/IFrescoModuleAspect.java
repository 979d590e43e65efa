package com.dortefen.rn.supportor.pointcuts;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Around the set-up of React Native's Fresco (image) module.
 */
public interface IFrescoModuleAspect {
    Object pointcut(ProceedingJoinPoint proceedingJoinPoint);
}
