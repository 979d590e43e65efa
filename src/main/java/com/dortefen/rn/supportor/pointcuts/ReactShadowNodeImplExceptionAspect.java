/*
 * Runs the wrapped join point and, when it throws, routes the Throwable to the
 * IReactShadowNodeImplExceptionAspect handler rather than letting it escape. Class initialization
 * creates the one instance used by aspectOf and hasAspect, and records any construction failure in
 * initError.
 */
package com.dortefen.rn.supportor.pointcuts;

import com.dortefen.rn.supportor.pointcuts.base.BaseAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;

public class ReactShadowNodeImplExceptionAspect extends BaseAspect<IReactShadowNodeImplExceptionAspect> {


    /**
     * Public and mutable, so code outside the class could replace or clear it; hasAspect reports
     * false whenever it is null.
     */
    public static ReactShadowNodeImplExceptionAspect instance = null;

    private static Throwable initError;

    static {
        try {
            createInstance();
        } catch (Throwable t) {
            // Catching Throwable here keeps the class loadable even when construction fails.
            initError = t;
        }
    }

    public static ReactShadowNodeImplExceptionAspect aspectOf() {
        if (instance == null) {
            throw new NoAspectBoundException("com.dortefen.rn.supportor.pointcuts.ReactShadowNodeImplExceptionAspect", initError);
        }
        return instance;
    }

    private static void createInstance() {
        instance = new ReactShadowNodeImplExceptionAspect();
    }

    public static boolean hasAspect() {
        return instance != null;
    }

    /**
     * Runs the join point; a thrown error is passed to the pointcut handler and null is returned.
     */
    public Object handleException(ProceedingJoinPoint joinPoint) {
        try {
            // Arguments are read from the join point and passed back unchanged.
            return joinPoint.proceed(joinPoint.getArgs());
        } catch (Throwable throwable) {
            IReactShadowNodeImplExceptionAspect pointcut = getPointcut();
            if (null != pointcut) {
                pointcut.handleException(throwable);
            }
        }
        // Covers both a handled error and a missing handler.
        return null;

    }
}
