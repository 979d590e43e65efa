package com.dortefen.rn.supportor.pointcuts;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Around the creation of React Native's text input views and their max length.
 */
public interface IReactTextInputManagerInstanceAspect {
    Object instanceCreated(ProceedingJoinPoint joinPoint) throws Throwable;

    void patchSetMaxLength(ProceedingJoinPoint joinPoint) throws Throwable;
}
