package com.dortefen.rn.hack.pointcut;

import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.supportor.pointcuts.IReactTextInputManagerInstanceAspect;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * React Native text inputs: creating one and setting its max length run as usual; a failure in
 * setting the max length is only logged.
 */
public class TextInputCharFilterAspectImpl implements IReactTextInputManagerInstanceAspect {
    @Override
    public Object instanceCreated(ProceedingJoinPoint joinPoint) throws Throwable {
        return joinPoint.proceed();
    }

    @Override
    public void patchSetMaxLength(ProceedingJoinPoint joinPoint) {
        try {
            joinPoint.proceed();
        } catch (Throwable throwable) {
            WubaRNLogger.e(throwable);
        }
    }
}
