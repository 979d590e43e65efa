/*
 * Wraps a join point and turns anything it throws into a call on the IReactRootViewExceptionAspect
 * handler, returning null in that case. The single instance is built during class initialization;
 * if that fails, the cause is saved and aspectOf reports it instead of returning an instance.
 */
package com.dortefen.rn.supportor.pointcuts;

import com.dortefen.rn.supportor.pointcuts.base.BaseAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;

public class ReactRootViewExceptionAspect extends BaseAspect<IReactRootViewExceptionAspect> {

    public static ReactRootViewExceptionAspect instance = null;

    private static Throwable initError;

    static {
        try {
            createInstance();
        } catch (Throwable t) {
            initError = t;
        }
    }

    /**
     * Throws rather than returning null, carrying initError as the cause.
     */
    public static ReactRootViewExceptionAspect aspectOf() {
        if (instance == null) {
            throw new NoAspectBoundException("com.dortefen.rn.supportor.pointcuts.ReactRootViewExceptionAspect", initError);
        }
        return instance;
    }

    private static void createInstance() {
        instance = new ReactRootViewExceptionAspect();
    }

    public static boolean hasAspect() {
        return instance != null;
    }

    /**
     * Runs the join point; a thrown error is passed to the pointcut handler and null is returned.
     */
    public Object handleException(ProceedingJoinPoint joinPoint) {
        try {
            return joinPoint.proceed(joinPoint.getArgs());
        } catch (Throwable throwable) {
            // Looked up only after a failure, so the handler current at that moment is used.
            IReactRootViewExceptionAspect pointcut = getPointcut();
            if (null != pointcut) {
                pointcut.handleException(throwable);
            }
        }
        // Reached only after a caught Throwable; the caller then sees null in place of a result.
        return null;
    }

}
