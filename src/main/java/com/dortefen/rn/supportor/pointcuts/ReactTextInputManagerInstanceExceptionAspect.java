package com.dortefen.rn.supportor.pointcuts;

import com.dortefen.rn.supportor.pointcuts.base.BaseAspect;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Has no instance, aspectOf or hasAspect of its own, unlike the other aspects in this package.
 */
@Deprecated
public class ReactTextInputManagerInstanceExceptionAspect extends BaseAspect<IReactTextInputManagerInstanceExceptionPointcut> {

    /**
     * Runs the join point; a thrown error is passed to the pointcut handler and null is returned.
     */
    public Object handleException(ProceedingJoinPoint joinPoint) {
        try {
            return joinPoint.proceed(joinPoint.getArgs());
        } catch (Throwable throwable) {
            // After a failure the error goes to the pointcut if one is set, and the caller
            // receives null.
            IReactTextInputManagerInstanceExceptionPointcut pointcut = getPointcut();
            if (null != pointcut) {
                pointcut.handleException(throwable);
            }
        }
        return null;
    }
}
