/*
 * Guards a join point so that any Throwable it raises is handed to the current pointcut handler
 * instead of propagating, and the call then yields null. A single instance is created when the
 * class initializes, and aspectOf returns it. The handler comes from getPointcut in BaseAspect and
 * is read only after a failure.
 */
package com.dortefen.rn.supportor.pointcuts;

import com.dortefen.rn.supportor.pointcuts.base.BaseAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;

public class ReactEditTextsetSelectionExceptionAspect extends BaseAspect<IReactEditTextsetSelectionExceptionPointcut> {
    /**
     * Stays null if construction in the static block fails; hasAspect and aspectOf both test it.
     */
    public static ReactEditTextsetSelectionExceptionAspect instance = null;
    private static Throwable initError;

    static {
        try {
            createInstance();
        } catch (Throwable t) {
            // Kept as the cause for the NoAspectBoundException that aspectOf later throws, so the
            // original failure is not lost.
            initError = t;
        }
    }

    public static ReactEditTextsetSelectionExceptionAspect aspectOf() {
        if (instance == null) {
            throw new NoAspectBoundException("com.dortefen.rn.supportor.pointcuts.ReactEditTextsetSelectionExceptionAspect", initError);
        }
        return instance;
    }

    private static void createInstance() {
        instance = new ReactEditTextsetSelectionExceptionAspect();
    }

    public static boolean hasAspect() {
        return instance != null;
    }

    /**
     * Runs the join point; a thrown error is passed to the pointcut handler and null is returned.
     */
    public Object handleException(ProceedingJoinPoint joinPoint) {
        try {
            // Proceeds with the join point's own arguments unchanged; on success its result is
            // returned as is.
            return joinPoint.proceed(joinPoint.getArgs());
        } catch (Throwable throwable) {
            IReactEditTextsetSelectionExceptionPointcut pointcut = getPointcut();
            // With no handler set, the error is dropped silently and null is still returned.
            if (null != pointcut) {
                pointcut.handleException(throwable);
            }
        }
        return null;
    }
}
